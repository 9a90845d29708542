// Stand-in for the host's UI component library: the search box of a search form with its submit
// button.
package cn.cerc.ui.ssr.form;

import java.util.List;

import cn.cerc.ui.core.HtmlWriter;

public class FormSearchTextButtonField extends VuiFormField {
    private boolean autofocus;
    private String maxRecordField;

    public FormSearchTextButtonField() {
        super("查询", "searchText");
    }

    /** The field of the search text. */
    public FormSearchTextButtonField field(String field) {
        setField(field);
        return this;
    }

    /** The box takes the focus when the page opens. */
    public FormSearchTextButtonField autofocus(boolean autofocus) {
        this.autofocus = autofocus;
        return this;
    }

    /** The field of the most records to show, an input beside the box. */
    public FormSearchTextButtonField maxRecord(String field) {
        this.maxRecordField = field;
        return this;
    }

    @Override
    public List<String> getFields() {
        return maxRecordField == null ? super.getFields() : List.of(getField(), maxRecordField);
    }

    @Override
    public void output(HtmlWriter html, VuiForm form) {
        String field = HtmlWriter.escape(getField());
        html.print("<input type=\"text\" id=\"%s\" name=\"%s\" value=\"%s\"%s>", field, field,
                HtmlWriter.escape(form.dataRow().getString(getField())), autofocus ? " autofocus" : "");
        if (maxRecordField != null) {
            String max = HtmlWriter.escape(maxRecordField);
            html.print(" <input type=\"number\" name=\"%s\" value=\"%s\">", max,
                    HtmlWriter.escape(form.dataRow().getString(maxRecordField)));
        }
        html.print(" <button type=\"submit\" name=\"%s\" value=\"1\">", HtmlWriter.escape(form.submitName()));
        html.text(getTitle()).println("</button>");
    }
}
