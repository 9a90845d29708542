/*
 * Service for payable documents: it hands head table APCashH, body table APCashB, type AP and its
 * head and body field lists to FinanceTranService, and Search and save only forward to that base
 * class's searchTran and saveTran.
 */
package site.diteng.common.ap.services;

import java.util.List;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import site.diteng.common.accounting.services.FinanceTranService;
import site.diteng.common.admin.other.TBType;

/**
 * Payables 应付单 (APCashH, APCashB of type AP): the supplier (ObjCode_), the amount and its subjects.
 */
@Component
public class TAppTranAP extends FinanceTranService {

    public TAppTranAP() {
        // The first list holds the head fields and the second the body fields given to the base
        // service; the head list differs from the receivables one only by the supplier account
        // fields SupAccountNo_ and SupAccountBank_.
        super("APCashH", "APCashB", TBType.AP,
                List.of("TBDate_", "DueDate_", "ObjCode_", "ObjName_", "BankName_", "OriAmount_", "ManageNo_",
                        "SalesCode_", "Subject_", "Remark_", "Currency_", "ExRate_", "CostCorpNo_", "SupAccountNo_",
                        "SupAccountBank_"),
                List.of("Subject_", "Amount_", "SrcNo_"));
    }

    public DataSet Search(IHandle handle, DataRow headIn) {
        return searchTran(handle, headIn);
    }

    public DataSet save(IHandle handle, DataSet dataIn) {
        return saveTran(handle, dataIn);
    }
}
