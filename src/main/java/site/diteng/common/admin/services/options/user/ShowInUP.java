package site.diteng.common.admin.services.options.user;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Utils;
import site.diteng.common.admin.other.ReportOptions;

/**
 * Whether the user sees purchase (in) prices: the ordinal of a UserPriceControlEnum.
 */
public class ShowInUP extends UserOption {

    /** The user's setting; when not set, the user's own price control. */
    public static int val(IHandle handle) {
        String value = readValue(handle, ShowInUP.class.getSimpleName());
        return Utils.isEmpty(value) ? new ReportOptions(handle).getShowInUP().ordinal()
                : Utils.strToIntDef(value.trim(), 0);
    }
}
