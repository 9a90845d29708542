/*
 * Service for receivable documents: it hands head table ARCashH, body table ARCashB, type AR and
 * its field lists to FinanceTranService, and Search and save only forward to that base class's
 * searchTran and saveTran.
 */
package site.diteng.common.ar.services;

import java.util.List;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import site.diteng.common.accounting.services.FinanceTranService;
import site.diteng.common.admin.other.TBType;

/**
 * Receivables 应收单 (ARCashH, ARCashB of type AR): the customer (ObjCode_), the amount and its subjects.
 */
@Component
public class TAppTranAR extends FinanceTranService {

    public TAppTranAR() {
        // Head fields first, body fields second; the head list matches the payables service except
        // that it has no supplier bank account fields.
        super("ARCashH", "ARCashB", TBType.AR,
                List.of("TBDate_", "DueDate_", "ObjCode_", "ObjName_", "BankName_", "OriAmount_", "ManageNo_",
                        "SalesCode_", "Subject_", "Remark_", "Currency_", "ExRate_", "CostCorpNo_"),
                List.of("Subject_", "Amount_", "SrcNo_"));
    }

    public DataSet Search(IHandle handle, DataRow headIn) {
        return searchTran(handle, headIn);
    }

    public DataSet save(IHandle handle, DataSet dataIn) {
        return saveTran(handle, dataIn);
    }
}
