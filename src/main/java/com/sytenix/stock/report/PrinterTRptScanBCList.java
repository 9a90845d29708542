/*
 * Builds packing list data for stock-up boxes: each box pair from TBNo_ adds one OR-ed condition
 * to a single query joining box heads (ScanBCH) to their scanned lines (ScanBCB).
 */
package com.sytenix.stock.report;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.mysql.MysqlQuery;
import site.diteng.common.admin.report.IRemotePrinter;

/**
 * Prints the packing lists of stock-up boxes: TBNo_ names the boxes as "boxNo`sbNo", several
 * joined by commas; one row per line scanned into them, with the box's weight and packer.
 */
@Component
public class PrinterTRptScanBCList implements IRemotePrinter {

    @Override
    public DataSet getPrintData(IHandle handle, DataRow record) {
        List<String> marks = new ArrayList<>();
        List<Object> params = new ArrayList<>(List.of(handle.getCorpNo()));
        for (String item : record.getString("TBNo_").split(",")) {
            String[] box = item.split("`");
            // Items without a backtick are skipped; parts after the second are ignored, so
            // "B01`SB7`x" still reads box B01 of SB7.
            if (box.length < 2)
                continue;
            marks.add("(h.BoxNo_=? and h.SBNo_=?)");
            params.add(box[0]);
            params.add(box[1]);
        }
        DataSet dataOut = new DataSet();
        // With no valid pair the empty data set is returned and no query runs, which would
        // otherwise hold an empty condition.
        if (marks.isEmpty())
            return dataOut;
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select h.SBNo_,h.BoxNo_,h.Wight_,h.WightUser_,h.ScanUser_,h.ScanDate_,b.It_,b.PartCode_,b.Brand_,b.Desc_,"
                + "b.Spec_,b.Unit_,b.Num_ from ScanBCH h inner join ScanBCB b on b.CorpNo_=h.CorpNo_ and b.SBNo_=h.SBNo_"
                + " and b.BoxNo_=h.BoxNo_ where h.CorpNo_=? and (%s) order by h.SBNo_,h.BoxNo_,b.It_", String.join(" or ", marks));
        // Parameters follow the placeholders: the corp first, then each pair's box and sbNo, so
        // two boxes give five.
        query.sql().params().addAll(params);
        query.openReadonly();
        return dataOut.appendDataSet(query);
    }

    @Override
    public String getRptClass() {
        return "TRptScanBCList";
    }

    @Override
    public String getRptName() {
        return Lang.as("装箱明细");
    }
}
