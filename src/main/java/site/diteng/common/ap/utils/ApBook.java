package site.diteng.common.ap.utils;

import java.util.List;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.DataValidateException;
import site.diteng.common.accounting.entity.CreateBillEnum;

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
        MysqlQuery bill = new MysqlQuery(handle);
        bill.sql().addParams("select Status_,CreateType_ from t_ap_bill where CorpNo_=? and SrcNo_=?",
                List.of(handle.getCorpNo(), srcNo));
        bill.openReadonly();
        // A document with no bill has nothing to check, and the caller gets null.
        if (bill.eof())
            return null;
        // Status_ 1 means confirmed. stopRun throws DataValidateException when its condition is
        // true.
        DataValidateException.stopRun(String.format(Lang.as("单据 %s 的应付账款单已确认，不允许撤销！"), srcNo),
                bill.getInt("Status_") == 1);
        // CreateType_ holds a CreateBillEnum ordinal. A stored value outside the enum's range
        // throws ArrayIndexOutOfBoundsException.
        return CreateBillEnum.values()[bill.getInt("CreateType_")];
    }
}
