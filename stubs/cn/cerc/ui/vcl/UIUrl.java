// Stand-in for the host's UI component library: a link around its children.
package cn.cerc.ui.vcl;

import cn.cerc.ui.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

public class UIUrl extends UIComponent {
    private String href = "";

    public UIUrl(UIComponent owner) {
        super(owner);
    }

    public UIUrl setHref(String href) {
        this.href = href;
        return this;
    }

    @Override
    public void output(HtmlWriter html) {
        html.print("<a href=\"%s\">", HtmlWriter.escape(href));
        super.output(html);
        html.print("</a>");
    }
}
