package site.diteng.common.stock.bo;

import cn.cerc.db.core.DataRow;
import cn.cerc.mis.book.BatchManager;
import cn.cerc.mis.book.BookDataList;
import site.diteng.common.accounting.services.book.SqlBookSource;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.stock.services.book.DeptStockData;

/**
 * Book source of the confirmed stock documents of TranC2H/TranC2B, as their confirmation books
 * them: completion and other receipts (AD, AO) and material returns (AM) take the line's quantity
 * in, counts (AE) adjust by it, losses (BR) and pickings (BA, BO, BI) take it out. A picking line
 * made for a product also puts the product's quantity in making into the department's stock (so
 * the one product booked may be a line's material or its product).
 */
public class TranC2B extends SqlBookSource {
    private String partCode;

    @Override
    protected void build(BatchManager manage) {
        // An empty code books every product. The code must not be null, since output calls
        // partCode.equals on it.
        partCode = manage.getPartCode();
        add("select h.TB_,h.TBDate_,h.DeptCode_,b.PartCode_,b.CWCode_,b.Num_,b.SpareNum_,b.OriUP_,b.ProductCode_,b.MakeNum_");
        add("from TranC2H h inner join TranC2B b on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_");
        add("where h.CorpNo_=? and h.Status_=1", manage.getCorpNo());
        // No product column is given to range, because the filter below has to match either the
        // material or the product.
        range(manage, "h.TBDate_", null);
        if (!"".equals(partCode))
            add("and (b.PartCode_=? or b.ProductCode_=?)", partCode, partCode);
    }

    @Override
    protected void output(DataRow row, BookDataList list) {
        String tb = row.getString("TB_");
        double num = row.getDouble("Num_");
        // Spare quantity moves stock but carries no amount: Num 10, SpareNum 2 and OriUP 3 give
        // 24.
        double amount = (num - row.getDouble("SpareNum_")) * row.getDouble("OriUP_");
        StockData data = new StockData().setDate(row.getDatetime("TBDate_")).setPartCode(row.getString("PartCode_"))
                .setCwCode(row.getString("CWCode_"));
        // A document kind not listed returns here, so its line adds nothing, department stock
        // included.
        if (TBType.AD.name().equals(tb) || TBType.AO.name().equals(tb))
            data.setStock(num).setInNum(num).setInAmount(amount);
        else if (TBType.AE.name().equals(tb))
            data.setStock(num).setAdjuNum(num).setAdjuAmount(amount);
        else if (TBType.AM.name().equals(tb))
            data.setStock(num).setOutNum(-num).setOutAmount(-amount);
        else if (TBType.BR.name().equals(tb))
            data.setStock(-num).setBrNum(num).setBrAmount(amount);
        else if (TBType.BA.name().equals(tb) || TBType.BO.name().equals(tb) || TBType.BI.name().equals(tb))
            data.setStock(-num).setOutNum(num).setOutAmount(amount);
        else
            return;
        // The SQL may have matched this row by its ProductCode_ alone. The material item is added
        // only for the requested product.
        if ("".equals(partCode) || partCode.equals(data.getPartCode()))
            list.add(data);
        // Only BA lines put quantity into the department, and they use MakeNum_, not Num_.
        if (TBType.BA.name().equals(tb) && !"".equals(row.getString("ProductCode_"))
                && ("".equals(partCode) || partCode.equals(row.getString("ProductCode_"))))
            list.add(new DeptStockData().setDate(row.getDatetime("TBDate_")).setDeptCode(row.getString("DeptCode_"))
                    .setPartCode(row.getString("ProductCode_")).setInNum(row.getDouble("MakeNum_")));
    }
}
