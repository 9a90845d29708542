package site.diteng.common.ap.utils;

import java.util.Optional;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.mis.core.DataValidateException;
import site.diteng.common.accounting.entity.CreateBillEnum;
import site.diteng.common.admin.utils.JdbcTools;

/**
 * Checks on the payable bills (table t_ap_bill) made from documents.
 */
public class ApBook {

    /**
     * Refuses when the payable bill of the document (srcNo) is confirmed already, so the document may
     * not be cancelled; returns how its bill was made, null when it has none.
     */
    public static CreateBillEnum verifyCP(IHandle handle, String billNo, String srcNo, boolean isPay,
            String supCode) throws DataValidateException {
        Optional<Object> status = JdbcTools.queryValue(handle,
                "select Status_ from t_ap_bill where CorpNo_=? and SrcNo_=?", handle.getCorpNo(), srcNo);
        if (status.isEmpty())
            return null;
        DataValidateException.stopRun(String.format(Lang.as("单据 %s 的应付账款单已确认，不允许撤销！"), srcNo),
                ((Number) status.get()).intValue() == 1);
        int createType = (int) JdbcTools.queryDouble(handle,
                "select CreateType_ from t_ap_bill where CorpNo_=? and SrcNo_=?", handle.getCorpNo(), srcNo);
        return CreateBillEnum.values()[createType];
    }
}
