// Stand-in for the host's UI component library: a link around its children.
package cn.cerc.ui.vcl;

import cn.cerc.ui.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

public class UIUrl extends UIComponent {
    private String href = "";
    private String site = "";
    private final java.util.Map<String, String> params = new java.util.LinkedHashMap<>();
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
        this.site = site;
        return this;
    }

    public UIUrl putParam(String key, String value) {
        params.put(key, value);
        return this;
    }

    public UIUrl setText(String text) {
        this.text = text;
        return this;
    }

    /** The address the link opens: the href, else the site with its parameters. */
    public String getHref() {
        String target = href;
        if (target.isEmpty() && !site.isEmpty()) {
            StringBuilder sb = new StringBuilder(site);
            params.forEach((key, value) -> sb.append(sb.indexOf("?") < 0 ? '?' : '&').append(key).append('=')
                    .append(java.net.URLEncoder.encode(value == null ? "" : value, java.nio.charset.StandardCharsets.UTF_8)));
            target = sb.toString();
        }
        return target;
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
