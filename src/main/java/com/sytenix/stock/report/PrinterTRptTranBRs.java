/*
 * Fetches loss-report print data from a different service group than the stock loss-report
 * printer, and returns that service's set unchanged. The class identifier differs from the stock
 * printer's, while the report name is the same.
 */
package com.sytenix.stock.report;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;

import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.exception.UserNotFindException;
import site.diteng.common.admin.report.IRemotePrinter;
import site.diteng.common.admin.report.UpdateReportPrintTimes;
import site.diteng.common.sign.CsmServices;

@Component
public class PrinterTRptTranBRs extends UpdateReportPrintTimes implements IRemotePrinter {

    @Override
    public DataSet getPrintData(IHandle handle, DataRow dataRow) throws UserNotFindException {
        String tbNo = dataRow.getString("TBNo_");
        DataSet dataOut = null;
        
        // The document number read from TBNo_ is sent under the key tbNo, not TBNo_. elseThrow
        // raises an exception when the call fails.
        dataOut = CsmServices.SvrTranBR.GetReportData.callLocal(handle,
                DataRow.of("tbNo", tbNo)).elseThrow();
        return dataOut;
    }

    @Override
    public String getRptName() {
        return Lang.as("报损单");
    }

    @Override
    public String getRptClass() {
        return "TRptTranBRs";
    }

    @Override
    public String getTable() {
        return "TranC2H";
    }

}
