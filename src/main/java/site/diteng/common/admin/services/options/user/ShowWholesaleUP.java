package site.diteng.common.admin.services.options.user;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Utils;
import site.diteng.common.admin.other.ReportOptions;

/**
 * Whether the user sees wholesale prices: the ordinal of a UserPriceControlEnum.
 */
public class ShowWholesaleUP extends UserOption {

    /** The user's setting; when not set, the user's own price control. */
    public static int val(IHandle handle) {
        String value = readValue(handle, ShowWholesaleUP.class.getSimpleName());
        return Utils.isEmpty(value) ? new ReportOptions(handle).getShowOutUP().ordinal()
                : Utils.strToIntDef(value.trim(), 0);
    }
}
