/*
 * Returns the print data for one miscellaneous material-issue document exactly as the stock detail
 * service produces it. Fixed report identifiers come from the other methods.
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
public class PrinterTRptTranBI extends UpdateReportPrintTimes implements IRemotePrinter {

    @Override
    public DataSet getPrintData(IHandle handle, DataRow dataRow) {
        String tbNo = dataRow.getString("TBNo_");
        DataSet dataOut;

        // Nothing is copied or reshaped. The service's data set is returned directly, and because
        // dataOut() is used, a failed call still returns whatever set it holds.
        dataOut = StockServices.SvrTranBI.getDetailData1.callLocal(handle,
                DataRow.of("TBNo_", tbNo)).dataOut();
        return dataOut;
    }

    @Override
    public String getRptName() {
        return Lang.as("杂项领料单");
    }

    @Override
    public String getRptClass() {
        return "TRptTranBI";
    }

    @Override
    public String getTable() {
        return "TranC2H";
    }
}
