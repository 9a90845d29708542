// Stand-in for the cloud warehouse's own server: its warehouses, kept in its table t_csm_stockcw of
// this database and served at remote.url (/services/SvrStockCW.<method>) to the corps that keep
// stock there.
package site.diteng.csp.csm;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.IService;

@Component
public class SvrStockCW implements IService {

    /**
     * The cloud warehouses of the client corp net_corp_no_ (csm_cw_code_, its warehouse
     * csm_cw_code_ there, remark_...); with stockcw only those in use, with repaired_cw_ only that
     * kind.
     */
    @DataValidate(value = "net_corp_no_", message = "客户公司别不允许为空！")
    public DataSet Download(IHandle handle, DataRow headIn) {
        List<Object> params = new ArrayList<>();
        StringBuilder sql = new StringBuilder("select * from t_csm_stockcw where net_corp_no_=?");
        params.add(headIn.getString("net_corp_no_"));
        if (headIn.getBoolean("stockcw"))
            sql.append(" and used_<2");
        if (headIn.hasValue("repaired_cw_")) {
            sql.append(" and repaired_cw_=?");
            params.add(headIn.getInt("repaired_cw_"));
        }
        MysqlQuery query = new MysqlQuery(handle);
        query.sql().addParams(sql.append(" order by it_,csm_cw_code_").toString(), params);
        query.openReadonly();
        return new DataSet().appendDataSet(query).setOk();
    }

    /** Opens the cloud warehouse net_cw_code_ for the client corp net_corp_no_. */
    @DataValidate(value = "net_cw_code_", message = "云仓仓别不允许为空！")
    public DataSet Append(IHandle handle, DataRow headIn) {
        MysqlQuery query = new MysqlQuery(handle);
        query.sql().addParams("select * from t_csm_stockcw where csm_cw_code_=?",
                List.of(headIn.getString("net_cw_code_")));
        query.open();
        if (!query.eof())
            return new DataSet().setError()
                    .setMessage(String.format("云仓仓别 %s 已经存在！", headIn.getString("net_cw_code_")));
        query.append();
        query.setValue("csm_cw_code_", headIn.getString("net_cw_code_"));
        query.setValue("net_corp_no_", headIn.getString("net_corp_no_"));
        query.setValue("net_cw_code_", headIn.getString("csm_cw_code_"));
        query.setValue("default_", headIn.getBoolean("default_"));
        query.setValue("it_", headIn.getInt("it_"));
        query.setValue("stock_state_", headIn.getInt("stock_state_"));
        query.setValue("repaired_cw_", headIn.getInt("repaired_cw_"));
        query.setValue("used_", headIn.getInt("used_"));
        query.setValue("remark_", headIn.getString("remark_"));
        query.post();
        return new DataSet().setOk();
    }
}
