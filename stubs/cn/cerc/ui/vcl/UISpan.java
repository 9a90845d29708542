// Stand-in for the host's UI component library: a span holding a text.
package cn.cerc.ui.vcl;

import cn.cerc.ui.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

public class UISpan extends UIComponent {
    private String text = "";
    private String role;

    public UISpan() {
        super(null);
    }

    public UISpan(UIComponent owner) {
        super(owner);
    }

    public UISpan setRole(String role) {
        this.role = role;
        return this;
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
        if (role != null)
            html.print(" role=\"%s\"", HtmlWriter.escape(role));
        html.print(">").text(text).print("</span>");
    }
}
