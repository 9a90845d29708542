// Stand-in for the host's UI component library: a menu link with a name.
package cn.cerc.ui.other;

import cn.cerc.ui.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

public class UrlMenu extends UIComponent {
    private String name = "";
    private String url = "";
    private String cssStyle;

    public UrlMenu(UIComponent owner) {
        super(owner);
    }

    public UrlMenu setName(String name) {
        this.name = name;
        return this;
    }

    public UrlMenu setUrl(String url) {
        this.url = url;
        return this;
    }

    public UrlMenu setCssStyle(String cssStyle) {
        this.cssStyle = cssStyle;
        return this;
    }

    @Override
    public void output(HtmlWriter html) {
        html.print("<a href=\"%s\"", HtmlWriter.escape(url));
        if (cssStyle != null)
            html.print(" style=\"%s\"", HtmlWriter.escape(cssStyle));
        html.print(">").text(name).print("</a>");
    }
}
