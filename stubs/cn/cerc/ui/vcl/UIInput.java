// Stand-in for the host's UI component library: an input of a form.
package cn.cerc.ui.vcl;

import cn.cerc.ui.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

public class UIInput extends UIComponent {
    private String name;
    private String value = "";
    private String inputType = "text";
    private boolean checked;

    public UIInput(UIComponent owner) {
        super(owner);
    }

    public UIInput setName(String name) {
        this.name = name;
        return this;
    }

    public UIInput setValue(String value) {
        this.value = value;
        return this;
    }

    /** text (the default), radio, checkbox, hidden... */
    public UIInput setInputType(String inputType) {
        this.inputType = inputType;
        return this;
    }

    /** A hidden input (or back to a text input). */
    public UIInput setHidden(boolean hidden) {
        this.inputType = hidden ? "hidden" : "text";
        return this;
    }

    public UIInput setChecked(boolean checked) {
        this.checked = checked;
        return this;
    }

    @Override
    public UIInput setId(String id) {
        super.setId(id);
        return this;
    }

    @Override
    public void output(HtmlWriter html) {
        html.print("<input type=\"%s\"", HtmlWriter.escape(inputType));
        if (getId() != null)
            html.print(" id=\"%s\"", HtmlWriter.escape(getId()));
        if (name != null)
            html.print(" name=\"%s\"", HtmlWriter.escape(name));
        html.print(" value=\"%s\"%s>", HtmlWriter.escape(value), checked ? " checked" : "");
    }
}
