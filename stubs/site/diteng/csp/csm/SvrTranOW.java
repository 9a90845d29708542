// Stand-in for the cloud warehouse's own server: the outbound applies (出库申请单) that its client corps'
// documents make, kept in its table t_csm_tran_ow of this database and served at remote.url
// (/services/SvrTranOW.<method>).
package site.diteng.csp.csm;

import java.util.List;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.IService;

@Component
public class SvrTranOW implements IService {

    /**
     * Makes (ConsumerType Finish) or drops (Cancel) the outbound apply OW&lt;TBNo_&gt; of the client corp
     * CorpNo_'s document TBNo_ out of the cloud's warehouse SrcWHCode_, with the document's lines.
     */
    @DataValidate(value = "TBNo_", message = "单据编号不允许为空！")
    public DataSet sync(IHandle handle, DataSet dataIn) {
        DataRow head = dataIn.head();
        try (Transaction tx = new Transaction(handle)) {
            MysqlQuery query = new MysqlQuery(handle);
            query.sql().addParams("select * from t_csm_tran_ow where corp_no_=? and origin_no_=?",
                    List.of(head.getString("CorpNo_"), head.getString("TBNo_")));
            query.open();
            while (!query.eof())
                query.delete();
            if ("Finish".equals(head.getString("ConsumerType"))) {
                for (DataRow line : dataIn) {
                    query.append();
                    query.setValue("corp_no_", head.getString("CorpNo_"));
                    query.setValue("origin_no_", head.getString("TBNo_"));
                    query.setValue("it_", line.getInt("It_"));
                    query.setValue("tb_no_", "OW" + head.getString("TBNo_"));
                    query.setValue("tb_date_", head.getFastDate("TBDate_"));
                    query.setValue("wh_code_", head.getString("SrcWHCode_"));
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

    /**
     * The outbound apply of the caller's document origin_no_: its head (total_num_ the total) and
     * lines (Desc_, Spec_ as the client shows them); none when there is no such apply.
     */
    @DataValidate(value = "origin_no_", message = "来源单号不允许为空！")
    public DataSet download(IHandle handle, DataRow headIn) {
        MysqlQuery query = new MysqlQuery(handle);
        query.sql().addParams("select *,desc_ as Desc_,spec_ as Spec_ from t_csm_tran_ow"
                + " where corp_no_=? and origin_no_=? order by it_",
                List.of(handle.getCorpNo(), headIn.getString("origin_no_")));
        query.openReadonly();
        DataSet dataOut = new DataSet().appendDataSet(query);
        if (!query.eof()) {
            dataOut.head().copyValues(query.current(), "tb_no_", "tb_date_", "wh_code_", "status_", "remark_");
            dataOut.head().setValue("entrust_code_", query.getString("corp_no_"));
            dataOut.head().setValue("total_num_", query.sum("num_"));
        }
        return dataOut.setOk();
    }
}
