package site.diteng.common.stock.services.book;

import cn.cerc.db.core.DataRow;
import cn.cerc.mis.book.BatchManager;
import cn.cerc.mis.book.BookDataList;
import site.diteng.common.accounting.services.book.SqlBookSource;
import site.diteng.common.stock.bo.StockData;

/**
 * Book source of the confirmed assembly and disassembly slips (TranD2H/TranD2B): a line of Type_ 1
 * comes into the slip's inbound warehouse (WHCode1_), one of Type_ 0 goes out of its outbound
 * warehouse (WHCode0_), as assembly quantities.
 */
public class TranD2B extends SqlBookSource {

    @Override
    protected void build(BatchManager manage) {
        // Only the slip's date, both warehouses, the line's direction and quantity, and its unit
        // price are read. The line's Type_ picks which warehouse applies.
        add("select h.TBDate_,h.WHCode0_,h.WHCode1_,b.Type_,b.PartCode_,b.Num_,b.OriUP_");
        add("from TranD2H h inner join TranD2B b on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_");
        add("where h.CorpNo_=? and h.Status_=1", manage.getCorpNo());
        range(manage, "h.TBDate_", "b.PartCode_");
    }

    @Override
    protected void output(DataRow row, BookDataList list) {
        boolean in = row.getInt("Type_") == 1;
        // An outbound line books a negative quantity, so stock, the allotted quantity and the
        // amount all fall. For example, Num_ 5 at OriUP_ 2 going out gives -5 and -10.
        double num = in ? row.getDouble("Num_") : -row.getDouble("Num_");
        list.add(new StockData().setDate(row.getDatetime("TBDate_")).setPartCode(row.getString("PartCode_"))
                .setCwCode(row.getString(in ? "WHCode1_" : "WHCode0_")).setStock(num).setAlNum(num)
                .setAlAmount(num * row.getDouble("OriUP_")));
    }
}
