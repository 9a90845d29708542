/*
 * Builds print data for one goods-handling quotation. The service's head values and rows are
 * copied into a new data set. The other methods return the fixed report name and class, and a
 * quotation head table instead of the stock table the other printers use.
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
public class PrinterTRptTranHP extends UpdateReportPrintTimes implements IRemotePrinter {

    @Override
    public DataSet getPrintData(IHandle handle, DataRow dataRow) throws UserNotFindException {
        DataSet dataOut = new DataSet();
        String tbNo = dataRow.getString("TBNo_");

        // elseThrow raises an exception when the quotation report call fails, so no empty header
        // is copied onto the output.
        DataSet dataSet = CsmServices.SvrTranHP.getReportData.callLocal(handle,
                DataRow.of("TBNo_", tbNo)).elseThrow();

        //表头数据
        dataOut.head().copyValues(dataSet.head());
        // Rows are appended after the head has been copied, giving one set that carries both the
        // header and the body.
        dataOut.appendDataSet(dataSet);

        return dataOut;
    }

    @Override
    public String getRptName() {
        return Lang.as("货物处理报价单");
    }

    @Override
    public String getRptClass() {
        return "TRptTranHP";
    }

    @Override
    public String getTable() {
        return "goodhandleprice_h";
    }
}
