package site.diteng.common.stock.services.book;

import java.util.ArrayList;
import java.util.List;

import cn.cerc.db.core.IHandle;
import cn.cerc.mis.book.BatchManager;
import site.diteng.common.accounting.services.book.IResetBook;
import site.diteng.common.admin.utils.JdbcTools;
import site.diteng.common.stock.bo.MrpNumStockData;
import site.diteng.common.stock.bo.StockTotalBook;

/**
 * The products' MRP quantities (PartStock: on order, on purchase, in making, planned, to be picked)
 * built again from the documents: cleared first, then the MRP data of every month is added
 * (StockTotalBook).
 */
public class MrpNumStockBook implements IResetBook {

    @Override
    public void begin(BatchManager manage) {
        List<Object> params = new ArrayList<>(List.of(manage.getCorpNo()));
        // Clears the five MRP columns once before any month is added; stock columns are kept.
        JdbcTools.execute(manage, "update PartStock set OrdNum_=0,PurNum_=0,MakeNum_=0,PlanNum_=0,PickNum_=0"
                + " where CorpNo_=?" + StockTaskDetailBook.partFilter(manage, "Code_", params), params.toArray());
    }

    @Override
    public void update(IHandle handle, String bookMonth, List<Object> items) {
        // Only MrpNumStockData is passed on; StockTotalBook does the adding.
        new StockTotalBook().update(handle, bookMonth,
                items.stream().filter(item -> item instanceof MrpNumStockData).toList());
    }
}
