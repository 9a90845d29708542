package site.diteng.common.admin.other;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.core.DataValidateException;
import site.diteng.common.accounting.services.TAppACLockedSet;
import site.diteng.common.admin.utils.JdbcTools;

/**
 * Settings of document types.
 */
public class TbUtils {

    /** The bean that approves documents of the type: the type's FlowClass_ in TBOptions, else workflowImpl. */
    public static String getFlowClass(IHandle handle, TBType tb) {
        String value = JdbcTools.queryString(handle, "select FlowClass_ from TBOptions where CorpNo_=? and TB_=?",
                handle.getCorpNo(), tb.name());
        return value == null || value.isEmpty() ? "workflowImpl" : value;
    }

    /** With raise on, refuses a document date in a closed month (TAppACLockedSet). */
    public static void ValidityDate(IHandle handle, FastDate tbDate, boolean raise) throws DataValidateException {
        // With raise off, no check is made.
        if (raise)
            TAppACLockedSet.checkBusinessColse(handle, tbDate.getYearMonth());
    }

    /**
     * Locks (head Status_ true) or unlocks (Lock_) the documents of dataIn's lines (TBNo_) in the
     * head table, of the corp the head's CorpNo_ names.
     */
    public static DataSet updateLock(IHandle handle, String table, DataSet dataIn) {
        // The corp comes from the head, not from the handle, so the caller decides which corp's
        // documents change.
        String corpNo = dataIn.head().getString("CorpNo_");
        if (Utils.isEmpty(corpNo))
            return new DataSet().setError().setMessage(Lang.as("公司别不允许为空！"));
        // One update per line. With no lines nothing changes and OK is still returned.
        for (DataRow line : dataIn.records())
            JdbcTools.execute(handle, String.format("update %s set Lock_=? where CorpNo_=? and TBNo_=?", table),
                    dataIn.head().getBoolean("Status_"), corpNo, line.getString("TBNo_"));
        return new DataSet().setOk();
    }
}
