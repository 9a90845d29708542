// Stand-in for the host's UI component library: a text block of a search form; with options
// (toMap) it is a drop-down list.
package cn.cerc.ui.ssr.form;

import java.util.LinkedHashMap;
import java.util.Map;

import cn.cerc.ui.core.HtmlWriter;

public class FormStringField extends VuiFormField {
    private final Map<String, String> options = new LinkedHashMap<>();

    public FormStringField(String title, String field) {
        super(title, field);
    }

    /** Adds an option: the value and its caption. */
    public FormStringField toMap(String key, String caption) {
        options.put(key, caption);
        return this;
    }

    @Override
    public void output(HtmlWriter html, VuiForm form) {
        String field = HtmlWriter.escape(getField());
        String value = form.dataRow().getString(getField());
        html.print("<label for=\"%s\">", field).text(getTitle()).print("</label>");
        if (options.isEmpty()) {
            html.println("<input type=\"text\" id=\"%s\" name=\"%s\" value=\"%s\">", field, field,
                    HtmlWriter.escape(value));
            return;
        }
        html.print("<select id=\"%s\" name=\"%s\">", field, field);
        for (Map.Entry<String, String> option : options.entrySet()) {
            html.print("<option value=\"%s\"%s>", HtmlWriter.escape(option.getKey()),
                    option.getKey().equals(value) ? " selected" : "");
            html.text(option.getValue()).print("</option>");
        }
        html.println("</select>");
    }
}
