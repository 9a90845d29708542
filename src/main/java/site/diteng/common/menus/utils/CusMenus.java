package site.diteng.common.menus.utils;

import cn.cerc.db.core.IHandle;
import site.diteng.common.admin.utils.JdbcTools;

/**
 * The optional menus (选购菜单) the corp bought: rows of cusmenus; a menu not bought there is off.
 */
public class CusMenus {

    /** True when the corp bought the menu (its form code). */
    public static boolean isOrderMenu(IHandle handle, String menuCode) {
        // Only presence counts: a row with this corp and code means the menu was bought. No row,
        // or a row for another corp, means it is off.
        return JdbcTools.queryValue(handle, "select Code_ from cusmenus where CorpNo_=? and Code_=?",
                handle.getCorpNo(), menuCode).isPresent();
    }
}
