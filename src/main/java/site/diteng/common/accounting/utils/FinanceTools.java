package site.diteng.common.accounting.utils;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import site.diteng.common.admin.utils.JdbcTools;

public class FinanceTools {

    /**
     * The customer's receivable balance in the currency at the end of its latest booked month up to now
     * (table ARTotal); 0 when nothing is booked.
     */
    public static double getAREndAmount(IHandle handle, String cusCode, String currency) {
        // YM_ is compared with the current yyyyMM as a number. The latest booked month at or
        // before it gives the balance, so a month not yet booked falls back to an earlier one.
        return JdbcTools.queryDouble(handle, "select EndAmount_ from ARTotal where CorpNo_=? and CusCode_=? "
                + "and Currency_=? and YM_<=? order by YM_ desc limit 1", handle.getCorpNo(), cusCode, currency,
                Integer.parseInt(new Datetime().getYearMonth()));
    }

    /**
     * Deletes what the finance module booked from the document; true when nothing of it is left. The
     * finance module is not part of this program (no transferAcc_ bean hands documents to it), so
     * no document has book entries here.
     */
    public static boolean deleteAccBook(IHandle handle, String tbNo) {
        // Always true, so callers go on as if the document had no book entries.
        return true;
    }
}
