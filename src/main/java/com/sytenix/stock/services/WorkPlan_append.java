package com.sytenix.stock.services;

import cn.cerc.db.core.IHandle;
import site.diteng.common.admin.utils.JdbcTools;

/**
 * Adding work plans (派工单, table WorkPlan) to a production order.
 */
public class WorkPlan_append {
    private final IHandle handle;

    public WorkPlan_append(IHandle handle) {
        this.handle = handle;
    }

    /** The highest line number (It_) of the order's work plans; 0 when it has none. */
    public int getMaxIt(String ordNo) {
        // max(It_) comes back as a double and is cast to int, so a highest line of 3 answers 3.
        return (int) JdbcTools.queryDouble(handle, "select max(It_) from WorkPlan where CorpNo_=? and OrdNo_=?",
                handle.getCorpNo(), ordNo);
    }
}
