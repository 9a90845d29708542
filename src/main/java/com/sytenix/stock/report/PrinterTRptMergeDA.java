/*
 * Supplies data for the merged purchase-order print by fetching each document listed in TBNo_ from
 * the trade service's GetDetailData and gathering all their rows into one data set.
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
public class PrinterTRptMergeDA implements IRemotePrinter {

    @Override
    public DataSet getPrintData(IHandle handle, DataRow record) {
        DataSet dataOut = new DataSet();
        // TBNo_ holds numbers separated by semicolons, e.g. "DA1;DA2" makes two calls, and rows
        // are appended in list order.
        String[] tbNos = record.getString("TBNo_").split(";");
        for (String tbNo : tbNos){
            DataSet obj = TradeServices.TAppTranDA.GetDetailData
                    .callLocal(handle, DataRow.of("TBNo_", tbNo))
                    .elseThrow();
            // Each pass copies that document's head over the shared head, so fields found in
            // several heads end with the last document's values.
            dataOut.head().copyValues(obj.head());
            dataOut.appendDataSet(obj);
        }

        return dataOut;
    }

    @Override
    public String getRptClass() {
        return "TRptMergeDA";
    }

    @Override
    public String getRptName() {
        return Lang.as("采购订单合并");
    }
}
