// Stand-in for the host's UI component library: a div holding a text (HTML) and its children.
package cn.cerc.ui.vcl;

import cn.cerc.ui.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

public class UIDiv extends UIComponent {
    private String text = "";
    private String cssClass;

    public UIDiv(UIComponent owner) {
        super(owner);
    }

    public UIDiv setText(String text) {
        this.text = text;
        return this;
    }

    public UIDiv setCssClass(String cssClass) {
        this.cssClass = cssClass;
        return this;
    }

    @Override
    public void output(HtmlWriter html) {
        html.print("<div");
        if (getId() != null)
            html.print(" id=\"%s\"", HtmlWriter.escape(getId()));
        if (cssClass != null)
            html.print(" class=\"%s\"", HtmlWriter.escape(cssClass));
        html.print(">").print(text);
        super.output(html);
        html.println("</div>");
    }
}
