/*
 * Builds print data for one stock transfer document. The document number in the request row goes
 * to a local stock service, and that service's head values and rows are copied into a new data set
 * for the remote printer. The other methods return fixed report name, class and table identifiers.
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
public class PrinterTRptTranAH extends UpdateReportPrintTimes implements IRemotePrinter {

    @Override
    public DataSet getPrintData(IHandle handle, DataRow dataRow) throws UserNotFindException {
        DataSet dataOut = new DataSet();
        String tbNo = dataRow.getString("TBNo_");

        // The result is read with dataOut() and not through elseThrow(), so the call's status is
        // not checked before its head and rows are copied.
        DataSet dataSet = StockServices.TAppTranAH.GetReportData1.callLocal(handle,
                DataRow.of("TBNo_", tbNo)).dataOut();

        //表头数据
        dataOut.head().copyValues(dataSet.head());
        // The head is copied first and the rows are appended after it, so the returned set carries
        // both the header fields and the body lines the report prints.
        dataOut.appendDataSet(dataSet);
        
        return dataOut;
    }

    @Override
    public String getRptName() {
        return Lang.as("库别调拨单");
    }

    @Override
    public String getRptClass() {
        return "TRptTranAH";
    }

    @Override
    public String getTable() {
        return "TranC2H";
    }
}
