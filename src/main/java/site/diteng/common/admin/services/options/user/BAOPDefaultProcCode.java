package site.diteng.common.admin.services.options.user;

import cn.cerc.db.core.IHandle;

/**
 * The process a picking document made from an order takes by default (empty: none).
 */
public class BAOPDefaultProcCode extends UserOption {

    public static String value(IHandle handle) {
        // Keyed by the class's simple name, and empty when the user has none.
        return readValue(handle, BAOPDefaultProcCode.class.getSimpleName());
    }
}
