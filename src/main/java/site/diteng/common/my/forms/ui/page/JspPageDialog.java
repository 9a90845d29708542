package site.diteng.common.my.forms.ui.page;

import cn.cerc.mis.core.IForm;
import site.diteng.common.my.forms.ui.UICustomPage;

/**
 * A page opened from another page to do one thing (a dialog): the same parts as a page.
 */
public class JspPageDialog extends UICustomPage {

    public JspPageDialog(IForm form) {
        // Adds no parts or behaviour of its own to UICustomPage.
        super(form);
    }
}
