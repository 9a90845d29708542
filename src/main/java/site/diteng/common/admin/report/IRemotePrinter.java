package site.diteng.common.admin.report;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import site.diteng.common.admin.other.exception.UserNotFindException;

/**
 * A report that the print server prints: a Spring bean found by its report class (getRptClass),
 * which gives the data of one print.
 */
public interface IRemotePrinter {

    /** The head and rows to print; record holds TBNo_ (the document) and the print's parameters. */
    DataSet getPrintData(IHandle handle, DataRow record) throws UserNotFindException;

    /** The report class the documents ask for ("TRptTranAE"). */
    String getRptClass();

    /** The report's name, as the user sees it. */
    String getRptName();
}
