package site.diteng.common.api.u9;

import java.util.Map;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.plugins.Plugin;

/**
 * A plug-in of corps that pass documents on to a U9 system: passes on a document whose status changed.
 */
public interface Plugin_SearchU9 extends Plugin {

    /**
     * Passes on tbNo with its new status. No lines are given, unlike syncToU9BA.
     */
    void syncToU9(IHandle handle, String tbNo, int status);

    /** Passes on a picking document whose status changed, with its lines. */
    void syncToU9BA(IHandle handle, String tbNo, int status, MysqlQuery lines);

    /** Passes on picking documents (lines by document number) whose status changed together. */
    void batchSyncToU9BA(IHandle handle, Map<String, DataSet> items, int status);
}
