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
}
