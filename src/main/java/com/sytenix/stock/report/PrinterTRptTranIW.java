package com.sytenix.stock.report;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.core.SystemBuffer;
import cn.cerc.mis.other.MemoryBuffer;

import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.RemoteToken;
import site.diteng.common.admin.report.IRemotePrinter;
import site.diteng.common.sign.CsmServices;

/**
 * Prints the cloud warehouse's inbound apply 入库申请单 of a transfer: the transfer's page keeps its
 * call for the transfer (TBNo_) under exportKey, and the apply of that transfer is read from the
 * cloud warehouse's server (service, its corp).
 */
@Component
public class PrinterTRptTranIW implements IRemotePrinter {

    @Override
    public DataSet getPrintData(IHandle handle, DataRow dataRow) throws ServiceExecuteException {
        DataSet dataIn = new DataSet();
        try (MemoryBuffer buff = new MemoryBuffer(SystemBuffer.User.ExportKey, handle.getUserCode(),
                dataRow.getString("exportKey"))) {
            // The transfer's page stored its search input here. Its head's TBNo_ names the
            // transfer whose apply is fetched.
            dataIn.setJson(buff.getString("data"));
        }
        // The token pairs this handle with the service from the parameters. elseThrow raises
        // ServiceExecuteException when the remote call fails.
        DataSet dataSet = CsmServices.SvrTranIW.searchIwByAb
                .callRemote(new RemoteToken(handle, dataRow.getString("service")),
                        DataRow.of("src_no_", dataIn.head().getString("TBNo_"), "netCorpNo", handle.getCorpNo()))
                .elseThrow();

        DataSet dataOut = new DataSet();
        // The head is copied first, then the rows, so the print sees both.
        dataOut.head().copyValues(dataSet.head());
        dataOut.appendDataSet(dataSet);
        return dataOut;
    }

    @Override
    public String getRptName() {
        return Lang.as("入库申请单");
    }

    @Override
    public String getRptClass() {
        return "TRptTranIW";
    }
}
