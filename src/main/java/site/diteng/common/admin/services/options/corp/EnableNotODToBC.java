package site.diteng.common.admin.services.options.corp;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;

/**
 * On: sales documents are not tied to their order lines; a change of a shipped quantity is spread
 * over the customer's open orders of the product.
 */
@Component
public class EnableNotODToBC extends CorpOption {

    @Override
    public String getTitle() {
        return Lang.as("销售单不关联订单");
    }

    public static boolean isOn(IHandle handle) {
        // The option key is this class's simple name, so keep the name unchanged.
        return readOn(handle, EnableNotODToBC.class.getSimpleName());
    }
}
