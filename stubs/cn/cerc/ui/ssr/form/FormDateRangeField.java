// Stand-in for the host's UI component library: a range of dates of a search form (two fields).
package cn.cerc.ui.ssr.form;

import java.util.List;

import cn.cerc.ui.core.HtmlWriter;

public class FormDateRangeField extends FormStringField {
    private final String toField;

    public FormDateRangeField(String title, String fromField, String toField) {
        super(title, fromField);
        this.toField = toField;
    }

    @Override
    public List<String> getFields() {
        return List.of(getField(), toField);
    }

    @Override
    public void output(HtmlWriter html, VuiForm form) {
        html.print("<label for=\"%s\">", HtmlWriter.escape(getField())).text(getTitle()).print("</label>");
        for (String field : getFields())
            html.print("<input type=\"text\" id=\"%s\" name=\"%s\" value=\"%s\"%s> ", HtmlWriter.escape(field),
                    HtmlWriter.escape(field), HtmlWriter.escape(form.dataRow().getString(field)), attributes());
        html.println("");
    }
}
