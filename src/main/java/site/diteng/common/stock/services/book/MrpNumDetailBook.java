/*
 * Rebuilds the quantity to be picked per product and warehouse in StockNum. begin zeroes PickNum_
 * in the rows of the current calendar month. update then adds each MrpNumStockData's pick quantity
 * into that month's row, creating the row when it is missing.
 */
package site.diteng.common.stock.services.book;

import java.util.ArrayList;
import java.util.List;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.book.BatchManager;
import site.diteng.common.accounting.services.book.IResetBook;
import site.diteng.common.admin.utils.JdbcTools;
import site.diteng.common.stock.bo.MrpNumStockData;

/**
 * The quantity to be picked per warehouse (StockNum.PickNum_ of the current month) built again from
 * the documents: cleared first, then the MRP data naming a warehouse is added.
 */
public class MrpNumDetailBook implements IResetBook {

    @Override
    public void begin(BatchManager manage) {
        List<Object> params = new ArrayList<>(List.of(manage.getCorpNo(), Integer.parseInt(new Datetime().getYearMonth())));
        JdbcTools.execute(manage, "update StockNum set PickNum_=0 where CorpNo_=? and YM_=?"
                + StockTaskDetailBook.partFilter(manage, "PartCode_", params), params.toArray());
    }

    @Override
    public void update(IHandle handle, String bookMonth, List<Object> items) {
        // The current month is used, not bookMonth, so the items of every book month add up in the
        // same row.
        int ym = Integer.parseInt(new Datetime().getYearMonth());
        for (Object item : items) {
            // Items with no pick quantity, or with an empty warehouse code, are skipped.
            if (!(item instanceof MrpNumStockData data) || data.getPickNum() == 0 || "".equals(data.getCwCode()))
                continue;
            JdbcTools.execute(handle, "insert into StockNum (CorpNo_,YM_,PartCode_,CWCode_,PickNum_) values (?,?,?,?,?)"
                    + " on duplicate key update PickNum_=PickNum_+values(PickNum_)", handle.getCorpNo(), ym,
                    data.getPartCode(), data.getCwCode(), data.getPickNum());
        }
    }
}
