package site.diteng.common.accounting.services;

import cn.cerc.db.core.IHandle;
import cn.cerc.mis.core.DataValidateException;
import site.diteng.common.admin.services.options.corp.CorpOption;

/**
 * The months whose books are closed: up to the corp option AccLockedMonth (yyyyMM).
 */
public class TAppACLockedSet {

    /** True when the month (yyyyMM) is closed; refuses then unless allowLocked. */
    public static boolean GetLock(IHandle handle, String ym, boolean allowLocked) throws DataValidateException {
        String locked = CorpOption.readValue(handle, "AccLockedMonth").trim();
        // Six-digit yyyyMM texts compare in calendar order, so the option's month and every month
        // before it are closed. An empty option closes nothing.
        boolean result = !locked.isEmpty() && ym.compareTo(locked) <= 0;
        // Refuses only a closed month when allowLocked is false. With allowLocked the caller just
        // gets true.
        DataValidateException.stopRun(String.format("%s 月份已关账，不允许变更单据！", ym), !allowLocked && result);
        return result;
    }

    /** Refuses when the month (yyyyMM) is closed. */
    public static void checkBusinessColse(IHandle handle, String ym) throws DataValidateException {
        GetLock(handle, ym, false);
    }
}
