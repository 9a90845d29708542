// Stand-in for the host's UI component library: a field whose stored value is the index of one of
// its captions (0 for the first).
package cn.cerc.ui.fields;

import java.util.ArrayList;
import java.util.List;

import cn.cerc.db.core.DataRow;
import cn.cerc.ui.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

public class RadioField extends AbstractField {
    private final List<String> items = new ArrayList<>();

    public RadioField(UIComponent owner, String name, String field, int width) {
        super(owner, name, field, width);
    }

    /** The captions are the names of the values, in order. */
    public RadioField add(Enum<?>... values) {
        for (Enum<?> value : values)
            add(value.name());
        return this;
    }

    /** Adds captions for the next indexes. */
    public RadioField add(String... captions) {
        items.addAll(List.of(captions));
        return this;
    }

    @Override
    public String getText(DataRow row) {
        if (getValue() != null)
            return getValue();
        String value = row.getString(getField());
        try {
            int index = (int) Double.parseDouble(value);
            if (index >= 0 && index < items.size())
                return items.get(index);
        } catch (NumberFormatException e) {
            // not an index: shown as stored
        }
        return value;
    }

    @Override
    protected void outputInput(HtmlWriter html, DataRow current) {
        String field = HtmlWriter.escape(getField());
        String value = current.getString(getField());
        for (int i = 0; i < items.size(); i++) {
            html.print("<label><input type=\"radio\" name=\"%s\" value=\"%d\"%s%s>", field, i,
                    String.valueOf(i).equals(value) ? " checked" : "", isReadonly(false) ? " disabled" : "");
            html.text(items.get(i)).print("</label>");
        }
    }
}
