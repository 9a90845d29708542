package site.diteng.common.pdm.forms.ui;

import cn.cerc.db.core.Utils;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.fields.StringField;

/**
 * A grid column showing the product of the row (field: its code) by name (Desc_) and, below it,
 * specification (Spec_).
 */
public class DescSpecField extends StringField {
    private String descField = "Desc_";
    private String specField = "Spec_";

    public DescSpecField(UIComponent owner, String name, String field) {
        super(owner, name, field);
        // The field names are read when each row is drawn, so setDescField and setSpecField take
        // effect after construction too.
        this.createText((row, html) -> {
            html.text(row.getString(descField));
            String spec = row.getString(specField);
            // The line break and specification are added only when Spec_ has a value, so a product
            // without one shows just its name.
            if (!Utils.isEmpty(spec))
                html.print("<br>").text(spec);
        });
    }

    /** The field of the name (Desc_ unless set). */
    public DescSpecField setDescField(String descField) {
        this.descField = descField;
        return this;
    }

    /** The field of the specification (Spec_ unless set). */
    public DescSpecField setSpecField(String specField) {
        this.specField = specField;
        return this;
    }
}
