/*
 * Supplies data for the stocktaking sheet print: getPrintData fetches one document's report data
 * from the stock service's GetReportData1, reorders the rows for one corporation and report code,
 * and returns a copy of head and rows. getTable gives TranC2H to the UpdateReportPrintTimes base
 * class.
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
public class PrinterTRptTranAE extends UpdateReportPrintTimes implements IRemotePrinter {

    @Override
    public String getTable() {
        return "TranC2H";
    }

    @Override
    public DataSet getPrintData(IHandle handle, DataRow record) throws UserNotFindException {
        DataSet dataSet = new DataSet();
        String tbNo = record.getString("TBNo_");
        DataSet dataOut = null;
        dataOut = StockServices.TAppTranAE.GetReportData1
                .callLocal(handle, DataRow.of("TBNo_", tbNo)).elseThrow();
        // Sorting applies only when the corporation is 214021 and the report code is 214021-3_R;
        // every other case keeps the service's row order.
        if("214021".equals(handle.getCorpNo())) {
            boolean isSpecialRptCode = "214021-3_R".equals(record.getString("RptCode_"));
            if(isSpecialRptCode) {
                // Rows are sorted by CusName_ then LotNo_ before being copied, so the copy keeps
                // that order.
                dataOut.setSort("CusName_","LotNo_");
            }
        }
        dataSet.head().copyValues(dataOut.head());
        dataSet.appendDataSet(dataOut);
        return dataSet;
    }

    @Override
    public String getRptClass() {
        return "TRptTranAE";
    }

    @Override
    public String getRptName() {
        return Lang.as("盘点单");
    }
}
