package site.diteng.common.admin.config;

import java.util.Arrays;
import java.util.List;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.ServerConfig;
import cn.cerc.mis.plugins.Plugin;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.utils.BuildTBNo;

/**
 * Customers with their own behaviour: marker plugins, and corp lists from the settings.
 */
public class CustomerList {

    /** Implemented by the bean that turns on this customer's behaviour (lot numbers shown on stock lookup). */
    public interface Customer_JiangShan extends Plugin {
    }

    /** Implemented by the bean that turns on corp 214021's own behaviour (on the sales detail: the order's out date and the days overdue). */
    public interface OEM_214021 extends Plugin {
    }

    /**
     * Corps that show each warehouse's own available stock on printed documents: the comma separated
     * corp numbers of the setting customer.gzJewelry.
     */
    public static List<String> CustomerGZJewelryList() {
        return corps("customer.gzJewelry");
    }

    /**
     * Corps whose picking documents made from work plans carry the order's management number:
     * the comma separated corp numbers of the setting customer.weiPai.
     */
    public static List<String> CustomerWeiPaiList() {
        return corps("customer.weiPai");
    }

    /** The comma separated corp numbers (or other codes) of the setting. */
    public static List<String> corps(String setting) {
        String text = ServerConfig.getProperty(setting, "");
        // Blanks around each code are trimmed and empty entries skipped. For example, " 1, ,2"
        // gives [1, 2], and an unset setting gives an empty list. The list cannot be modified
        // (toList).
        return Arrays.stream(text.split(",")).map(String::trim).filter(s -> !s.isEmpty()).toList();
    }

    /** A new lot number of the customer's own: the next number of the given document type. */
    public static String getLotNo(IHandle handle, TBType tb) {
        // The lot number takes the next number of the type, just as a new document of that type
        // would.
        return BuildTBNo.CreateOfTB(handle, tb);
    }
}
