// Stand-in for the host's UI component library: a button of a form; pressed, it sends its id as
// the parameter name with its data as the value.
package cn.cerc.ui.fields;

import cn.cerc.ui.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

public class ButtonField extends UIComponent {
    private String name;
    private String data;
    private String type = "submit";
    private String onclick;
    private boolean hidden;
    private String cssClassPhone;

    /** name: the caption; id: the parameter it sends. */
    public ButtonField(UIComponent owner, String name, String id) {
        super(owner);
        this.name = name;
        setId(id);
    }

    public ButtonField(UIComponent owner, String name, String id, String data) {
        this(owner, name, id);
        this.data = data;
    }

    public String getName() {
        return name;
    }

    public ButtonField setName(String name) {
        this.name = name;
        return this;
    }

    public String getData() {
        return data;
    }

    /** The value it sends. */
    public ButtonField setData(String data) {
        this.data = data;
        return this;
    }

    /** submit (the default) or button (runs its onclick only). */
    public ButtonField setType(String type) {
        this.type = type;
        return this;
    }

    /** A hidden button still sends its value when its form is submitted by Enter. */
    public ButtonField setHidden(boolean hidden) {
        this.hidden = hidden;
        return this;
    }

    public ButtonField setOnclick(String onclick) {
        this.onclick = onclick;
        return this;
    }

    /** The CSS class the button takes on a phone. */
    public ButtonField setCSSClass_phone(String cssClass) {
        this.cssClassPhone = cssClass;
        return this;
    }

    @Override
    public void output(HtmlWriter html) {
        html.print("<button type=\"%s\" name=\"%s\" value=\"%s\"", HtmlWriter.escape(type), HtmlWriter.escape(getId()),
                HtmlWriter.escape(data));
        if (onclick != null)
            html.print(" onclick=\"%s\"", HtmlWriter.escape(onclick));
        if (cssClassPhone != null)
            html.print(" data-phone-class=\"%s\"", HtmlWriter.escape(cssClassPhone));
        if (hidden)
            html.print(" style=\"display:none\"");
        html.print(">").text(name).print("</button> ");
    }
}
