package site.diteng.common.my.forms.ui.parts;

import cn.cerc.mis.core.IForm;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.ui.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.vcl.UIForm;
import jakarta.servlet.http.HttpServletRequest;

/**
 * A search form: its fields in a row, then its buttons; the values sent are kept in the buffer,
 * and a field not sent takes the buffer's value.
 */
public class UIFormHorizontal extends UIForm {
    private final IForm form;
    private final MemoryBuffer buffer;
    /**
     * These have no owner, so their children are not among this form's components. output and
     * readAll visit them explicitly.
     */
    private final UIComponent buttons = new UIComponent(null);
    private final UIComponent expender = new UIComponent(null);

    public UIFormHorizontal(UIComponent owner, IForm form, MemoryBuffer buffer) {
        super(owner);
        this.form = form;
        this.buffer = buffer;
    }

    /** The buffer that keeps the form's values. */
    public MemoryBuffer getBuffer() {
        return buffer;
    }

    /** Where the fields shown under the others go. */
    public UIComponent getExpender() {
        return expender;
    }

    public UIComponent getButtons() {
        return buttons;
    }

    /**
     * Reads the fields: a sent parameter goes into current() and the buffer; a field not sent
     * takes the buffer's value. Returns the button that was pressed, or null.
     */
    public ButtonField readAll() {
        HttpServletRequest request = form.getRequest();
        // Reads the row's fields and the expender's fields; the buttons are read only by the loop
        // below.
        for (UIComponent owner : new UIComponent[] { this, expender }) {
            for (UIComponent child : owner.getComponents()) {
                if (child instanceof AbstractField field) {
                    String value = request.getParameter(field.getField());
                    // A parameter sent empty still counts as sent. It overwrites the buffer, so
                    // clearing a field clears its saved value.
                    if (value != null) {
                        current().setValue(field.getField(), value);
                        if (buffer != null)
                            buffer.setValue(field.getField(), value);
                    } else if (buffer != null && !buffer.getString(field.getField()).isEmpty())
                        current().setValue(field.getField(), buffer.getString(field.getField()));
                }
            }
        }
        // The pressed button is the first one whose data equals the parameter sent under its id.
        for (UIComponent child : buttons.getComponents())
            if (child instanceof ButtonField button && button.getData().equals(request.getParameter(button.getId())))
                return button;
        return null;
    }

    @Override
    public void output(HtmlWriter html) {
        // Opens the form tag that the last line of output closes.
        outputBegin(html);
        for (UIComponent child : getComponents()) {
            // Fields are written from current(), so they show the values readAll took in.
            if (child instanceof AbstractField field)
                field.outputField(html, current());
            else
                child.output(html);
        }
        for (UIComponent child : expender.getComponents())
            if (child instanceof AbstractField field)
                field.outputField(html, current());
        html.print("<div class=\"buttons\">");
        buttons.output(html);
        html.println("</div></form>");
    }
}
