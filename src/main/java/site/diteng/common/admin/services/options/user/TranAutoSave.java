package site.diteng.common.admin.services.options.user;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Utils;

/**
 * Seconds between the automatic saves of a document being edited (0: none).
 */
public class TranAutoSave extends UserOption {

    public static String getSecond(IHandle handle) {
        // Parsing and printing back means "abc" or empty text yields "0", so callers always get an
        // integer.
        return String.valueOf(Utils.strToIntDef(readValue(handle, TranAutoSave.class.getSimpleName()), 0));
    }
}
