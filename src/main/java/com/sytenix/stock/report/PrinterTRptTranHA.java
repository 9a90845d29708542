/*
 * Produces stock-count print data from filter parameters saved earlier in the user's export
 * buffer. The saved JSON is parsed, and its head is passed to a local stock download service. Each
 * returned row is then given the fields the layout reads: a sequence number, part code, a combined
 * description and stock. Head fields for company name, today's date, remark and printing user are
 * filled in afterwards. This printer does not extend UpdateReportPrintTimes and declares no table.
 */
package com.sytenix.stock.report;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SpringBean;
import cn.cerc.mis.core.SystemBuffer;
import cn.cerc.mis.other.MemoryBuffer;

import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.ReportOptions;
import site.diteng.common.admin.report.IRemotePrinter;
import site.diteng.common.admin.services.cache.UserList;
import site.diteng.common.sign.StockServices;

@Component
public class PrinterTRptTranHA implements IRemotePrinter {

    @Override
    public DataSet getPrintData(IHandle handle, DataRow headIn) {
        String key = headIn.getString("exportKey");
        String str;
        // The buffer is addressed by the export-key type, the current user's code and the
        // request's exportKey, so only data saved by this user under that key is found.
        // try-with-resources closes the buffer once the string has been read.
        try (MemoryBuffer buff = new MemoryBuffer(SystemBuffer.User.ExportKey, handle.getUserCode(), key)) {
            str = buff.getString("data");
        }
        DataSet dsIn = new DataSet();
        dsIn.setJson(str);

        // Only the head of the saved set is sent as the service's filter. elseThrow turns a failed
        // download into an exception.
        DataSet dataOut = StockServices.TAppTranHA.Download.callLocal(handle, dsIn.head()).elseThrow();
        while (dataOut.fetch()) {
            // It_ numbers the rows by recNo as the loop fetches them in order.
            dataOut.setValue("It_", dataOut.recNo());
            dataOut.setValue("PartCode_", dataOut.getString("Code_"));
            // DescSpec joins Desc_ and Spec_ with a comma. For example, Desc_ "Bolt" and Spec_
            // "M6" give "Bolt,M6".
            dataOut.setValue("DescSpec", dataOut.getString("Desc_") + "," + dataOut.getString("Spec_"));
            dataOut.setValue("Stock_", dataOut.getDouble("CurWHStock_"));
        }

        ReportOptions app = new ReportOptions(handle);
        dataOut.head().setValue("OurCorpName", app.getCorpName());
        dataOut.head().setValue("TBDate_", new FastDate());
        dataOut.head().setValue("ManageNo_", "");
        // Remark_ holds the CWCode_ filter value from the saved parameters, not a remark from the
        // data. ManageNo_ above is set to an empty string.
        dataOut.head().setValue("Remark_", dsIn.head().getString("CWCode_"));

        UserList userList = SpringBean.get(UserList.class);
        dataOut.head().setValue("PrintUser_", userList.getName(handle.getUserCode()));
        
        return dataOut.setState(1).disableStorage();
    }

    @Override
    public String getRptName() {
        return Lang.as("库存盘点表");
    }

    @Override
    public String getRptClass() {
        return "TRptTranHA";
    }
}
