// Stand-in for the host's UI component library: a submit button sending its name with its value.
package cn.cerc.ui.vcl;

import cn.cerc.ui.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

public class UIButton extends UIComponent {
    private String name;
    private String value = "";
    private String text = "";

    public UIButton(UIComponent owner) {
        super(owner);
    }

    public UIButton setName(String name) {
        this.name = name;
        return this;
    }

    public UIButton setValue(String value) {
        this.value = value;
        return this;
    }

    public UIButton setText(String text) {
        this.text = text;
        return this;
    }

    @Override
    public void output(HtmlWriter html) {
        html.print("<button type=\"submit\"");
        if (name != null)
            html.print(" name=\"%s\"", HtmlWriter.escape(name));
        html.print(" value=\"%s\">", HtmlWriter.escape(value)).text(text).print("</button>");
    }
}
