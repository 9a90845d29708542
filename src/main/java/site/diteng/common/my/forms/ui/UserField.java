package site.diteng.common.my.forms.ui;

import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.fields.CodeNameField;

/**
 * A user: the code and, beside it, the name held in the name field.
 */
public class UserField extends CodeNameField {

    public UserField(UIComponent owner, String name, String codeField, String nameField) {
        super(owner, name, codeField);
        // Set after the super call, which takes only the code field.
        setNameField(nameField);
    }
}
