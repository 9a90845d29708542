package site.diteng.common.admin.services.options.user;

import cn.cerc.db.core.IHandle;

/**
 * On: the user's lists show only the documents of the last 7 days.
 */
public class HideHistoryData extends UserOption {

    public static boolean isOn(IHandle handle) {
        String value = readValue(handle, HideHistoryData.class.getSimpleName()).trim();
        return "on".equalsIgnoreCase(value) || "1".equals(value) || "true".equalsIgnoreCase(value);
    }
}
