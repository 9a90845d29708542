package site.diteng.common.admin.services.options.corp;

import cn.cerc.db.core.IHandle;
import site.diteng.common.admin.utils.JdbcTools;

/**
 * A corp option: a row of vineoptions (CorpNo_, Code_ = the option's class simple name, Name_, Value_).
 */
public abstract class CorpOption {

    public String getKey() {
        // This is the Code_ row that subclasses read through readValue with their simple name.
        return getClass().getSimpleName();
    }

    public abstract String getTitle();

    /** The stored value of the option code for the handle's corp, empty when not set. */
    public static String readValue(IHandle handle, String code) {
        // Reads the handle's corp only.
        return JdbcTools.queryString(handle, "select Value_ from vineoptions where CorpNo_=? and Code_=?",
                handle.getCorpNo(), code);
    }

    /** True when the stored value is "on", "1" or "true". */
    public static boolean readOn(IHandle handle, String code) {
        return isOnValue(readValue(handle, code));
    }

    /** True when a stored option value (corp or user) is "on", "1" or "true". */
    public static boolean isOnValue(String value) {
        // Trimmed first, so " ON " counts as on. "on" and "true" match in any case, but "1" must
        // match exactly; "yes" or "2" are off.
        value = value.trim();
        return "on".equalsIgnoreCase(value) || "1".equals(value) || "true".equalsIgnoreCase(value);
    }
}
