package site.diteng.common.trade.services;

import java.util.List;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlText;

/**
 * The criteria shared by the searches of confirmed documents whose lines another document takes
 * (head alias h, line alias b).
 */
final class LineSearch {

    private LineSearch() {
    }

    /**
     * Appends the where-clause: the corp's confirmed documents (h.Final_=1) of the type tb when
     * given, then, each when sent, dates from TBDate_From to TBDate_To, the number holding TBNo_,
     * the customer CusCode_ and the warehouse of the line WHCode_ (b.CWCode_).
     */
    static void where(SqlText sql, IHandle handle, String tb, DataRow headIn) {
        // The corp and Final_=1 always apply; each later criterion only narrows the result.
        sql.addParams("where h.CorpNo_=? and h.Final_=1", List.of(handle.getCorpNo()));
        // A null tb searches documents of every type.
        if (tb != null)
            sql.addParams("and h.TB_=?", List.of(tb));
        if (headIn.hasValue("TBDate_From"))
            sql.addParams("and h.TBDate_>=?", List.of(headIn.getFastDate("TBDate_From").getDate()));
        if (headIn.hasValue("TBDate_To"))
            sql.addParams("and h.TBDate_<=?", List.of(headIn.getFastDate("TBDate_To").getDate()));
        if (headIn.hasValue("TBNo_"))
            sql.addParams("and h.TBNo_ like ?", List.of("%" + headIn.getString("TBNo_") + "%"));
        if (headIn.hasValue("CusCode_"))
            sql.addParams("and h.CusCode_=?", List.of(headIn.getString("CusCode_")));
        if (headIn.hasValue("WHCode_"))
            sql.addParams("and b.CWCode_=?", List.of(headIn.getString("WHCode_")));
    }
}
