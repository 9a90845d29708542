// Stand-in for the remote cloud server's corp options API: saves into the local vineoptions table.
package site.diteng.csp.api;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.IHandle;
import site.diteng.common.admin.utils.JdbcTools;

public class ApiVineOptions {

    /** Stores the option (CorpNo_, Code_, Name_, Value_): updates the corp's row of that code, or inserts it. */
    public void saveOption(IHandle handle, DataRow option) {
        String corpNo = option.getString("CorpNo_");
        String code = option.getString("Code_");
        String name = option.getString("Name_");
        String value = option.getString("Value_");
        if (JdbcTools.queryValue(handle, "select Code_ from vineoptions where CorpNo_=? and Code_=?", corpNo, code)
                .isPresent())
            JdbcTools.execute(handle, "update vineoptions set Name_=?,Value_=? where CorpNo_=? and Code_=?", name,
                    value, corpNo, code);
        else
            JdbcTools.execute(handle, "insert into vineoptions (CorpNo_,Code_,Name_,Value_) values (?,?,?,?)", corpNo,
                    code, name, value);
    }
}
