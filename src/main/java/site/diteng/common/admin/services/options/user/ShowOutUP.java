package site.diteng.common.admin.services.options.user;

import cn.cerc.db.core.IHandle;

/**
 * Whether the user sees sales (out, retail) prices: the ordinal of a UserPriceControlEnum.
 */
public class ShowOutUP extends UserOption {

    /** The user's setting; when not set, the user's own price control. */
    public static int val(IHandle handle) {
        // Stored text that is not a number reads as 0.
        return readPriceControl(handle, ShowOutUP.class.getSimpleName());
    }
}
