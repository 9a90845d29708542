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
        return CsmApplies.sync(handle, dataIn, "t_csm_tran_ow", "origin_no_", "OW", "SrcWHCode_");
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
        return CsmApplies.toDataOut(query, "total_num_");
    }
}
