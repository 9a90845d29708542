/*
 * Supplies data for the batch summary remote print by calling the trade service's GetReportData3
 * locally for one document number and returning a new data set with a copy of its head and rows.
 */
package com.sytenix.stock.report;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;

import org.springframework.stereotype.Component;

import site.diteng.common.admin.report.IRemotePrinter;
import site.diteng.common.sign.TradeServices;

@Component
public class PrinterTRptLotSummary implements IRemotePrinter {

	@Override
	public DataSet getPrintData(IHandle handle, DataRow record) {
		DataSet dataSet = new DataSet();
		String tbNo = record.getString("TBNo_");
		// The extra PrinterSummary field is what tells this call apart from the batch detail print
		// of the same service.
		DataSet obj = TradeServices.TAppTranBC.GetReportData3
				.callLocal(handle, DataRow.of("TBNo_", tbNo, "PrinterSummary", "PrinterSummary")).elseThrow();
		dataSet.head().copyValues(obj.head());
		dataSet.appendDataSet(obj);
		return dataSet;
	}

	@Override
	public String getRptClass() {
		return "TRptLotSummary";
	}

	@Override
	public String getRptName() {
		return Lang.as("批号汇总");
	}
}
