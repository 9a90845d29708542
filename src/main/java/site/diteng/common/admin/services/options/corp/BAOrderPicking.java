package site.diteng.common.admin.services.options.corp;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;

/**
 * On: picking documents are made from the orders (production orders and their processes) rather than typed in.
 */
@Component
public class BAOrderPicking extends CorpOption {

    @Override
    public String getTitle() {
        return Lang.as("领料单按订单领料");
    }

    public static boolean isOn(IHandle handle) {
        // The code read is the class's simple name; renaming the class reads a different, unset
        // option.
        return readOn(handle, BAOrderPicking.class.getSimpleName());
    }
}
