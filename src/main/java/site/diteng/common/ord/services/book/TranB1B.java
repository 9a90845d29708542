package site.diteng.common.ord.services.book;

import cn.cerc.db.core.DataRow;
import cn.cerc.mis.book.BatchManager;
import cn.cerc.mis.book.BookDataList;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.db.core.Lang;
import site.diteng.common.accounting.services.book.SqlBookSource;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.stock.bo.MrpNumStockData;
import site.diteng.common.stock.bo.StockData;

/**
 * Book source of the sales documents (TranB1H/TranB1B, BC): a final one takes its lines out of
 * stock; one not yet final (status 0 or 2) and not made from an order still counts as to be
 * shipped (the order quantity).
 */
public class TranB1B extends SqlBookSource {

    /**
     * Reads every line of the corp's BC documents, limited by the batch's date range and product
     * range.
     */
    @Override
    protected void build(BatchManager manage) {
        add("select h.TB_,h.TBDate_,h.Status_,h.Final_ as HFinal,b.Final_ as BFinal,b.PartCode_,b.CWCode_,b.Num_,");
        add("b.OriAmount_,b.OrdNo_ from TranB1H h inner join TranB1B b on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_");
        add("where h.CorpNo_=? and h.TB_=?", manage.getCorpNo(), TBType.BC.name());
        range(manage, "h.TBDate_", "b.PartCode_");
    }

    @Override
    protected void output(DataRow row, BookDataList list) throws DataValidateException {
        // Header and line must agree on Final_; one mismatched row throws and stops the whole book
        // run.
        if (row.getBoolean("HFinal") != row.getBoolean("BFinal"))
            throw new DataValidateException(Lang.as("单头与单身Final值不同步"));
        double num = row.getDouble("Num_");
        int status = row.getInt("Status_");
        // An empty OrdNo_ means the line was not made from an order; only such lines in status 0
        // or 2 add a quantity to be shipped.
        if ((status == 0 || status == 2) && "".equals(row.getString("OrdNo_")))
            list.add(new MrpNumStockData().setDate(row.getDatetime("TBDate_")).setPartCode(row.getString("PartCode_"))
                    .setCwCode(row.getString("CWCode_")).setOrdNum(num));
        // A final document lowers stock by Num_ and records Num_ and OriAmount_ as goods out.
        if (row.getBoolean("HFinal"))
            list.add(new StockData().setDate(row.getDatetime("TBDate_")).setPartCode(row.getString("PartCode_"))
                    .setCwCode(row.getString("CWCode_")).setStock(-num).setOutNum(num)
                    .setOutAmount(row.getDouble("OriAmount_")));
    }
}
