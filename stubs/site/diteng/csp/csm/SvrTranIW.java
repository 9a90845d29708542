// Stand-in for the cloud warehouse's own server: the inbound applies (入库申请单) that its client corps'
// documents make, kept in its table t_csm_tran_iw of this database and served at remote.url
// (/services/SvrTranIW.<method>).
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
public class SvrTranIW implements IService {

    /**
     * Makes (ConsumerType Finish) or drops (Cancel) the inbound apply IW&lt;TBNo_&gt; of the client corp
     * CorpNo_'s document TBNo_ into the cloud's warehouse TarWHCode_, with the document's lines.
     */
    @DataValidate(value = "TBNo_", message = "单据编号不允许为空！")
    public DataSet sync(IHandle handle, DataSet dataIn) {
        return CsmApplies.sync(handle, dataIn, "t_csm_tran_iw", "src_no_", "IW", "TarWHCode_");
    }

    /** The inbound apply of the client corp netCorpNo's document src_no_: its head (num_ the total) and lines. */
    @DataValidate(value = "src_no_", message = "来源单号不允许为空！")
    public DataSet searchIwByAb(IHandle handle, DataRow headIn) {
        MysqlQuery query = new MysqlQuery(handle);
        query.sql().addParams("select * from t_csm_tran_iw where corp_no_=? and src_no_=? order by it_",
                List.of(headIn.getString("netCorpNo"), headIn.getString("src_no_")));
        query.openReadonly();
        if (query.eof())
            return new DataSet().setError()
                    .setMessage(String.format("单据 %s 的入库申请单不存在！", headIn.getString("src_no_")));
        return CsmApplies.toDataOut(query, "num_");
    }
}
