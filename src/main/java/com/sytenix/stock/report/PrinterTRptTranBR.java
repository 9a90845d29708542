/*
 * Builds print data for one loss-report document from the stock service. Its head values and rows
 * are copied into a new data set for printing. The other methods return fixed report identifiers.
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
public class PrinterTRptTranBR extends UpdateReportPrintTimes implements IRemotePrinter {

    @Override
    public DataSet getPrintData(IHandle handle, DataRow dataRow) throws UserNotFindException {
        DataSet dataOut = new DataSet();
        String tbNo = dataRow.getString("TBNo_");

        // The service result is read with dataOut(), so the call's status is not checked before
        // the head and rows are copied below.
        DataSet dataSet = StockServices.TAppTranBR.getDetailData1.callLocal(handle,
                DataRow.of("TBNo_", tbNo)).dataOut();

        dataOut.head().copyValues(dataSet.head());
        // Copying the head and then appending the rows gives one set that holds both.
        dataOut.appendDataSet(dataSet);
        return dataOut;
    }

    @Override
    public String getRptName() {
        return Lang.as("报损单");
    }

    @Override
    public String getRptClass() {
        return "TRptTranBR";
    }

    @Override
    public String getTable() {
        return "TranC2H";
    }
}
