// Stand-in for the host's UI component library: a code block of a search form with its name
// beside it (field + "_name"), picked with a dialog.
package cn.cerc.ui.ssr.form;

import java.util.List;

import cn.cerc.ui.core.HtmlWriter;

public class FormCodeNameField extends FormStringField {
    private String nameField;

    public FormCodeNameField(String title, String field) {
        super(title, field);
        this.nameField = field + "_name";
    }

    /** The code field and, after a comma, the name field ("dept_code_,dept_name_"). */
    public FormCodeNameField field(String fields) {
        String[] items = fields.split(",");
        setField(items[0]);
        nameField = items.length > 1 ? items[1] : items[0] + "_name";
        return this;
    }

    @Override
    public List<String> getFields() {
        return List.of(getField(), nameField);
    }

    @Override
    public void output(HtmlWriter html, VuiForm form) {
        super.output(html, form);
        String name = HtmlWriter.escape(nameField);
        html.println("<input type=\"text\" name=\"%s\" value=\"%s\" readonly>", name,
                HtmlWriter.escape(form.dataRow().getString(nameField)));
    }
}
