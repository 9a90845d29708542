/*
 * Writes one text input whose id also serves as its form name. Its value and style attributes are
 * added only when they were set, and its setters can be chained.
 */
package site.diteng.common.my.forms.ui.other;

import cn.cerc.ui.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

/**
 * A text input, placed by setOwner; its id is also its name.
 */
public class UIInputText extends UIComponent {
    private String value;
    private String style;

    public UIInputText() {
        super(null);
    }

    /**
     * Returns this so that value and style can be set in one expression, e.g. new
     * UIInputText().setValue("a").setStyle("width:5em").
     */
    public UIInputText setValue(String value) {
        this.value = value;
        return this;
    }

    public UIInputText setStyle(String style) {
        this.style = style;
        return this;
    }

    @Override
    public void output(HtmlWriter html) {
        html.print("<input type=\"text\" id=\"%s\" name=\"%s\"", HtmlWriter.escape(getId()), HtmlWriter.escape(getId()));
        // A null value or style leaves that attribute out, so the box shows empty with default
        // styling.
        if (value != null)
            html.print(" value=\"%s\"", HtmlWriter.escape(value));
        if (style != null)
            html.print(" style=\"%s\"", HtmlWriter.escape(style));
        html.print(">");
    }
}
