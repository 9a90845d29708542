package site.diteng.common.admin.services.options.corp;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;

/**
 * On: printed documents show the available stock instead of the document's stock.
 */
@Component
public class AvailableStockOption extends CorpOption {

    @Override
    public String getTitle() {
        return Lang.as("打印单据时库存显示为可用库存");
    }

    public static boolean isOn(IHandle handle) {
        // The stored code is this class's simple name, so renaming the class loses the corp's
        // setting.
        return readOn(handle, AvailableStockOption.class.getSimpleName());
    }
}
