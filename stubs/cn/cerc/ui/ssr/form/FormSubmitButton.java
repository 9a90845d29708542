// Stand-in for the host's UI component library: the submit button of a search form.
package cn.cerc.ui.ssr.form;

import java.util.List;

import cn.cerc.ui.core.HtmlWriter;

public class FormSubmitButton extends VuiFormField {

    public FormSubmitButton() {
        super("查询", "submit");
    }

    @Override
    public List<String> getFields() {
        return List.of();
    }

    @Override
    public void output(HtmlWriter html, VuiForm form) {
        html.print("<button type=\"submit\" name=\"%s\" value=\"1\">", HtmlWriter.escape(form.submitName()))
                .text(getTitle()).println("</button>");
    }
}
