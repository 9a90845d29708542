// Stand-in for the cloud warehouse's own server: what its inbound and outbound applies share, one
// table each, a row a line, keyed by the client corp and the number of its document.
package site.diteng.csp.csm;

import java.util.List;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;

class CsmApplies {

    /**
     * Makes (ConsumerType Finish) or drops (Cancel) the apply &lt;prefix&gt;&lt;TBNo_&gt; of the client corp
     * CorpNo_'s document TBNo_ (kept in srcColumn) for the cloud's warehouse in whField, with the
     * document's lines.
     */
    static DataSet sync(IHandle handle, DataSet dataIn, String table, String srcColumn, String prefix,
            String whField) {
        DataRow head = dataIn.head();
        try (Transaction tx = new Transaction(handle)) {
            MysqlQuery query = new MysqlQuery(handle);
            query.sql().addParams(String.format("select * from %s where corp_no_=? and %s=?", table, srcColumn),
                    List.of(head.getString("CorpNo_"), head.getString("TBNo_")));
            query.open();
            while (!query.eof())
                query.delete();
            if ("Finish".equals(head.getString("ConsumerType"))) {
                for (DataRow line : dataIn) {
                    query.append();
                    query.setValue("corp_no_", head.getString("CorpNo_"));
                    query.setValue(srcColumn, head.getString("TBNo_"));
                    query.setValue("it_", line.getInt("It_"));
                    query.setValue("tb_no_", prefix + head.getString("TBNo_"));
                    query.setValue("tb_date_", head.getFastDate("TBDate_"));
                    query.setValue("wh_code_", head.getString(whField));
                    query.setValue("status_", 1);
                    query.setValue("remark_", head.getString("Remark_"));
                    query.setValue("part_code_", line.getString("PartCode_"));
                    query.setValue("desc_", line.getString("Desc_"));
                    query.setValue("spec_", line.getString("Spec_"));
                    query.setValue("unit_", line.getString("Unit_"));
                    query.setValue("num_", line.getDouble("Num_"));
                    query.post();
                }
            }
            tx.commit();
        }
        return new DataSet().setOk();
    }

    /** The apply's lines, and its head (the client corp as entrust_code_, the total in totalField); an empty head for none. */
    static DataSet toDataOut(MysqlQuery query, String totalField) {
        DataSet dataOut = new DataSet().appendDataSet(query);
        if (!query.eof()) {
            dataOut.head().copyValues(query.current(), "tb_no_", "tb_date_", "wh_code_", "status_", "remark_");
            dataOut.head().setValue("entrust_code_", query.getString("corp_no_"));
            dataOut.head().setValue(totalField, query.sum("num_"));
        }
        return dataOut.setOk();
    }
}
