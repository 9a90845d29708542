// Stand-in for the host's UI component library: a hidden value of a search form.
package cn.cerc.ui.ssr.form;

import cn.cerc.ui.core.HtmlWriter;

public class FormHiddenField extends VuiFormField {

    public FormHiddenField(String title, String field) {
        super(title, field);
    }

    @Override
    public void output(HtmlWriter html, VuiForm form) {
        html.println("<input type=\"hidden\" name=\"%s\" value=\"%s\">", HtmlWriter.escape(getField()),
                HtmlWriter.escape(form.dataRow().getString(getField())));
    }
}
