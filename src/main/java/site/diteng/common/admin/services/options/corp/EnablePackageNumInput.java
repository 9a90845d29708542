package site.diteng.common.admin.services.options.corp;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;

/**
 * On: document lines take a quantity of packages (Num1_) beside their quantity.
 */
@Component
public class EnablePackageNumInput extends CorpOption {

    @Override
    public String getTitle() {
        return Lang.as("启用包装数量录入");
    }

    public static boolean isOn(IHandle handle) {
        // Reads the value stored under this class's simple name; a rename loses it.
        return readOn(handle, EnablePackageNumInput.class.getSimpleName());
    }
}
