/*
 * Feeds a stock-book rebuild with movements taken from TranB2H/TranB2B documents. open must run
 * before output. It loads the joined head and body rows for the manager's corporation, date range
 * and optional part code. output walks those rows once and adds MrpNumStockData in-transit entries
 * or StockData entries to the list, then clears the query. The entries a row yields depend on TB_,
 * and for stock entries also on the head Final_ flag.
 */
package com.sytenix.stock.services.book;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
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

public class TranB2B implements IBookSource {
    private static final Logger log = LoggerFactory.getLogger(TranB2B.class);
    private MysqlQuery ds;
    private IHandle handle;

    @Override
    public void open(BatchManager manage) {
        this.handle = manage;
        ds = new MysqlQuery(handle);
        ds.setMaximum(-1);
        ds.add("select h.TB_,h.TBDate_,b.PartCode_,b.CWCode_,b.Num_,b.OriAmount_,b.BCNo_,h.Status_,");
        ds.add("h.Final_ as HFinal,b.Final_ as BFinal");
        ds.add("from %s h", "TranB2H");
        ds.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "TranB2B");
        ds.add("where h.CorpNo_='%s'", manage.getCorpNo());
        // For the current book month the upper date bound is dropped, so documents dated after
        // getDateTo are also read. Any other month uses the closed range.
        if (!manage.getBookMonth().equals(new Datetime().getYearMonth())) {
            ds.add("and h.TBDate_ between '%s' and '%s'", manage.getDateFrom(), manage.getDateTo());
        } else {
            ds.add("and h.TBDate_ >= '%s'", manage.getDateFrom());
        }
        // The part filter is added only for a non-null, non-empty part code; otherwise every part
        // is read.
        if (manage.getPartCode() != null && !"".equals(manage.getPartCode())) {
            ds.add("and b.PartCode_='%s' ", manage.getPartCode());
        }
        ds.open();
    }

    @Override
    public void output(BookDataList list) throws DataValidateException {
        while (ds.fetch()) {
            // A head and body Final_ mismatch stops the whole output, and the SQL is logged for
            // tracing.
            if (ds.getBoolean("HFinal") != ds.getBoolean("BFinal")) {
                log.warn("source error: {}", ds.sql().text());
                throw new DataValidateException(Lang.as("单头与单身Final值不同步"));
            }
            String partCode = ds.getString("PartCode_");
            String cwCode = ds.getString("CWCode_");
            double num = ds.getDouble("Num_");
            String tb = ds.getString("TB_");
            String bcNo = ds.getString("BCNo_");
            // AG and LG rows with status 0 or 2 and no batch number add a negative order quantity.
            // This check runs before the Final_ test, so non-final documents count as well.
            if (TBType.AG.name().equals(tb) || TBType.LG.name().equals(tb)) {
                int status = ds.getInt("Status_");
                // 状态为0或2且无批次号的单据计入在途量
                if ((status == 0 || status == 2) && (bcNo == null || "".equals(bcNo))) {
                    MrpNumStockData data = new MrpNumStockData();
                    data.setDate(ds.getDatetime("TBDate_"));
                    data.setCwCode(cwCode);
                    data.setPartCode(partCode);
                    data.setOrdNum(num * -1);
                    list.add(data);
                }
            }
            // The stock entries below are produced only for rows whose head is final.
            if (!ds.getBoolean("HFinal")) {
                continue;
            }

            // AG and AI rows add the quantity to stock and record it as return-out quantity and
            // amount. A final AG row can therefore produce both an in-transit entry and a stock
            // entry.
            if (TBType.AG.name().equals(tb) || TBType.AI.name().equals(tb)) {
                StockData data = new StockData();
                data.setDate(ds.getDatetime("TBDate_"));
                data.setCwCode(cwCode);
                data.setPartCode(partCode);
                data.setStock(num);
                data.setOutRetNum(num);
                data.setOutRetAmount(ds.getDouble("OriAmount_"));
                list.add(data);
            }
            // BE rows subtract the quantity from stock, while the out quantity and amount are
            // recorded as positive values.
            if (TBType.BE.name().equals(tb)) {
                StockData data = new StockData();
                data.setDate(ds.getDatetime("TBDate_"));
                data.setCwCode(cwCode);
                data.setPartCode(partCode);
                data.setStock(num * -1);
                data.setOutNum(num);
                data.setOutAmount(ds.getDouble("OriAmount_"));
                list.add(data);
            }
        }
        // The rows are cleared after one pass, so a later output call on the same instance reads
        // nothing unless open runs again.
        this.ds.clear();
    }
}
