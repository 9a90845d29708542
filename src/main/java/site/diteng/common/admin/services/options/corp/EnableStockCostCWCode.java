package site.diteng.common.admin.services.options.corp;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;

/**
 * On: the stock cost is worked out per warehouse (else one cost per product and month).
 */
@Component
public class EnableStockCostCWCode extends CorpOption {

    @Override
    public String getTitle() {
        return Lang.as("启用仓别成本核算");
    }

    public static boolean isOn(IHandle handle) {
        // The setting is found by this class's simple name, so the name must stay.
        return readOn(handle, EnableStockCostCWCode.class.getSimpleName());
    }
}
