/*
 * Supplies data for the merged material-requisition print: getPrintData calls the manufacture
 * service's getMergePrintData locally for one document number and copies the returned head and
 * rows into a new data set.
 */
package com.sytenix.stock.report;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;

import org.springframework.stereotype.Component;

import site.diteng.common.admin.report.IRemotePrinter;
import site.diteng.common.sign.ManufactureServices;

@Component
public class PrinterTRptMergeBA implements IRemotePrinter {

    @Override
    public DataSet getPrintData(IHandle handle, DataRow record) {
        DataSet dataSet = new DataSet();
        // Only the single TBNo_ value is passed on; the merged rows come back from the service.
        String tbNo = record.getString("TBNo_");
        DataSet dataOut = null;
        dataOut = ManufactureServices.TAppTranBA.getMergePrintData
                .callLocal(handle, DataRow.of(
                        "TBNo_", tbNo))
                .elseThrow();
        dataSet.head().copyValues(dataOut.head());
        dataSet.appendDataSet(dataOut);
        return dataSet;
    }

    @Override
    public String getRptClass() {
        return "TRptMergeBA";
    }

    @Override
    public String getRptName() {
        return Lang.as("领料单合并");
    }
}
