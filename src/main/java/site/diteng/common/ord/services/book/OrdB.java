package site.diteng.common.ord.services.book;

import cn.cerc.db.core.DataRow;
import cn.cerc.mis.book.BatchManager;
import cn.cerc.mis.book.BookDataList;
import site.diteng.common.accounting.services.book.SqlBookSource;
import site.diteng.common.stock.bo.MrpNumStockData;

/**
 * Book source of the confirmed order lines (OrdH/OrdB, Final_) for the MRP quantities: what an
 * unfinished line has still to ship (on order), and what an open line has still to take in from
 * making (in making).
 */
public class OrdB extends SqlBookSource {

    @Override
    protected void build(BatchManager manage) {
        add("select h.TBDate_,b.PartCode_,b.CWCode_,b.Num_,b.OutNum_,b.MakeNum_,b.InNum_,b.Finish_,b.MKFinish_");
        add("from OrdH h inner join OrdB b on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_");
        // Only the corp's confirmed lines (Final_=1) count.
        add("where h.CorpNo_=? and b.Final_=1", manage.getCorpNo());
        range(manage, "h.TBDate_", "b.PartCode_");
    }

    @Override
    protected void output(DataRow row, BookDataList list) {
        // A finished line has nothing left to ship. Otherwise it is ordered less shipped, never
        // below 0: Num_ 10 with OutNum_ 4 gives 6, with OutNum_ 12 gives 0.
        double ordNum = row.getInt("Finish_") == 0 ? Math.max(row.getDouble("Num_") - row.getDouble("OutNum_"), 0) : 0;
        // Making works the same way: MakeNum_ 8 with InNum_ 3 leaves 5 in making, unless MKFinish_
        // is set.
        double makeNum = row.getInt("MKFinish_") == 0 ? Math.max(row.getDouble("MakeNum_") - row.getDouble("InNum_"), 0) : 0;
        // A line with nothing outstanding on either side adds no record.
        if (ordNum != 0 || makeNum != 0)
            list.add(new MrpNumStockData().setDate(row.getDatetime("TBDate_")).setPartCode(row.getString("PartCode_"))
                    .setCwCode(row.getString("CWCode_")).setOrdNum(ordNum).setMakeNum(makeNum));
    }
}
