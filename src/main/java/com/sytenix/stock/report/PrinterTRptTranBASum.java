/*
 * Builds summary print data for one material-issue document. The manufacturing service's summary
 * head and rows are copied into a new data set. The other methods return fixed report identifiers.
 */
package com.sytenix.stock.report;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;

import org.springframework.stereotype.Component;

import site.diteng.common.admin.report.IRemotePrinter;
import site.diteng.common.admin.report.UpdateReportPrintTimes;
import site.diteng.common.sign.ManufactureServices;

@Component
public class PrinterTRptTranBASum extends UpdateReportPrintTimes implements IRemotePrinter {

    @Override
    public DataSet getPrintData(IHandle handle, DataRow dataRow) {
        DataSet dataOut = new DataSet();
        String tbNo = dataRow.getString("TBNo_");

        DataSet dataSet;
        // getDetailSumData1 supplies the summed rows, as opposed to the per-line detail that the
        // detail printer fetches for the same document number. The result is taken with dataOut()
        // and its status is not checked.
        dataSet = ManufactureServices.TAppTranBA.getDetailSumData1.callLocal(handle,
                DataRow.of("TBNo_", tbNo)).dataOut();
        dataOut.head().copyValues(dataSet.head());
        // Rows follow the copied head values in the returned set.
        dataOut.appendDataSet(dataSet);

        return dataOut;
    }

    @Override
    public String getRptName() {
        return Lang.as("领料单汇总");
    }

    @Override
    public String getRptClass() {
        return "TRptTranBASum";
    }

    @Override
    public String getTable() {
        return "TranC2H";
    }

}
