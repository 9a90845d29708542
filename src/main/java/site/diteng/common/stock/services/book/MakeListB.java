package site.diteng.common.stock.services.book;

import cn.cerc.db.core.DataRow;
import cn.cerc.mis.book.BatchManager;
import cn.cerc.mis.book.BookDataList;
import site.diteng.common.accounting.services.book.SqlBookSource;
import site.diteng.common.stock.bo.MrpNumStockData;

/**
 * Book source of the material lists of the orders (MakeListB, dated by their order): what an
 * unfinished line still needs to have picked counts as to be picked and as planned.
 */
public class MakeListB extends SqlBookSource {

    @Override
    protected void build(BatchManager manage) {
        add("select h.TBDate_,b.PartCode_,b.CWCode_,b.NeedNum_,b.TakeNum_");
        add("from MakeListB b inner join OrdH h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.OrdNo_");
        // Only unfinished lines that still lack some of what they need.
        add("where b.CorpNo_=? and b.Finish_=0 and b.NeedNum_>b.TakeNum_", manage.getCorpNo());
        range(manage, "h.TBDate_", "b.PartCode_");
    }

    @Override
    protected void output(DataRow row, BookDataList list) {
        // What is still to pick: a need of 100 with 30 taken counts 70, both to pick and as
        // planned.
        double num = row.getDouble("NeedNum_") - row.getDouble("TakeNum_");
        list.add(new MrpNumStockData().setDate(row.getDatetime("TBDate_")).setPartCode(row.getString("PartCode_"))
                .setCwCode(row.getString("CWCode_")).setPickNum(num).setPlanNum(num));
    }
}
