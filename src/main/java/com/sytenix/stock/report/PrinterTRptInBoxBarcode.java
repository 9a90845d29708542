package com.sytenix.stock.report;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.SystemBuffer;
import cn.cerc.mis.other.MemoryBuffer;
import site.diteng.common.admin.report.IRemotePrinter;
import site.diteng.common.admin.services.cache.BufferType;

/**
 * Prints the inner box barcodes (IDCode_) of a stock-up order's products: the rows of the search
 * the print page ran (service and exportKey of the parameters), the products ticked (code, part
 * codes joined by commas; all when none) with the label count the user set (codeAndNum of the print
 * buffer, "partCode`num" joined by commas; else one a unit).
 */
@Component
public class PrinterTRptInBoxBarcode implements IRemotePrinter {

    @Override
    public DataSet getPrintData(IHandle handle, DataRow record) {
        DataSet dataIn = new DataSet();
        try (MemoryBuffer buff = new MemoryBuffer(SystemBuffer.User.ExportKey, handle.getUserCode(),
                record.getString("exportKey"))) {
            // This is the search's own input, kept under exportKey, so running the service again
            // yields the rows the user saw.
            dataIn.setJson(buff.getString("data"));
        }
        DataSet rows = new ServiceSign(record.getString("service")).callLocal(handle, dataIn).dataOut();
        // Part codes are matched exactly and are not trimmed. An empty code prints every row.
        List<String> codes = Utils.isEmpty(record.getString("code")) ? List.of() : List.of(record.getString("code").split(","));
        Map<String, Double> nums = new HashMap<>();
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, handle.getUserCode(), "FrmSendPrint")) {
            // Items without exactly one backtick are skipped, and an unparsable count becomes 0
            // labels. An empty codeAndNum gives no counts.
            for (String item : buff.getString("codeAndNum").split(",")) {
                String[] pair = item.split("`");
                if (pair.length == 2)
                    nums.put(pair[0], Utils.strToDoubleDef(pair[1], 0));
            }
        }
        DataSet dataOut = new DataSet();
        for (DataRow row : rows) {
            String partCode = row.getString("PartCode_");
            if (!codes.isEmpty() && !codes.contains(partCode))
                continue;
            dataOut.append();
            dataOut.setValue("PartCode_", partCode);
            dataOut.setValue("Barcode_", row.getString(barcodeField()));
            dataOut.setValue("Desc_", row.getString("Desc_"));
            dataOut.setValue("Spec_", row.getString("Spec_"));
            // A count the user set overrides the computed one. Example: Num_ 2.3 with no count set
            // gives 3 labels.
            dataOut.setValue("Num_", nums.getOrDefault(partCode, labels(row)));
        }
        return dataOut;
    }

    /**
     * The row field printed as the barcode; the outer box printer overrides it with BoxCode_.
     */
    protected String barcodeField() {
        return "IDCode_";
    }

    /** One label a unit, a part of a unit rounded up. */
    protected double labels(DataRow row) {
        return Math.ceil(row.getDouble("Num_"));
    }

    @Override
    public String getRptClass() {
        return "TRptInBoxBarcode";
    }

    @Override
    public String getRptName() {
        return Lang.as("内盒条码");
    }
}
