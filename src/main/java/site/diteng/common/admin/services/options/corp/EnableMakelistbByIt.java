package site.diteng.common.admin.services.options.corp;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;

/**
 * On: a picking updates the order's make list by the order's line number (else by product).
 */
@Component
public class EnableMakelistbByIt extends CorpOption {

    @Override
    public String getTitle() {
        return Lang.as("按订单行号更新生产进度");
    }

    public static boolean isOn(IHandle handle) {
        // Stored under "EnableMakelistbByIt", so the class name must stay as it is.
        return readOn(handle, EnableMakelistbByIt.class.getSimpleName());
    }
}
