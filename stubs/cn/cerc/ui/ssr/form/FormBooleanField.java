// Stand-in for the host's UI component library: a yes/no block of a search form (a check box).
package cn.cerc.ui.ssr.form;

import cn.cerc.ui.core.HtmlWriter;

public class FormBooleanField extends VuiFormField {

    public FormBooleanField(String title, String field) {
        super(title, field);
    }

    @Override
    public void output(HtmlWriter html, VuiForm form) {
        String field = HtmlWriter.escape(getField());
        html.print("<label><input type=\"checkbox\" name=\"%s\" value=\"true\"%s>", field,
                form.dataRow().getBoolean(getField()) ? " checked" : "");
        html.text(getTitle()).println("</label>");
    }
}
