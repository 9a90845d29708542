package site.diteng.common.my.forms.ui;

import cn.cerc.mis.core.IForm;

/**
 * Makes the product selection page of a document screen.
 */
public class SelectPageFactory {

    /** The page that picks products for the form; action is the form method that shows it. */
    public static SelectPage get(IForm form, String action) {
        // Each call makes a new page, and nothing is kept between calls.
        return new SelectPage(form, action);
    }
}
