package site.diteng.common.admin.report;

import cn.cerc.db.core.IHandle;
import site.diteng.common.admin.utils.JdbcTools;

/**
 * Base of the printers that count the prints of a document: the header table (getTable) holds the
 * count in PrintTimes_.
 */
public abstract class UpdateReportPrintTimes {

    /** The document's header table, keyed by CorpNo_ and TBNo_. */
    public abstract String getTable();

    /** Adds one print to the document's header row; returns the number of rows counted (0 or 1). */
    public int updatePrintTimes(IHandle handle, String tbNo) {
        String table = getTable();
        // The name goes into the SQL text rather than a parameter, so only letters, digits and
        // underscore pass. For example, "TranA" passes, but "db.TranA" or "TranA;x" is refused.
        if (!table.matches("\\w+"))
            throw new IllegalArgumentException("not a table name: " + table);
        // The count is raised in SQL itself, so prints at the same time each count once.
        return JdbcTools.execute(handle,
                "update " + table + " set PrintTimes_=PrintTimes_+1 where CorpNo_=? and TBNo_=?",
                handle.getCorpNo(), tbNo);
    }
}
