// Stand-in for the host's UI component library: a button of a form; pressed, it sends its name
// with its value.
package cn.cerc.ui.fields;

import cn.cerc.ui.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

public class ButtonField extends UIComponent {
    private final String caption;
    private final String name;
    private final String value;
    private String type = "submit";
    private String onclick;

    public ButtonField(UIComponent owner, String caption, String name, String value) {
        super(owner);
        this.caption = caption;
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    /** submit (the default) or button (runs its onclick only). */
    public ButtonField setType(String type) {
        this.type = type;
        return this;
    }

    public ButtonField setOnclick(String onclick) {
        this.onclick = onclick;
        return this;
    }

    @Override
    public void output(HtmlWriter html) {
        html.print("<button type=\"%s\" name=\"%s\" value=\"%s\"", HtmlWriter.escape(type), HtmlWriter.escape(name),
                HtmlWriter.escape(value));
        if (onclick != null)
            html.print(" onclick=\"%s\"", HtmlWriter.escape(onclick));
        html.print(">").text(caption).print("</button> ");
    }
}
