package site.diteng.common.accounting.services;

import cn.cerc.db.core.IHandle;
import cn.cerc.mis.core.DataValidateException;
import site.diteng.common.admin.services.options.corp.CorpOption;

/**
 * The months whose books are closed: up to the corp option AccLockedMonth (yyyyMM).
 */
public class TAppACLockedSet {

    /** Refuses when the month (yyyyMM) is closed. */
    public static void checkBusinessColse(IHandle handle, String ym) throws DataValidateException {
        String locked = CorpOption.readValue(handle, "AccLockedMonth").trim();
        DataValidateException.stopRun(String.format("%s 月份已关账，不允许变更单据！", ym),
                !locked.isEmpty() && ym.compareTo(locked) <= 0);
    }
}
