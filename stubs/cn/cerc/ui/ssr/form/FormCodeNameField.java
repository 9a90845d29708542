// Stand-in for the host's UI component library: a code block of a search form with its name
// beside it (field + "_name"), picked with a dialog.
package cn.cerc.ui.ssr.form;

import java.util.List;

import cn.cerc.ui.core.HtmlWriter;

public class FormCodeNameField extends FormStringField {
    private List<String> fields;

    public FormCodeNameField(String title, String field) {
        super(title, field);
    }

    /** The fields the block reads (code and name, comma separated) instead of field and field + "_name". */
    public FormCodeNameField field(String fields) {
        this.fields = List.of(fields.split(","));
        setField(this.fields.get(0));
        return this;
    }

    /** The field of the code. */
    public String codeField() {
        return getField();
    }

    /** The block that shows the field (its input takes the options). */
    public FormCodeNameField block() {
        return this;
    }

    @Override
    public List<String> getFields() {
        return fields != null ? fields : List.of(getField(), getField() + "_name");
    }

    @Override
    public void output(HtmlWriter html, VuiForm form) {
        super.output(html, form);
        String nameField = getFields().get(1);
        html.println("<input type=\"text\" name=\"%s\" value=\"%s\" readonly>", HtmlWriter.escape(nameField),
                HtmlWriter.escape(form.dataRow().getString(nameField)));
    }
}
