package site.diteng.common.ap.services;

import java.util.List;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import site.diteng.common.accounting.services.FinanceTranService;
import site.diteng.common.admin.other.TBType;

/**
 * Expense documents 费用单 (APDeptH, APDeptB; of type TB_, e.g. RA 借支单): the department or
 * customer (DeptCode_), the account (AccCode_), the amount and its subjects.
 */
@Component
public class TAppTranFY extends FinanceTranService {

    public TAppTranFY() {
        // The type passed is TBType.RA. The line fields are OriAmount_ and Remark_, where the AP
        // and AR services use Amount_ and SrcNo_.
        super("APDeptH", "APDeptB", TBType.RA,
                List.of("TBDate_", "DueDate_", "BankName_", "DeptCode_", "Currency_", "ExRate_", "OriAmount_",
                        "Remark_", "ManageNo_", "AccCode_", "SalesCode_"),
                List.of("Subject_", "OriAmount_", "Remark_"));
    }

    /**
     * This saves through saveTran, the same path that save takes in TAppTranAP.
     */
    public DataSet append(IHandle handle, DataSet dataIn) {
        return saveTran(handle, dataIn);
    }

    public DataSet search_FY(IHandle handle, DataRow headIn) {
        return searchTran(handle, headIn);
    }

    public DataSet delete(IHandle handle, DataRow headIn) {
        return deleteTran(handle, headIn);
    }
}
