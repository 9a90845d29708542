// Stand-in for the host's UI component library: a field chosen from a list of key/caption
// options, a drop-down in a form.
package cn.cerc.ui.fields;

import java.util.LinkedHashMap;
import java.util.Map;

import cn.cerc.db.core.DataRow;
import cn.cerc.ui.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

public class OptionField extends AbstractField {
    private final Map<String, String> items = new LinkedHashMap<>();

    public OptionField(UIComponent owner, String name, String field) {
        super(owner, name, field);
    }

    public OptionField(UIComponent owner, String name, String field, int width) {
        super(owner, name, field, width);
    }

    /** Adds an option: the stored key and its caption. */
    public OptionField put(String key, String caption) {
        items.put(key, caption);
        return this;
    }

    /** Adds the options of the map (stored key to caption). */
    public OptionField copyValues(Map<String, String> values) {
        items.putAll(values);
        return this;
    }

    @Override
    public String getText(DataRow row) {
        if (getValue() != null)
            return getValue();
        String key = row.getString(getField());
        return items.getOrDefault(key, key);
    }

    @Override
    protected void outputInput(HtmlWriter html, DataRow current) {
        String field = HtmlWriter.escape(getField());
        html.print("<select id=\"%s\" name=\"%s\"", field, field);
        // a disabled list is not sent, so a read-only value is not posted back
        if (isReadonly(false))
            html.print(" disabled");
        outputAttributes(html);
        html.print(">");
        String selected = current.getString(getField());
        for (Map.Entry<String, String> item : items.entrySet()) {
            html.print("<option value=\"%s\"%s>", HtmlWriter.escape(item.getKey()),
                    item.getKey().equals(selected) ? " selected" : "");
            html.text(item.getValue()).print("</option>");
        }
        html.print("</select>");
    }
}
