/*
 * Renders a class path from the row's own Class1_, Class2_ and Class3_ columns, whatever field the
 * constructor received.
 */
package site.diteng.common.pdm.forms.ui;

import cn.cerc.db.core.DataRow;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.fields.StringField;

/**
 * A grid column showing the product class of the row: Class1_, Class2_ and Class3_ joined by "->".
 */
public class PartClassField extends StringField {

    public PartClassField(UIComponent owner, String name, String field) {
        super(owner, name, field);
    }

    public PartClassField(UIComponent owner, String name, String field, int width) {
        super(owner, name, field, width);
    }

    @Override
    public String getText(DataRow row) {
        StringBuilder sb = new StringBuilder(row.getString("Class1_"));
        // Levels for which hasValue is false are skipped rather than joined as empty text: Class1_
        // "A", an empty Class2_ and Class3_ "C" give "A->C".
        for (String level : new String[] { "Class2_", "Class3_" })
            if (row.hasValue(level))
                sb.append("->").append(row.getString(level));
        return sb.toString();
    }
}
