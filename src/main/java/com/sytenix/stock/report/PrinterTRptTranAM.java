/*
 * Returns the print data for one returned-material document straight from a manufacturing service.
 * Unlike the transfer printers, it builds no new set and copies nothing.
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
public class PrinterTRptTranAM extends UpdateReportPrintTimes implements IRemotePrinter {

    @Override
    public DataSet getPrintData(IHandle handle, DataRow dataRow) {
        // The key TBNo_ is read from the request and sent to the service unchanged. The service's
        // data set, with its head and rows, is returned as is, whatever status the call ended
        // with.
        String tbNo = dataRow.getString("TBNo_");

        //表身数据
        return ManufactureServices.SvrTranAM.getReportData.callLocal(handle,
                DataRow.of("TBNo_", tbNo)).dataOut();
    }

    @Override
    public String getRptName() {
        return Lang.as("生产领料退回单");
    }

    @Override
    public String getRptClass() {
        return "TRptTranAM";
    }

    @Override
    public String getTable() {
        return "TranC2H";
    }

}
