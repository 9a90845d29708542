package site.diteng.common.admin.services.options.user;

import cn.cerc.db.core.IHandle;

/**
 * The production line (department) the user works on (empty: none).
 */
public class LineDepartment extends UserOption {

    public static String value(IHandle handle) {
        // Keyed by the class's simple name; empty when the user has none.
        return readValue(handle, LineDepartment.class.getSimpleName());
    }
}
