package site.diteng.common.admin.services.options.user;

import cn.cerc.db.core.IHandle;
import site.diteng.common.admin.utils.JdbcTools;

/**
 * A user option: a row of useroptions (CorpNo_, UserCode_, Code_ = the option's class simple name,
 * Value_).
 */
public abstract class UserOption {

    /** The stored value of the option code for the handle's user, empty when not set. */
    public static String readValue(IHandle handle, String code) {
        return JdbcTools.queryString(handle,
                "select Value_ from useroptions where CorpNo_=? and UserCode_=? and Code_=?", handle.getCorpNo(),
                handle.getUserCode(), code);
    }
}
