package com.sytenix.stock.report;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.core.SystemBuffer;
import cn.cerc.mis.other.MemoryBuffer;

import org.springframework.stereotype.Component;

import site.diteng.common.admin.entity.CsmAccessEntity;
import site.diteng.common.admin.other.RemoteToken;
import site.diteng.common.admin.report.IRemotePrinter;
import site.diteng.common.sign.CsmServices;
import site.diteng.common.stock.entity.Tranb3h;

/**
 * Prints the cloud warehouse's outbound apply 出库申请单 of a transfer: the call the transfer's page
 * made for it (kept under exportKey) is run again on the server of the cloud corp of the transfer's
 * source warehouse.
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
        // the cloud corp of the transfer's source warehouse (the page's service is the export's service name)
        String cwCode = EntityOne.open(handle, Tranb3h.class, dataIn.head().getString("origin_no_")).get().getSrcWHCode_();
        // The source warehouse code keys the cloud access entry that names its corp.
        String corpNo = EntityOne.open(handle, CsmAccessEntity.class, cwCode).get().getCsm_corp_no_();
        // The page's stored input head is sent unchanged, so the remote download gets the same
        // parameters the page used. elseThrow raises ServiceExecuteException on failure.
        DataSet dataSet = CsmServices.SvrTranOW.download
                .callRemote(new RemoteToken(handle, corpNo), dataIn.head()).elseThrow();

        DataSet dataOut = new DataSet();
        // The remote head is copied before the rows, so both reach the print.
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
