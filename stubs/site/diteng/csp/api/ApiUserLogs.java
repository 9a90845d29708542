// Stand-in for the remote cloud server's log API: searches the corp's history log in the local
// historylog table.
package site.diteng.csp.api;

import java.util.ArrayList;
import java.util.List;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;
import site.diteng.common.admin.entity.HistoryLevel;

public class ApiUserLogs {

    /**
     * The log rows (Log_, AppDate_) kept for Level_ months, holding SearchText_, from DateFrom_ on,
     * latest first, at most MaxRecord_ of them.
     */
    public DataSet Search(IHandle handle, DataSet dataIn) {
        DataRow head = dataIn.head();
        List<Object> params = new ArrayList<>(List.of(handle.getCorpNo()));
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select Log_,AppDate_ from historylog where CorpNo_=?");
        for (HistoryLevel level : HistoryLevel.values())
            if (head.hasValue("Level_") && level.getMonth() == head.getInt("Level_")) {
                query.add("and Level_=?");
                params.add(level.name());
            }
        if (head.hasValue("SearchText_")) {
            query.add("and Log_ like ?");
            params.add("%" + head.getString("SearchText_") + "%");
        }
        if (head.hasValue("DateFrom_")) {
            query.add("and AppDate_>=?");
            params.add(head.getDatetime("DateFrom_").toString());
        }
        query.add("order by AppDate_ desc");
        query.sql().params().addAll(params);
        if (head.hasValue("MaxRecord_"))
            query.setMaximum(head.getInt("MaxRecord_"));
        query.openReadonly();
        return new DataSet().appendDataSet(query).setOk();
    }
}
