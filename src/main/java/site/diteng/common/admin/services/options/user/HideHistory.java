package site.diteng.common.admin.services.options.user;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Utils;
import cn.cerc.db.core.Variant;

/**
 * A number of days: the user sees only the documents of the last that many days (none or 0: all).
 */
public class HideHistory extends UserOption {

    /** True when the user hides older documents; the number of days goes into day. */
    public static boolean isHideHistoryData(IHandle handle, Variant day) {
        // Text that is not a number reads as 0: "30" sets day to 30 and returns true.
        int days = Utils.strToIntDef(readValue(handle, HideHistory.class.getSimpleName()), 0);
        // day is set even when the result is false, so it may then hold 0 or a negative count.
        day.setValue(days);
        return days > 0;
    }
}
