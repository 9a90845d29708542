/*
 * Supplies data for the sorting-slip remote print: getPrintData calls the trade service's
 * getPrintCWData locally and copies its head and rows into a new data set, while getTable gives
 * the table name to the UpdateReportPrintTimes base class.
 */
package com.sytenix.stock.report;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;

import org.springframework.stereotype.Component;

import site.diteng.common.admin.report.IRemotePrinter;
import site.diteng.common.admin.report.UpdateReportPrintTimes;
import site.diteng.common.sign.TradeServices;

@Component
public class PrinterTRptCWSorting extends UpdateReportPrintTimes implements IRemotePrinter {

    @Override
    public String getTable() {
        return "printcwsorting";
    }

    @Override
    public DataSet getPrintData(IHandle handle, DataRow record) {
        DataSet dataSet = new DataSet();
        // TBNo_ carries the document number and print account joined by a backtick, e.g.
        // "BC001`A1" sends TBNo_ BC001 and PrintCWAccount_ A1; a value with no backtick makes
        // arr[1] throw ArrayIndexOutOfBoundsException.
        String[] arr = record.getString("TBNo_").split("`");
        DataSet dataOut = null;
        dataOut = TradeServices.TAppTranBC.getPrintCWData.callLocal(handle, DataRow.of(
                "TBNo_", arr[0], "PrintCWAccount_", arr[1])).elseThrow();
        dataSet.head().copyValues(dataOut.head());
        dataSet.appendDataSet(dataOut);
        return dataSet;
    }

    @Override
    public String getRptClass() {
        return "TRptCWSorting";
    }

    @Override
    public String getRptName() {
        return Lang.as("分拣小票");
    }
}
