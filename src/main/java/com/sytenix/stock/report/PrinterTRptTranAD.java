/*
 * Supplies data for the completion inbound slip print: getPrintData fetches one document's report
 * data from the stock service's GetReportData1 and copies head and rows into a new data set, while
 * getTable gives TranC2H to the UpdateReportPrintTimes base class.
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
public class PrinterTRptTranAD extends UpdateReportPrintTimes implements IRemotePrinter {

	@Override
	public String getTable() {
		return "TranC2H";
	}

	@Override
	public DataSet getPrintData(IHandle handle, DataRow record) {
		DataSet dataSet = new DataSet();
		// Only the document number is forwarded to the service.
		String tbNo = record.getString("TBNo_");
		DataSet dataOut = StockServices.TAppTranAD.GetReportData1
				.callLocal(handle, DataRow.of("TBNo_", tbNo)).elseThrow();		
		dataSet.head().copyValues(dataOut.head());
		dataSet.appendDataSet(dataOut);
		return dataSet;
	}

	@Override
	public String getRptClass() {
		return "TRptTranAD";
	}

	@Override
	public String getRptName() {
		return Lang.as("完工入库单");
	}


}
