// Stand-in for the host's UI component library: a span holding a text.
package cn.cerc.ui.vcl;

import cn.cerc.ui.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

public class UISpan extends UIComponent {
    private String text = "";

    public UISpan(UIComponent owner) {
        super(owner);
    }

    public UISpan setText(String text) {
        this.text = text;
        return this;
    }

    @Override
    public void output(HtmlWriter html) {
        html.print("<span");
        if (getId() != null)
            html.print(" id=\"%s\"", HtmlWriter.escape(getId()));
        html.print(">").text(text).print("</span>");
    }
}
