package site.diteng.common.stock.services.book;

import cn.cerc.db.core.DataRow;
import cn.cerc.mis.book.BatchManager;
import cn.cerc.mis.book.BookDataList;
import site.diteng.common.accounting.services.book.SqlBookSource;

/**
 * Book source of the confirmed production day reports (ProDayH/ProDayB): the good quantity a line
 * reports made leaves the reporting department's stock in making.
 */
public class ProDayHB extends SqlBookSource {

    @Override
    protected void build(BatchManager manage) {
        add("select h.TBDate_,h.DeptCode_,b.PartCode_,b.OutNum_");
        add("from ProDayH h inner join ProDayB b on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_");
        // Only confirmed reports (Final_ 1).
        add("where h.CorpNo_=? and h.Final_=1", manage.getCorpNo());
        range(manage, "h.TBDate_", "b.PartCode_");
    }

    @Override
    protected void output(DataRow row, BookDataList list) {
        // Only the out quantity is set; in and scrap stay 0.
        list.add(new DeptStockData().setDate(row.getDatetime("TBDate_")).setDeptCode(row.getString("DeptCode_"))
                .setPartCode(row.getString("PartCode_")).setOutNum(row.getDouble("OutNum_")));
    }
}
