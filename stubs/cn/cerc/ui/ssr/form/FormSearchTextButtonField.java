// Stand-in for the host's UI component library: the search box of a search form with its submit
// button.
package cn.cerc.ui.ssr.form;

import cn.cerc.ui.core.HtmlWriter;

public class FormSearchTextButtonField extends VuiFormField {
    private boolean autofocus;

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

    @Override
    public void output(HtmlWriter html, VuiForm form) {
        String field = HtmlWriter.escape(getField());
        html.print("<input type=\"text\" id=\"%s\" name=\"%s\" value=\"%s\"%s>", field, field,
                HtmlWriter.escape(form.dataRow().getString(getField())), autofocus ? " autofocus" : "");
        html.print(" <button type=\"submit\" name=\"%s\" value=\"1\">", HtmlWriter.escape(form.submitName()));
        html.text(getTitle()).println("</button>");
    }
}
