package site.diteng.common.accounting.services.book;

import java.util.Arrays;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.book.BatchManager;
import cn.cerc.mis.book.BookDataList;
import cn.cerc.mis.book.IBookSource;
import cn.cerc.mis.core.DataValidateException;

/**
 * A book source that reads its documents with one query of the manager's corp: build writes the
 * query (values as parameters), range limits it to the manager's dates and product, and each row
 * read is given to output(row, list).
 */
public abstract class SqlBookSource implements IBookSource {
    private MysqlQuery ds;

    @Override
    public void open(BatchManager manage) {
        ds = new MysqlQuery(manage);
        ds.setMaximum(-1);
        // build must write the select with the corp condition; range only appends "and" clauses.
        build(manage);
        ds.open();
    }

    /** Writes the query of the month's rows, with add and range. */
    protected abstract void build(BatchManager manage);

    /** Gives the data of one row read. */
    protected abstract void output(DataRow row, BookDataList list) throws DataValidateException;

    protected void add(String text, Object... values) {
        // Values become parameters in the order of the ? marks in the text.
        ds.sql().addParams(text, Arrays.asList(values));
    }

    /**
     * The manager's dates on dateField (a past month within its range, the current month from its
     * start on) and its product on partField, when one is set.
     */
    protected void range(BatchManager manage, String dateField, String partField) {
        // The current month is read from dateFrom on with no upper bound, so documents up to now
        // count. A past month is read between the manager's dates.
        if (!manage.getBookMonth().equals(new Datetime().getYearMonth()))
            add("and " + dateField + " between ? and ?", manage.getDateFrom(), manage.getDateTo());
        else
            add("and " + dateField + ">=?", manage.getDateFrom());
        // A null partField skips the product filter, and an empty part code means all products.
        if (partField != null && !"".equals(manage.getPartCode()))
            add("and " + partField + "=?", manage.getPartCode());
    }

    @Override
    public void output(BookDataList list) throws DataValidateException {
        while (ds.fetch())
            output(ds.current(), list);
        // The rows are cleared after output, so a source keeps nothing between months.
        ds.clear();
    }
}
