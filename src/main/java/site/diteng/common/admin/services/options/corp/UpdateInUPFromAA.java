package site.diteng.common.admin.services.options.corp;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;

/**
 * On: a confirmed intake document writes its price back as the product's purchase price.
 */
@Component
public class UpdateInUPFromAA extends CorpOption {

    @Override
    public String getTitle() {
        return Lang.as("进货单更新进货价");
    }

    public static boolean isOn(IHandle handle) {
        // The option is stored under this class's simple name, so keep the name.
        return readOn(handle, UpdateInUPFromAA.class.getSimpleName());
    }
}
