package site.diteng.common.admin.services.options.user;

import cn.cerc.db.core.IHandle;

/**
 * Whether the user sees wholesale prices: the ordinal of a UserPriceControlEnum.
 */
public class ShowWholesaleUP extends UserOption {

    /** The user's setting; when not set, the user's own price control. */
    public static int val(IHandle handle) {
        // Stored text that is not a number reads as 0.
        return readPriceControl(handle, ShowWholesaleUP.class.getSimpleName());
    }
}
