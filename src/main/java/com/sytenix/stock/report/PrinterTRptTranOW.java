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
 * Prints the cloud warehouse's outbound apply 出库申请单 of a transfer: the call the transfer's page
 * made for it (kept under exportKey) is run again on the cloud warehouse's server (service, its corp).
 */
@Component
public class PrinterTRptTranOW implements IRemotePrinter {

    @Override
    public DataSet getPrintData(IHandle handle, DataRow dataRow) throws ServiceExecuteException {
        DataSet dataIn = new DataSet();
        try (MemoryBuffer buff = new MemoryBuffer(SystemBuffer.User.ExportKey, handle.getUserCode(),
                dataRow.getString("exportKey"))) {
            dataIn.setJson(buff.getString("data"));
        }
        DataSet dataSet = CsmServices.SvrTranOW.download
                .callRemote(new RemoteToken(handle, dataRow.getString("service")), dataIn.head()).elseThrow();

        DataSet dataOut = new DataSet();
        dataOut.head().copyValues(dataSet.head());
        dataOut.appendDataSet(dataSet);
        return dataOut;
    }

    @Override
    public String getRptName() {
        return Lang.as("出库申请单");
    }

    @Override
    public String getRptClass() {
        return "TRptTranOW";
    }
}
