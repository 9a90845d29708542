package site.diteng.common.admin.services.options.corp;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;

/**
 * On: the safety and upper stock set per warehouse (StockNum) are copied to the product's totals
 * (PartStock) when the MRP quantities are counted again.
 */
@Component
public class SafetyStockSynPartStock extends CorpOption {

    @Override
    public String getTitle() {
        return Lang.as("安全库存同步至商品库存");
    }

    public static boolean isOn(IHandle handle) {
        return readOn(handle, SafetyStockSynPartStock.class.getSimpleName());
    }
}
