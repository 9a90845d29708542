package site.diteng.common.admin.other;

import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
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
        if (raise)
            TAppACLockedSet.checkBusinessColse(handle, tbDate.getYearMonth());
    }
}
