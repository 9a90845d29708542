/*
 * Fetches print data for one other-outbound document from a stock report service and hands back
 * that set unchanged. The other methods return fixed report identifiers.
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
import site.diteng.common.sign.StockServices;

@Component
public class PrinterTRptTranBO extends UpdateReportPrintTimes implements IRemotePrinter {

    @Override
    public DataSet getPrintData(IHandle handle, DataRow dataRow) throws UserNotFindException {
        String tbNo = dataRow.getString("TBNo_");
        // The new set is immediately replaced by the service result. elseThrow makes a failed call
        // raise an exception, so the printer never receives a partial set.
        DataSet dataOut = new DataSet();
        
        dataOut = StockServices.SvrTranBO.getReportData.callLocal(handle,
                DataRow.of("TBNo_", tbNo)).elseThrow();
        return dataOut;
    }

    @Override
    public String getRptName() {
        return Lang.as("其他出库单");
    }

    @Override
    public String getRptClass() {
        return "TRptTranBO";
    }

    @Override
    public String getTable() {
        return "TranC2H";
    }
}
