package site.diteng.common.ord.other;

import java.io.IOException;
import java.util.List;

import cn.cerc.db.core.ISession;

import site.diteng.common.my.forms.ui.page.JspPageDialog;

/**
 * A document screen that takes the products picked on the product selection page.
 */
public interface ShoppingForm {

    /** The signed-in session the products are added in. */
    void setSession(ISession session);

    /** Adds the picked products to the document being edited; the outcome goes into sh. */
    void appendBody(JspPageDialog jspPage, ShoppingHandle sh, List<ShopRecord> items) throws IOException;
}
