// Stand-in for the remote cloud server's user API: lists the corp's users from the local userinfo
// table.
package site.diteng.csp.api;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;

public class ApiUserInfo {

    /** The users (Code_, Name_) of the corp in the head's CorpNo_. */
    public DataSet loadList(IHandle handle, DataSet dataIn) {
        MysqlQuery query = new MysqlQuery(handle);
        query.sql().addParams("select Code_,Name_ from userinfo where CorpNo_=? order by Code_",
                java.util.List.of(dataIn.head().getString("CorpNo_")));
        query.openReadonly();
        return new DataSet().appendDataSet(query).setOk();
    }
}
