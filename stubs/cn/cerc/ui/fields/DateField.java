// Stand-in for the host's UI component library: a date (the day of a date and time value).
package cn.cerc.ui.fields;

import cn.cerc.db.core.DataRow;
import cn.cerc.ui.core.UIComponent;

public class DateField extends AbstractField {

    public DateField(UIComponent owner, String name, String field) {
        super(owner, name, field, 4);
    }

    public DateField(UIComponent owner, String name, String field, int width) {
        super(owner, name, field, width);
    }

    @Override
    public String getText(DataRow row) {
        if (getValue() != null)
            return getValue();
        return row.hasValue(getField()) ? row.getDatetime(getField()).getDate() : "";
    }
}
