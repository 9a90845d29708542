package site.diteng.common.pdm.forms.ui;

import cn.cerc.db.core.Utils;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.fields.StringField;

/**
 * A grid column showing the product of the row (field: its code) by name (Desc_) and, below it,
 * specification (Spec_), or the fields set instead.
 */
public class DescSpecField extends StringField {
    private String descField = "Desc_";
    private String specField = "Spec_";

    public DescSpecField(UIComponent owner, String name, String field) {
        super(owner, name, field);
        this.createText((row, html) -> {
            html.text(row.getString(descField));
            String spec = row.getString(specField);
            if (!Utils.isEmpty(spec))
                html.print("<br>").text(spec);
        });
    }

    /** The name comes from this field instead of Desc_. */
    public void setDescField(String descField) {
        this.descField = descField;
    }

    /** The specification comes from this field instead of Spec_. */
    public void setSpecField(String specField) {
        this.specField = specField;
    }
}
