/*
 * Turns TranA2H/TranA2B document lines into book entries during a rebuild. open runs one query for
 * the manager's corp, its date window and an optional part. output then walks the rows. Lines of
 * documents with status 0 or 2 adjust a pending quantity through MrpNumStockData, while lines
 * whose header is final post stock movements through StockData. open must run before output, which
 * consumes the rows and clears the query.
 */
package com.sytenix.stock.services;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.book.BatchManager;
import cn.cerc.mis.book.BookDataList;
import cn.cerc.mis.book.IBookSource;
import cn.cerc.mis.core.DataValidateException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import site.diteng.common.admin.other.TBType;
import site.diteng.common.stock.bo.MrpNumStockData;
import site.diteng.common.stock.bo.StockData;

public class TranA2B implements IBookSource {
    private MysqlQuery ds;
    private static final Logger log = LoggerFactory.getLogger(TranA2B.class);

    @Override
    public void open(BatchManager manage) {
        ds = new MysqlQuery(manage);
        // setMaximum(-1) lifts the row limit so every matching line is read.
        ds.setMaximum(-1);
        ds.add("select h.TB_,h.TBDate_,b.PartCode_,b.CWCode_,b.Num_,b.OriAmount_,b.PurNo_,");
        ds.add("h.Status_,h.Final_ as HFinal,b.Final_ as BFinal");
        ds.add("from %s h", "TranA2H");
        ds.add("inner join %s b on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_", "TranA2B");
        ds.add("where h.CorpNo_='%s'", manage.getCorpNo());
        // For a past book month the window is closed at getDateTo; for the current month only the
        // start is bounded, so any later-dated document is included as well.
        if (!manage.getBookMonth().equals(new Datetime().getYearMonth()))
            ds.add("and h.TBDate_ between '%s' and '%s'", manage.getDateFrom(), manage.getDateTo());
        else
            ds.add("and h.TBDate_ >= '%s'", manage.getDateFrom());
        if (!(manage.getPartCode() == null || "".equals(manage.getPartCode())))
            ds.add("and b.PartCode_='%s' ", manage.getPartCode());
        ds.open();
    }

    @Override
    public void output(BookDataList list) throws DataValidateException {
        while (ds.fetch()) {
            // Header and line Final flags must agree; a mismatch logs the SQL and aborts the whole
            // output with a validation exception.
            if (ds.getBoolean("HFinal") != ds.getBoolean("BFinal")) {
                log.warn("source error: {}", ds.sql().text());
                throw new DataValidateException(Lang.as("单头与单身Final值不同步"));
            }

            String partCode = ds.getString("PartCode_");
            String cwCode = ds.getString("CWCode_");
            double num = ds.getDouble("Num_");
            String tb = ds.getString("TB_");
            String purNo = ds.getString("PurNo_");
            int status = ds.getInt("Status_");
            // Only status 0 and 2 count as pending; any other status, e.g. 1, adds no pending
            // quantity.
            boolean notFinal = status == 0 || status == 2;

            //刷新采购未收
            if ((TBType.AB.name().equals(tb) || TBType.AA.name().equals(tb)) && notFinal) { //采购未收
                // AA and AB lines add pending quantity only when they carry no PurNo_.
                if (purNo == null || "".equals(purNo)) {
                    MrpNumStockData data = new MrpNumStockData();
                    data.setDate(ds.getDatetime("TBDate_"));
                    data.setPartCode(partCode);
                    data.setCwCode(cwCode);
                    data.setPurNum(num);
                    list.add(data);
                }
            }

            //刷新采购未退
            if ((TBType.BG.name().equals(tb) && Utils.isEmpty(purNo) || TBType.IG.name().equals(tb)) && notFinal) { //采购未退
                MrpNumStockData data = new MrpNumStockData();
                data.setDate(ds.getDatetime("TBDate_"));
                data.setPartCode(partCode);
                data.setCwCode(cwCode);
                data.setPurNum(num * -1);
                list.add(data);
            }

            //刷新库存账
            if (!ds.getBoolean("HFinal")) //单据未结案
                continue;

            if (TBType.AA.name().equals(tb) || TBType.AB.name().equals(tb)) {
                StockData data = new StockData();
                data.setDate(ds.getDatetime("TBDate_"));
                data.setCwCode(cwCode);
                data.setPartCode(partCode);
                data.setStock(num);
                data.setInNum(num);
                data.setInAmount(ds.getDouble("OriAmount_"));
                list.add(data);
            } else if (TBType.BG.name().equals(tb)) {
                StockData data = new StockData();
                data.setDate(ds.getDatetime("TBDate_"));
                data.setCwCode(cwCode);
                data.setPartCode(partCode);
                // BG lowers stock by Num_ but records the return quantity and amount as positive,
                // e.g. Num_ 5 gives stock -5 and InRetNum 5; other document types post no stock
                // entry.
                data.setStock(num * -1);
                data.setInRetNum(num);
                data.setInRetAmount(ds.getDouble("OriAmount_"));
                list.add(data);
            }
        }
        // The query is emptied once every row has been output.
        ds.clear();
    }

}
