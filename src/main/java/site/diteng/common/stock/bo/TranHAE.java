package site.diteng.common.stock.bo;

import cn.cerc.db.core.DataRow;
import cn.cerc.mis.book.BatchManager;
import cn.cerc.mis.book.BookDataList;
import site.diteng.common.accounting.services.book.SqlBookSource;

/**
 * Book source of the stock changes recorded without a document (TranHAE rows of Type_ 1 that name
 * no document, dated by their entry): each is an adjustment of the warehouse's stock. Changes made
 * by a document are booked from the document itself.
 */
public class TranHAE extends SqlBookSource {

    @Override
    protected void build(BatchManager manage) {
        add("select h.AppDate_,h.PartCode_,h.CWCode_,h.Num_ from TranHAE h where h.CorpNo_=?", manage.getCorpNo());
        // A null or empty TBNo_ both count as no document. Other Type_ values are not booked here.
        add("and (h.TBNo_ is null or h.TBNo_='') and h.Type_=1");
        // Dated by entry, so a change is booked in the month it was entered.
        range(manage, "h.AppDate_", "h.PartCode_");
    }

    @Override
    protected void output(DataRow row, BookDataList list) {
        double num = row.getDouble("Num_");
        // Num_ keeps its sign. No amount is set, so adjuAmount stays 0.
        list.add(new StockData().setDate(row.getDatetime("AppDate_")).setPartCode(row.getString("PartCode_"))
                .setCwCode(row.getString("CWCode_")).setStock(num).setAdjuNum(num));
    }
}
