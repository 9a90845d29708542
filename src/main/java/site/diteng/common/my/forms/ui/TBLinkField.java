package site.diteng.common.my.forms.ui;

import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.fields.StringField;

/**
 * A document number.
 */
public class TBLinkField extends StringField {

    public TBLinkField(UIComponent owner, String name, String field) {
        super(owner, name, field, 6);
    }

    /** The number with its line (itField) after a dash. */
    public TBLinkField(UIComponent owner, String name, String field, String itField) {
        super(owner, name, field, 6);
        createText((row, html) -> html.text(row.getString(field) + "-" + row.getString(itField)));
    }
}
