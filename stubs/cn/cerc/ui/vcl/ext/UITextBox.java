// Stand-in for the host's UI component library: an input box (a file chooser with type file).
package cn.cerc.ui.vcl.ext;

import cn.cerc.ui.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

public class UITextBox extends UIComponent {
    private String type = "text";
    private String name;
    private String value;

    public UITextBox(UIComponent owner) {
        super(owner);
    }

    public UITextBox setType(String type) {
        this.type = type;
        return this;
    }

    public UITextBox setName(String name) {
        this.name = name;
        return this;
    }

    public UITextBox setValue(String value) {
        this.value = value;
        return this;
    }

    @Override
    public UITextBox setId(String id) {
        super.setId(id);
        return this;
    }

    @Override
    public void output(HtmlWriter html) {
        html.print("<input type=\"%s\"", HtmlWriter.escape(type));
        if (getId() != null)
            html.print(" id=\"%s\"", HtmlWriter.escape(getId()));
        if (name != null)
            html.print(" name=\"%s\"", HtmlWriter.escape(name));
        if (value != null)
            html.print(" value=\"%s\"", HtmlWriter.escape(value));
        html.print(">");
    }
}
