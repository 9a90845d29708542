package site.diteng.common.admin.other.excel;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.core.IPage;
import cn.cerc.ui.page.ResultMessage;
import site.diteng.common.admin.entity.ImportFileEntity;

/**
 * A screen that imports the rows of an uploaded Excel file one at a time: its importExcel page
 * (an ImportExcelPage) shows the columns and takes the file; each row goes to importExecute.
 */
public interface IimportExcel {

    /** The import page. */
    IPage importExcel() throws Exception;

    /** Runs once before the first row. */
    void importBefore(IHandle handle) throws Exception;

    /** Imports one row (its fields are the columns' codes). */
    ImportResult importExecute(IHandle handle, DataRow current);

    /** Runs once after the last row, with the rows read, the file and the message shown. */
    void importAfter(IHandle handle, DataSet dataSet, ImportFileEntity file, ResultMessage rm) throws Exception;
}
