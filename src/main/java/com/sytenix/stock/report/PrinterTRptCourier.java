package com.sytenix.stock.report;

import java.util.List;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.mysql.MysqlQuery;
import site.diteng.common.admin.report.IRemotePrinter;

/**
 * Prints the courier (logistics) waybill of a delivery: the receiving customer (recCode of the
 * parameters) with its contact, phone and address, and the carrier (logistics).
 */
@Component
public class PrinterTRptCourier implements IRemotePrinter {

    @Override
    public DataSet getPrintData(IHandle handle, DataRow record) {
        MysqlQuery query = new MysqlQuery(handle);
        // Only a customer of the caller's corp is read. An unknown recCode gives no rows, and then
        // no row carries the carrier either.
        query.sql().addParams("select Code_ as RecCode_,ShortName_,Name_,Contact_,Mobile_,Tel1_,Address_ from cusinfo"
                + " where CorpNo_=? and Code_=?", List.of(handle.getCorpNo(), record.getString("recCode")));
        query.openReadonly();
        DataSet dataOut = new DataSet().appendDataSet(query);
        // Every returned row gets the carrier from the parameters, which the query does not
        // supply.
        dataOut.first();
        while (dataOut.fetch())
            dataOut.setValue("Logistics_", record.getString("logistics"));
        return dataOut;
    }

    @Override
    public String getRptClass() {
        return "TRptCourier";
    }

    @Override
    public String getRptName() {
        return Lang.as("物流(快递)单");
    }
}
