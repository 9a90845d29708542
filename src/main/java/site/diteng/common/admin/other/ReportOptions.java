package site.diteng.common.admin.other;

import cn.cerc.db.core.IHandle;
import site.diteng.common.admin.entity.UserPriceControlEnum;
import site.diteng.common.admin.utils.JdbcTools;
import site.diteng.common.crm.entity.CusInfoEntity;

/**
 * What printed reports show for the handle's corp and user.
 */
public class ReportOptions {
    private final IHandle handle;

    public ReportOptions(IHandle handle) {
        this.handle = handle;
    }

    /** The corp's full name from the corp info table. */
    public String getCorpName() {
        return JdbcTools.queryString(handle, "select Name_ from ourinfo where CorpNo_=?", handle.getCorpNo());
    }

    /** Whether the signed-in user sees prices (the user's PriceControl_). */
    public UserPriceControlEnum getShowInUP() {
        double value = JdbcTools.queryDouble(handle, "select PriceControl_ from userinfo where Code_=?",
                handle.getUserCode());
        UserPriceControlEnum[] items = UserPriceControlEnum.values();
        // The column is read as a double and cut to an int, and anything outside 0..2 falls back
        // to upHide. Example: 2.0 gives upReadWrite, while 3 or -1 give upHide.
        int index = (int) value;
        return index >= 0 && index < items.length ? items[index] : UserPriceControlEnum.upHide;
    }

    /** Whether the signed-in user sees sales (out) prices: the user's one price control, as for in prices. */
    public UserPriceControlEnum getShowOutUP() {
        return getShowInUP();
    }

    /**
     * Whether the signed-in user sees prices on a customer's documents: hidden when the customer has
     * no price level, else the user's own setting.
     */
    public UserPriceControlEnum getUpControl(CusInfoEntity.OutUPLevelEnum outUPLevel) {
        if (outUPLevel == null)
            return UserPriceControlEnum.upHide;
        return getShowInUP();
    }
}
