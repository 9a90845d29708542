// Stand-in for the host's UI component library: a search form over a data row; its values come
// from the request or, when not sent, from the user's buffer, which keeps what was last sent.
package cn.cerc.ui.ssr.form;

import java.util.ArrayList;
import java.util.List;

import cn.cerc.db.core.DataRow;
import cn.cerc.mis.core.IForm;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.ui.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;
import jakarta.servlet.http.HttpServletRequest;

public class VuiForm extends UIComponent {
    private final List<VuiFormField> blocks = new ArrayList<>();
    private final SsrFormStyleDefault defaultStyle = new SsrFormStyleDefault();
    private String action;
    private MemoryBuffer buffer;
    private DataRow dataRow = new DataRow();
    private boolean strict = true;
    private String templateId;
    private String submitName = "submit";

    public VuiForm(UIComponent owner) {
        super(owner);
    }

    /** The address the form posts to. */
    public VuiForm action(String action) {
        this.action = action;
        return this;
    }

    /** The buffer that keeps the sent values between visits. */
    public VuiForm buffer(MemoryBuffer buffer) {
        this.buffer = buffer;
        return this;
    }

    public MemoryBuffer buffer() {
        return buffer;
    }

    public VuiForm dataRow(DataRow dataRow) {
        this.dataRow = dataRow;
        return this;
    }

    public DataRow dataRow() {
        return dataRow;
    }

    /** When strict, every block's field must be in the data row when the form is written. */
    public VuiForm strict(boolean strict) {
        this.strict = strict;
        return this;
    }

    /** The form's id in the page: its own, else its template's. */
    @Override
    public String getId() {
        return super.getId() != null ? super.getId() : templateId;
    }

    public VuiForm templateId(String templateId) {
        this.templateId = templateId;
        return this;
    }

    public SsrFormStyleDefault defaultStyle() {
        return defaultStyle;
    }

    /** Adds the block, a child of the form; returns it. */
    public <T extends VuiFormField> T addBlock(T block) {
        blocks.add(block);
        block.setOwner(this);
        return block;
    }

    /** Takes the settings the page leaves open from the form: it posts to the form when no action is set. */
    public VuiForm loadConfig(IForm form) {
        if (action == null || action.isEmpty())
            action = form.getId();
        return this;
    }

    /** Name of the submit button's parameter. */
    public String submitName() {
        return submitName;
    }

    /**
     * Reads the blocks' fields: a sent parameter goes into the data row and the buffer; a field
     * not sent takes the buffer's value when this is not a submit (none of the submitNames sent).
     * True when it is a submit.
     */
    public boolean readAll(HttpServletRequest request, String... submitNames) {
        this.submitName = submitNames[0];
        boolean submitted = false;
        for (String name : submitNames)
            submitted = submitted || request.getParameter(name) != null;
        for (VuiFormField block : blocks) {
            for (String field : block.getFields()) {
                String value = request.getParameter(field);
                if (value != null) {
                    dataRow.setValue(field, value);
                    if (buffer != null)
                        buffer.setValue(field, value);
                } else if (!submitted && buffer != null) {
                    String saved = buffer.getString(field);
                    if (saved != null && !saved.isEmpty())
                        dataRow.setValue(field, saved);
                }
            }
        }
        return submitted;
    }

    @Override
    public void output(HtmlWriter html) {
        html.print("<form method=\"post\" class=\"search\"");
        if (getId() != null)
            html.print(" id=\"%s\"", HtmlWriter.escape(getId()));
        if (action != null)
            html.print(" action=\"%s\"", HtmlWriter.escape(action));
        html.println(">");
        for (VuiFormField block : blocks) {
            if (strict && !dataRow.exists(block.getField()))
                throw new IllegalStateException("search form: field not in data row: " + block.getField());
            html.print("<div class=\"block\" data-display=\"%d\">", block.getDisplay());
            block.output(html, this);
            html.println("</div>");
        }
        html.println("</form>");
    }
}
