package site.diteng.common.admin.services.options.user;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Utils;
import site.diteng.common.admin.other.ReportOptions;
import site.diteng.common.admin.services.options.corp.CorpOption;
import site.diteng.common.admin.utils.JdbcTools;

/**
 * A user option: a row of useroptions (CorpNo_, UserCode_, Code_ = the option's class simple name,
 * Value_).
 */
public abstract class UserOption {

    /** The stored value of the option code for the handle's user, empty when not set. */
    public static String readValue(IHandle handle, String code) {
        // A missing row and a null Value_ both come back as empty text, never null.
        return JdbcTools.queryString(handle,
                "select Value_ from useroptions where CorpNo_=? and UserCode_=? and Code_=?", handle.getCorpNo(),
                handle.getUserCode(), code);
    }

    /** True when the user's stored value is "on", "1" or "true" (as a corp option's). */
    public static boolean readOn(IHandle handle, String code) {
        // Uses the corp options' test, so both kinds of option accept the same spellings of "on".
        return CorpOption.isOnValue(readValue(handle, code));
    }

    /**
     * The user's price option (the ordinal of a UserPriceControlEnum); when not set, the user's own
     * price control.
     */
    protected static int readPriceControl(IHandle handle, String code) {
        String value = readValue(handle, code);
        // Only an empty value falls back; stored text that is not a number, such as "x", gives 0.
        return Utils.isEmpty(value) ? new ReportOptions(handle).getShowInUP().ordinal()
                : Utils.strToIntDef(value.trim(), 0);
    }
}
