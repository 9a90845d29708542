package site.diteng.common.pdm.forms.ui;

import cn.cerc.db.core.Utils;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.fields.StringField;

/**
 * A grid column showing the product of the row (field: its code) by name (Desc_) and, below it,
 * specification (Spec_).
 */
public class DescSpecField extends StringField {

    public DescSpecField(UIComponent owner, String name, String field) {
        super(owner, name, field);
        this.createText((row, html) -> {
            html.text(row.getString("Desc_"));
            String spec = row.getString("Spec_");
            if (!Utils.isEmpty(spec))
                html.print("<br>").text(spec);
        });
    }
}
