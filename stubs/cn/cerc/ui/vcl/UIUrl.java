// Stand-in for the host's UI component library: a link around its children.
package cn.cerc.ui.vcl;

import cn.cerc.ui.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.core.UrlRecord;

public class UIUrl extends UIComponent {
    private String href = "";
    private final UrlRecord url = new UrlRecord().setSite("");
    private String text;
    private String target;

    public UIUrl() {
        super(null);
    }

    public UIUrl(UIComponent owner) {
        super(owner);
    }

    public UIUrl setHref(String href) {
        this.href = href;
        return this;
    }

    /** The form the link opens (relative to /forms/); the parameters put follow it. */
    public UIUrl setSite(String site) {
        url.setSite(site);
        return this;
    }

    public UIUrl putParam(String key, String value) {
        url.putParam(key, value);
        return this;
    }

    public UIUrl setText(String text) {
        this.text = text;
        return this;
    }

    /** The address the link opens: the href, else the site with its parameters. */
    public String getHref() {
        return href.isEmpty() && !url.getSite().isEmpty() ? url.getUrl() : href;
    }

    public UIUrl setTarget(String target) {
        this.target = target;
        return this;
    }

    public String getTarget() {
        return target;
    }

    @Override
    public void output(HtmlWriter html) {
        html.print("<a href=\"%s\"", HtmlWriter.escape(getHref()));
        if (target != null)
            html.print(" target=\"%s\"", HtmlWriter.escape(target));
        html.print(">");
        if (text != null)
            html.print("%s", HtmlWriter.escape(text));
        super.output(html);
        html.print("</a>");
    }
}
