package com.sytenix.stock.entity;

import cn.cerc.db.core.DataRow;
import cn.cerc.mis.book.BatchManager;
import cn.cerc.mis.book.BookDataList;
import site.diteng.common.accounting.services.book.SqlBookSource;
import site.diteng.common.stock.bo.MrpNumStockData;

/**
 * Book source of the confirmed purchase order lines (PurH/PurB) for the MRP quantities: what a
 * line has still to receive, its quantity less the final receipts made from it (TranA2B.PurNo_/PurIt_),
 * counts as on purchase.
 */
public class PurB extends SqlBookSource {

    @Override
    protected void build(BatchManager manage) {
        // The subquery sums only final receipts (Final_=1) of the same corp, order number and
        // line; ifnull makes an unreceived line count 0, so it keeps its full quantity. E.g. Num_
        // 100 with final receipts of 30 and 20 gives PurNum_ 50.
        add("select h.TBDate_,b.PartCode_,b.CWCode_,b.Num_-ifnull((select sum(a.Num_) from TranA2B a");
        add("where a.CorpNo_=b.CorpNo_ and a.PurNo_=b.TBNo_ and a.PurIt_=b.It_ and a.Final_=1),0) as PurNum_");
        add("from PurH h inner join PurB b on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_");
        // Only orders with Status_=1 count, so lines of unconfirmed orders add nothing to the
        // quantity on purchase.
        add("where h.CorpNo_=? and h.Status_=1", manage.getCorpNo());
        range(manage, "h.TBDate_", "b.PartCode_");
    }

    @Override
    protected void output(DataRow row, BookDataList list) {
        // A line received in full or beyond (PurNum_ 0 or less) yields no row.
        if (row.getDouble("PurNum_") > 0)
            list.add(new MrpNumStockData().setDate(row.getDatetime("TBDate_")).setPartCode(row.getString("PartCode_"))
                    .setCwCode(row.getString("CWCode_")).setPurNum(row.getDouble("PurNum_")));
    }
}
