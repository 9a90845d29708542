package site.diteng.common.stock.services.book;

import cn.cerc.db.core.DataRow;
import cn.cerc.mis.book.BatchManager;
import cn.cerc.mis.book.BookDataList;
import site.diteng.common.accounting.services.book.SqlBookSource;

/**
 * Book source of the cloud warehouses' tasks of one kind: the open lines (status_ 1) of one of the
 * cloud apply tables, picked by a condition, give quantities to come in or go out (CsmTaskData).
 */
public abstract class CsmApplySource extends SqlBookSource {
    private final String table;
    private final String cwColumn;
    private final String condition;
    private final boolean in;

    /** The lines of the table that meet the condition (SQL); cwColumn names their warehouse ('' when none). */
    protected CsmApplySource(String table, String cwColumn, String condition, boolean in) {
        this.table = table;
        this.cwColumn = cwColumn;
        this.condition = condition;
        this.in = in;
    }

    @Override
    protected void build(BatchManager manage) {
        // cwColumn and condition are put into the SQL as text, not as parameters.
        add("select tb_date_,part_code_," + cwColumn + " as cw_code_,num_ from " + table);
        add("where corp_no_=? and status_=1 and " + condition, manage.getCorpNo());
        // Limits the lines to the manager's dates and product.
        range(manage, "tb_date_", "part_code_");
    }

    @Override
    protected void output(DataRow row, BookDataList list) {
        // The whole quantity goes to one side: an in source gives (num, 0), an out source (0,
        // num).
        double num = row.getDouble("num_");
        list.add(new CsmTaskData(row.getDatetime("tb_date_"), row.getString("part_code_"), row.getString("cw_code_"),
                in ? num : 0, in ? 0 : num));
    }
}
