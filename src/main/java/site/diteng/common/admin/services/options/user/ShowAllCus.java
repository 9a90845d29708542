package site.diteng.common.admin.services.options.user;

import cn.cerc.db.core.IHandle;

/**
 * On: the user sees the documents of every user, not only the own.
 */
public class ShowAllCus extends UserOption {

    public static boolean isOn(IHandle handle) {
        String value = readValue(handle, ShowAllCus.class.getSimpleName()).trim();
        return "on".equalsIgnoreCase(value) || "1".equals(value) || "true".equalsIgnoreCase(value);
    }
}
