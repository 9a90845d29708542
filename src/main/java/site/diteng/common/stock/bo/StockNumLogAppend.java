package site.diteng.common.stock.bo;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import site.diteng.common.admin.utils.JdbcTools;

/**
 * Writes a row of the stock change log (table stocknumlog).
 */
public class StockNumLogAppend {

    /** type: 1 for a stock adjustment. */
    public void append(IHandle handle, String tbNo, FastDate tbDate, String partCode, String cwCode, double num,
            int type) {
        // Each call inserts a new row, so calling twice for the same change logs it twice.
        JdbcTools.execute(handle, "insert into stocknumlog (CorpNo_,TBNo_,TBDate_,PartCode_,CWCode_,Num_,Type_,"
                + "AppUser_,AppDate_) values (?,?,?,?,?,?,?,?,?)", handle.getCorpNo(), tbNo, tbDate, partCode, cwCode,
                num, type, handle.getUserCode(), new Datetime());
    }
}
