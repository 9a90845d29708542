package site.diteng.common.stock.bo;

import cn.cerc.db.core.DataRow;
import cn.cerc.mis.book.BatchManager;
import cn.cerc.mis.book.BookDataList;
import site.diteng.common.accounting.services.book.SqlBookSource;

/**
 * Book source of the confirmed warehouse transfers (TranB3H/TranB3B): each line takes its quantity
 * out of the source warehouse and into the target one, as transfer quantities.
 */
public class TranB3B extends SqlBookSource {

    @Override
    protected void build(BatchManager manage) {
        add("select h.TBDate_,b.PartCode_,b.SrcCWCode_,b.TarCWCode_,b.Num_");
        add("from TranB3H h inner join TranB3B b on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_");
        add("where h.CorpNo_=? and h.Status_=1", manage.getCorpNo());
        // The product filter applies to b.PartCode_, and a transfer has no other product column.
        range(manage, "h.TBDate_", "b.PartCode_");
    }

    @Override
    protected void output(DataRow row, BookDataList list) {
        // Two items of the same date and product: -num at the source and +num at the target. The
        // transfer amounts stay 0.
        double num = row.getDouble("Num_");
        list.add(new StockData().setDate(row.getDatetime("TBDate_")).setPartCode(row.getString("PartCode_"))
                .setCwCode(row.getString("SrcCWCode_")).setStock(-num).setAhNum(-num));
        list.add(new StockData().setDate(row.getDatetime("TBDate_")).setPartCode(row.getString("PartCode_"))
                .setCwCode(row.getString("TarCWCode_")).setStock(num).setAhNum(num));
    }
}
