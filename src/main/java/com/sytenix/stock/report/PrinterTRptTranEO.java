/*
 * Fetches an over-picking request's print data from the local SvrTranEO.getReportData service by
 * document number; the name and class returned identify the report.
 */
package com.sytenix.stock.report;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;

import org.springframework.stereotype.Component;

import site.diteng.common.admin.report.IRemotePrinter;
import site.diteng.common.sign.ManufactureServices;

/**
 * Prints an over-picking request (超领申请单) by TBNo_.
 */
@Component
public class PrinterTRptTranEO implements IRemotePrinter {

    @Override
    public DataSet getPrintData(IHandle handle, DataRow dataRow) {
        // The record's TBNo_ is passed under the key tb_no_, and the service's output is returned
        // unchanged.
        return ManufactureServices.SvrTranEO.getReportData.callLocal(handle,
                DataRow.of("tb_no_", dataRow.getString("TBNo_"))).dataOut();
    }

    @Override
    public String getRptName() {
        return Lang.as("超领申请单");
    }

    @Override
    public String getRptClass() {
        return "TRptTranEO";
    }
}
