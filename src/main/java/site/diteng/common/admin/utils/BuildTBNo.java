package site.diteng.common.admin.utils;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.Transaction;
import site.diteng.common.admin.other.TBType;

/**
 * Document numbers: type + yyMM + a 5-digit sequence that restarts each month.
 */
public class BuildTBNo {

    public static String CreateOfTB(IHandle handle, TBType tb) {
        String ym = new Datetime().getYearMonth();
        // the row stays locked from the increment until the number is read, so two calls never read the same
        try (Transaction tx = new Transaction(handle)) {
            JdbcTools.execute(handle, "insert into tbnoseq (CorpNo_,TB_,YM_,MaxNo_) values (?,?,?,1) "
                    + "on duplicate key update MaxNo_=MaxNo_+1", handle.getCorpNo(), tb.name(), ym);
            int seq = (int) JdbcTools.queryDouble(handle, "select MaxNo_ from tbnoseq where CorpNo_=? and TB_=? and YM_=?",
                    handle.getCorpNo(), tb.name(), ym);
            tx.commit();
            return String.format("%s%s%05d", tb.name(), ym.substring(2), seq);
        }
    }
}
