/*
 * Shared logic for the two cloud warehouse request tables, chosen by the table name given to the
 * constructor. search lists the corp's confirmed lines (status_=1) that are not yet taken
 * (to_tb_no_ empty). append copies the chosen lines into a document through its download and
 * modify services, and only after modify succeeds writes the document number into each line's
 * to_tb_no_, so a failed save leaves the lines free to take.
 */
package site.diteng.common.csm.services;

import java.util.ArrayList;
import java.util.List;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.DataValidateException;
import site.diteng.common.admin.services.cache.OurInfoList;
import site.diteng.common.admin.utils.JdbcTools;

/**
 * The confirmed receipt (AQ) and issue (BQ) requests of the cloud warehouses, kept line by line in
 * table, and the lines taken from them into the corp's own other receipts and issues.
 */
class CsmApplyLines {
    /**
     * Formatted straight into the SQL text, not bound as a parameter.
     */
    private final String table;

    CsmApplyLines(String table) {
        this.table = table;
    }

    /**
     * The confirmed lines not yet taken, dated Date_From..Date_To, of the cloud corp entrust_code_,
     * the request tb_no_, and like search_text_ (product code, name or specification), with the
     * cloud corp's name (entrust_name_).
     */
    DataSet search(IHandle handle, DataRow headIn) {
        // Values are collected in clause order and bound all at once before opening, so each
        // clause's placeholders must match the values added beside it.
        List<Object> params = new ArrayList<>(List.of(handle.getCorpNo()));
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from %s where corp_no_=? and status_=1 and to_tb_no_=''", table);
        // Date_To is read only when Date_From has a value, and between includes both ends.
        if (headIn.hasValue("Date_From")) {
            query.add("and tb_date_ between ? and ?");
            params.add(headIn.getFastDate("Date_From").getDate());
            params.add(headIn.getFastDate("Date_To").getDate());
        }
        for (String field : new String[] { "entrust_code_", "tb_no_" }) {
            if (headIn.hasValue(field)) {
                query.add("and %s=?", field);
                params.add(headIn.getString(field));
            }
        }
        if (headIn.hasValue("search_text_")) {
            query.add("and (part_code_ like ? or desc_ like ? or spec_ like ?)");
            // One pattern is bound three times, once per like: search text ab becomes %ab% and
            // matches any code, name or specification containing it.
            for (int i = 0; i < 3; i++)
                params.add("%" + headIn.getString("search_text_") + "%");
        }
        query.add("order by tb_no_,it_");
        query.sql().params().addAll(params);
        query.openReadonly();
        DataSet dataOut = new DataSet().appendDataSet(query);
        // Each row gets its cloud corp's short name from the OurInfoList bean rather than from a
        // join.
        OurInfoList corps = Application.getBean(OurInfoList.class);
        while (dataOut.fetch())
            dataOut.setValue("entrust_name_", corps.getShortName(dataOut.getString("entrust_code_")));
        return dataOut.setOk();
    }

    /**
     * Adds the request lines (records srcNo/srcIt) to the document head TBNo_ through its services
     * (download, modify), in its warehouse, and marks them taken; head Size_ is the document's
     * number of lines.
     */
    DataSet append(IHandle handle, DataSet dataIn, String srcNo, String srcIt, ServiceSign download,
            ServiceSign modify) throws DataValidateException {
        String tbNo = dataIn.head().getString("TBNo_");
        DataValidateException.stopRun(Lang.as("单号不允许为空！"), tbNo.isEmpty());
        // The current document and its lines are loaded first, and elseThrow stops the append if
        // the download fails.
        DataSet doc = download.callLocal(handle, DataRow.of("TBNo_", tbNo)).elseThrow();
        int it = 0;
        while (doc.fetch())
            it = Math.max(it, doc.getInt("It_"));
        // Holds the (request number, line) pairs of this call, so the same line listed twice is
        // refused instead of being added twice.
        List<List<Object>> taken = new ArrayList<>();
        dataIn.first();
        while (dataIn.fetch()) {
            List<Object> key = List.of(dataIn.getString(srcNo), dataIn.getInt(srcIt));
            MysqlQuery line = new MysqlQuery(handle);
            line.sql().addParams(String.format("select * from %s where corp_no_=? and tb_no_=? and it_=?", table),
                    List.of(handle.getCorpNo(), dataIn.getString(srcNo), dataIn.getInt(srcIt)));
            line.openReadonly();
            // Refuses when the request line is missing, not confirmed, already taken into a
            // document, or listed earlier in this input.
            DataValidateException.stopRun(String.format(Lang.as("云仓单据 %s-%s 不存在或已导入！"), dataIn.getString(srcNo),
                    dataIn.getString(srcIt)), line.eof() || line.getInt("status_") != 1 || !line.getString("to_tb_no_").isEmpty()
                    || taken.contains(key));
            taken.add(key);
            doc.append();
            doc.setValue("CorpNo_", handle.getCorpNo());
            doc.setValue("TBNo_", tbNo);
            doc.setValue("It_", ++it);
            doc.setValue("PartCode_", line.getString("part_code_"));
            doc.setValue("Desc_", line.getString("desc_"));
            doc.setValue("Spec_", line.getString("spec_"));
            doc.setValue("Unit_", line.getString("unit_"));
            // Each added line uses the head's warehouse and the request's quantity, its prices and
            // amounts start at zero, and Remark_ records the source as number-line.
            doc.setValue("CWCode_", doc.head().getString("WHCode_"));
            doc.setValue("Num_", line.getDouble("num_"));
            doc.setValue("SpareNum_", 0);
            doc.setValue("CostUP_", 0);
            doc.setValue("OriUP_", 0);
            doc.setValue("OriAmount_", 0);
            doc.setValue("Final_", false);
            doc.setValue("Remark_", String.format("%s-%s", line.getString("tb_no_"), line.getString("it_")));
            doc.post();
        }
        DataSet result = modify.callLocal(handle, doc).elseThrow();
        for (List<Object> key : taken)
            JdbcTools.execute(handle, String.format("update %s set to_tb_no_=? where corp_no_=? and tb_no_=? and it_=?", table),
                    tbNo, handle.getCorpNo(), key.get(0), key.get(1));
        DataSet dataOut = new DataSet();
        dataOut.head().setValue("Size_", result.size());
        return dataOut.setOk();
    }
}
