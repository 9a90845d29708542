package site.diteng.common.admin.services.options.corp;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;

/**
 * On: picking documents are made from the work plans (dispatch).
 */
@Component
public class EnableWorkToBA extends CorpOption {

    @Override
    public String getTitle() {
        return Lang.as("派工单生成领料单");
    }

    public static boolean isOn(IHandle handle) {
        // The stored key is this class's simple name, so keep it unchanged.
        return readOn(handle, EnableWorkToBA.class.getSimpleName());
    }
}
