package site.diteng.common.menus.utils;

import cn.cerc.db.core.IHandle;
import site.diteng.common.admin.utils.JdbcTools;

/**
 * The menus (screens) a corp has ordered beyond the standard ones: rows of cusmenus.
 */
public class CusMenus {

    /** True when the handle's corp has ordered the menu of that code (e.g. "FrmTranAO"). */
    public static boolean isOrderMenu(IHandle handle, String menuCode) {
        return JdbcTools.queryValue(handle, "select Code_ from cusmenus where CorpNo_=? and Code_=?",
                handle.getCorpNo(), menuCode).isPresent();
    }
}
