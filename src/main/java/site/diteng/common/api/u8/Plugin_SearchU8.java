package site.diteng.common.api.u8;

import java.util.List;

import cn.cerc.db.core.IHandle;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.plugins.Plugin;

/**
 * A plug-in of corps that pass documents on to a U8 system: refuses when the document was already
 * passed on as one of the kinds.
 */
public interface Plugin_SearchU8 extends Plugin {

    /**
     * Throws DataValidateException when tbNo was already passed on as one of kinds.
     */
    void isSyncToU8(IHandle handle, String tbNo, List<String> kinds) throws DataValidateException;
}
