package site.diteng.common.admin.services.options.corp;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;

/**
 * On: the corp keeps stock in several warehouses, and new warehouses may be added.
 */
@Component
public class EnableWHManage extends CorpOption {

    @Override
    public String getTitle() {
        return Lang.as("启用多仓别管理");
    }

    public static boolean isOn(IHandle handle) {
        // Keyed by the class's simple name, so the class name is part of the stored data.
        return readOn(handle, EnableWHManage.class.getSimpleName());
    }
}
