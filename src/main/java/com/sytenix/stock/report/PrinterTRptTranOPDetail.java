package com.sytenix.stock.report;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.other.MemoryBuffer;
import site.diteng.common.admin.report.IRemotePrinter;
import site.diteng.common.admin.services.cache.BufferType;

/**
 * Prints the box labels of lot boxes (t_proday_detail): the boxes the user ticked (UIDS of the
 * print buffer, "uid`grade" joined by commas; those of lots ticked on the lot search belong to
 * several documents), all the boxes of the document TBNo_ when none.
 */
@Component
public class PrinterTRptTranOPDetail implements IRemotePrinter {

    @Override
    public DataSet getPrintData(IHandle handle, DataRow dataRow) {
        List<Object> params = new ArrayList<>(List.of(handle.getCorpNo()));
        MysqlQuery query = new MysqlQuery(handle);
        // The left join keeps boxes whose product is missing from PartInfo, leaving their Desc_
        // and Spec_ empty.
        query.add("select d.UID_,d.TBNo_,d.PartCode_,p.Desc_,p.Spec_,d.EnDesc_,d.BoxNo_,d.LotNo_,d.Num_,d.GrossWeight_,"
                + "d.NetWeight_,d.Reject_,d.Remark_ from t_proday_detail d left join PartInfo p on p.CorpNo_=d.CorpNo_"
                + " and p.Code_=d.PartCode_ where d.CorpNo_=?");
        // Ticked boxes take precedence: a non-empty UIDS ignores TBNo_ entirely.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, handle.getUserCode(), "FrmSendPrint")) {
            String uids = buff.getString("UIDS");
            if (!Utils.isEmpty(uids)) {
                List<String> marks = new ArrayList<>();
                for (String item : uids.split(",")) {
                    marks.add("?");
                    // Only the uid before the backtick is used and the grade is dropped. Each uid
                    // gets its own placeholder.
                    params.add(item.split("`")[0]);
                }
                query.add("and d.UID_ in (%s)", String.join(",", marks));
            } else {
                query.add("and d.TBNo_=?");
                params.add(dataRow.getString("TBNo_"));
            }
        }
        // Boxes come grouped by product, then by box number.
        query.add("order by d.PartCode_,d.BoxNo_");
        // Parameters are added once the SQL text is complete: CorpNo_ first, then the rest in the
        // order their placeholders appear.
        query.sql().params().addAll(params);
        query.openReadonly();
        return new DataSet().appendDataSet(query);
    }

    @Override
    public String getRptName() {
        return Lang.as("分箱标签");
    }

    @Override
    public String getRptClass() {
        return "TRptTranOPDetail";
    }
}
