/*
 * Builds print data for one assembly document. The document number is sent to a local stock print
 * service, and the service's head and rows are copied into a fresh data set. The other methods
 * return fixed report identifiers.
 */
package com.sytenix.stock.report;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;

import org.springframework.stereotype.Component;

import site.diteng.common.admin.report.IRemotePrinter;
import site.diteng.common.admin.report.UpdateReportPrintTimes;
import site.diteng.common.sign.StockServices;

@Component
public class PrinterTRptTranAL extends UpdateReportPrintTimes implements IRemotePrinter {

    @Override
    public DataSet getPrintData(IHandle handle, DataRow dataRow) {
        DataSet dataOut = new DataSet();
        String tbNo = dataRow.getString("TBNo_");
        DataSet dataSet = null;

        // elseThrow is used here and not dataOut, so an unsuccessful call ends in an exception
        // before anything is copied. The null assigned just above is always replaced by this call.
        dataSet = StockServices.TAppTranAL.GetPrintReport1.callLocal(handle,
                DataRow.of("TBNo_", tbNo)).elseThrow();
        
        //表头数据
        dataOut.head().copyValues(dataSet.head());
        // appendDataSet adds the service rows under the head that was copied just before.
        dataOut.appendDataSet(dataSet);

        return dataOut;
    }

    @Override
    public String getRptName() {
        return Lang.as("拆装单");
    }

    @Override
    public String getRptClass() {
        return "TRptTranAL";
    }

    @Override
    public String getTable() {
        return "TranD2H";
    }

}
