package site.diteng.common.admin.services.options.user;

import cn.cerc.db.core.IHandle;

/**
 * On: the user sees the documents of every user, not only the own.
 */
public class ShowAllCus extends UserOption {

    public static boolean isOn(IHandle handle) {
        // Keyed by the class's simple name, so a rename turns the option off.
        return readOn(handle, ShowAllCus.class.getSimpleName());
    }
}
