/*
 * Consumes a DataRow carrying TBNo_. For each product and warehouse that document logged, it walks
 * month by month from the earliest logged month up to the current one, copying each month's
 * closing stock into the next month's opening stock.
 */
package site.diteng.common.stock.services;

import java.util.List;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.queue.MessageProps;
import cn.cerc.mis.queue.AbstractObjectQueue;
import site.diteng.common.admin.utils.JdbcTools;

/**
 * Stock of a document dated in an earlier month (TBNo_): for each product and warehouse it changed
 * (stock change log), every later month up to this one starts from the month before's stock.
 */
@Component
public class QueueAutoTBCalStock extends AbstractObjectQueue<DataRow> {

    @Override
    public Class<DataRow> getClazz() {
        return DataRow.class;
    }

    @Override
    public boolean execute(IHandle handle, DataRow data, MessageProps props) {
        MysqlQuery items = new MysqlQuery(handle);
        // min(TBDate_) starts the walk at the earliest month the document touched.
        items.sql().addParams("select PartCode_,CWCode_,min(TBDate_) as TBDate_ from stocknumlog"
                + " where CorpNo_=? and TBNo_=? group by PartCode_,CWCode_",
                List.of(handle.getCorpNo(), data.getString("TBNo_")));
        items.openReadonly();
        Datetime now = new Datetime();
        for (DataRow item : items) {
            Datetime month = item.getDatetime("TBDate_").toMonthBof();
            // For example, TBDate_ in March with now in May writes April from March, then May from
            // April, and stops at May.
            while (month.subtract(Datetime.DateType.Month, now) < 0) {
                Datetime next = month.inc(Datetime.DateType.Month, 1);
                double stock = JdbcTools.queryDouble(handle, "select Stock_ from StockNum where CorpNo_=? and YM_=?"
                        + " and PartCode_=? and CWCode_=?", handle.getCorpNo(), Integer.parseInt(month.getYearMonth()),
                        item.getString("PartCode_"), item.getString("CWCode_"));
                // On an existing row, Stock_ and AvaiStock_ shift by the change in opening stock,
                // which keeps the month's movements. For example, InitStock_ 10, Stock_ 14 and a
                // new opening of 12 give Stock_ 16. MySQL applies the assignments left to right,
                // so InitStock_ must be assigned last.
                JdbcTools.execute(handle, "insert into StockNum (CorpNo_,YM_,PartCode_,CWCode_,InitStock_,Stock_,AvaiStock_)"
                        + " values (?,?,?,?,?,?,?) on duplicate key update Stock_=Stock_+values(InitStock_)-InitStock_,"
                        + "AvaiStock_=AvaiStock_+values(InitStock_)-InitStock_,InitStock_=values(InitStock_)",
                        handle.getCorpNo(), Integer.parseInt(next.getYearMonth()), item.getString("PartCode_"),
                        item.getString("CWCode_"), stock, stock, stock);
                // Advancing means the next step reads the closing stock of the month just
                // corrected, chaining the change forward.
                month = next;
            }
        }
        return true;
    }
}
