package site.diteng.common.crm.forms.ui;

import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.fields.CodeNameField;

/**
 * A customer: the code and, beside it, the name held in the name field.
 */
public class CusField extends CodeNameField {

    public CusField(UIComponent owner, String name, String codeField, String nameField) {
        super(owner, name, codeField);
        // The code column comes from codeField through super. The name column is set after it.
        setNameField(nameField);
    }
}
