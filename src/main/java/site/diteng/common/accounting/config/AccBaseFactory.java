package site.diteng.common.accounting.config;

import cn.cerc.db.core.IHandle;

/**
 * The codes of the chart of accounts' base accounts that documents post to.
 */
public class AccBaseFactory {

    /**
     * Every call makes a new factory, and the handle is not used.
     */
    public static AccBaseFactory get(IHandle handle) {
        return new AccBaseFactory();
    }

    /** 其他应收款 (4100-1000), the account of advances (借支单). */
    public String ACC_4100_1000() {
        // The code is fixed text and is the same for every corp.
        return "4100-1000";
    }
}
