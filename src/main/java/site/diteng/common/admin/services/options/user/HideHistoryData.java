package site.diteng.common.admin.services.options.user;

import cn.cerc.db.core.IHandle;

/**
 * On: the user's lists show only the documents of the last 7 days.
 */
public class HideHistoryData extends UserOption {

    public static boolean isOn(IHandle handle) {
        // Uses its own key, separate from HideHistory; the two are read independently.
        return readOn(handle, HideHistoryData.class.getSimpleName());
    }
}
