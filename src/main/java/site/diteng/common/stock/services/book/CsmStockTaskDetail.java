package site.diteng.common.stock.services.book;

import java.util.ArrayList;
import java.util.List;

import cn.cerc.db.core.IHandle;
import cn.cerc.mis.book.BatchManager;
import site.diteng.common.accounting.services.book.IResetBook;
import site.diteng.common.admin.utils.JdbcTools;

/**
 * The cloud warehouses' tasks still to be done per product and warehouse (t_csm_task_detail: the
 * quantities to come in and to go out) built again from their sources: cleared first, then every
 * month's CsmTaskData is added.
 */
public class CsmStockTaskDetail implements IResetBook {

    @Override
    public void begin(BatchManager manage) {
        // Clears the corp's rows, or only those of the manager's one product, once before any
        // month is added.
        List<Object> params = new ArrayList<>(List.of(manage.getCorpNo()));
        JdbcTools.execute(manage, "delete from t_csm_task_detail where corp_no_=?"
                + StockTaskDetailBook.partFilter(manage, "part_code_", params), params.toArray());
    }

    @Override
    public void update(IHandle handle, String bookMonth, List<Object> items) {
        for (Object item : items) {
            // Items of other kinds are skipped.
            if (!(item instanceof CsmTaskData data))
                continue;
            // A duplicate key adds to the row, so tasks of the same product and warehouse sum up
            // over all months; bookMonth and the task's date are not used.
            JdbcTools.execute(handle, "insert into t_csm_task_detail (corp_no_,part_code_,cw_code_,in_num_,out_num_)"
                    + " values (?,?,?,?,?) on duplicate key update in_num_=in_num_+values(in_num_),"
                    + "out_num_=out_num_+values(out_num_)", handle.getCorpNo(), data.getPartCode(), data.getCwCode(),
                    data.getInNum(), data.getOutNum());
        }
    }
}
