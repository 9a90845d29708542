package site.diteng.common.api.u9;

import cn.cerc.db.core.IHandle;
import cn.cerc.mis.plugins.Plugin;

/**
 * A plug-in of corps that pass documents on to a U9 system: passes on a document whose status changed.
 */
public interface Plugin_SearchU9 extends Plugin {

    void syncToU9(IHandle handle, String tbNo, int status);
}
