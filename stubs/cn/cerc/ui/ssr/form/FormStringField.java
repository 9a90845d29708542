// Stand-in for the host's UI component library: a text block of a search form; with options
// (toMap) it is a drop-down list.
package cn.cerc.ui.ssr.form;

import java.util.Map;

import cn.cerc.ui.core.HtmlWriter;

public class FormStringField extends VuiFormField {
    private String dialog;
    private boolean readonly;
    private boolean autofocus;
    private boolean required;
    private String pattern;
    private String placeholder;

    public FormStringField(String title, String field) {
        super(title, field);
    }

    /** Adds an option: the value and its caption. */
    @Override
    public FormStringField toMap(String key, String caption) {
        super.toMap(key, caption);
        return this;
    }

    /** Adds the options: values and their captions, in order. */
    public FormStringField toMap(Map<String, String> items) {
        items.forEach(this::toMap);
        return this;
    }

    /** The hint shown in the empty input. */
    public FormStringField placeholder(String placeholder) {
        this.placeholder = placeholder;
        return this;
    }

    /** The picker that fills the block: the page script function and its arguments. */
    public FormStringField dialog(String... dialog) {
        this.dialog = String.join(",", dialog);
        return this;
    }

    public FormStringField readonly(boolean readonly) {
        this.readonly = readonly;
        return this;
    }

    public FormStringField autofocus(boolean autofocus) {
        this.autofocus = autofocus;
        return this;
    }

    public FormStringField required(boolean required) {
        this.required = required;
        return this;
    }

    /** Regular expression the input must match. */
    public FormStringField pattern(String pattern) {
        this.pattern = pattern;
        return this;
    }

    /** The input's attributes. */
    protected String attributes() {
        StringBuilder sb = new StringBuilder();
        if (dialog != null)
            sb.append(" data-dialog=\"").append(HtmlWriter.escape(dialog)).append("\"");
        if (readonly)
            sb.append(" readonly");
        if (autofocus)
            sb.append(" autofocus");
        if (required)
            sb.append(" required");
        if (pattern != null)
            sb.append(" pattern=\"").append(HtmlWriter.escape(pattern)).append("\"");
        if (placeholder != null)
            sb.append(" placeholder=\"").append(HtmlWriter.escape(placeholder)).append("\"");
        getAttributes().forEach((key, value) -> sb.append(" ").append("_dialog".equals(key) ? "data-dialog" : key)
                .append("=\"").append(HtmlWriter.escape(value)).append("\""));
        return sb.toString();
    }

    @Override
    public void output(HtmlWriter html, VuiForm form) {
        String field = HtmlWriter.escape(getField());
        String value = form.dataRow().getString(getField());
        html.print("<label for=\"%s\">", field).text(getTitle()).print("</label>");
        if (getOptions().isEmpty()) {
            html.println("<input type=\"text\" id=\"%s\" name=\"%s\" value=\"%s\"%s>", field, field,
                    HtmlWriter.escape(value), attributes());
            return;
        }
        html.print("<select id=\"%s\" name=\"%s\">", field, field);
        for (Map.Entry<String, String> option : getOptions().entrySet()) {
            html.print("<option value=\"%s\"%s>", HtmlWriter.escape(option.getKey()),
                    option.getKey().equals(value) ? " selected" : "");
            html.text(option.getValue()).print("</option>");
        }
        html.println("</select>");
    }
}
