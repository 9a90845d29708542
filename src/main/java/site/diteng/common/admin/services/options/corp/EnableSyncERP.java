package site.diteng.common.admin.services.options.corp;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;

/**
 * On: warehouses come from the synchronised ERP software and are not added here.
 */
@Component
public class EnableSyncERP extends CorpOption {

    @Override
    public String getTitle() {
        return Lang.as("启用与ERP软件同步");
    }

    public static boolean isOn(IHandle handle) {
        // Stored under the class's simple name; do not rename the class.
        return readOn(handle, EnableSyncERP.class.getSimpleName());
    }
}
