package site.diteng.common.admin.services.options.corp;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;

/**
 * On: the safety stock is set per warehouse (StockNum) and synced to the product (PartStock) as their sums.
 */
@Component
public class SafetyStockSynPartStock extends CorpOption {

    @Override
    public String getTitle() {
        return Lang.as("安全库存同步商品档案");
    }

    public static boolean isOn(IHandle handle) {
        // Keyed by the class's simple name; renaming the class loses the setting.
        return readOn(handle, SafetyStockSynPartStock.class.getSimpleName());
    }
}
