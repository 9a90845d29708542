package site.diteng.common.admin.services.options.corp;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;

/**
 * On: each document line names its own warehouse (else the header's warehouse holds every line).
 */
@Component
public class EnableTranDetailCW extends CorpOption {

    @Override
    public String getTitle() {
        return Lang.as("启用单身仓别");
    }

    public static boolean isOn(IHandle handle) {
        // The key is the simple class name, so a rename loses each corp's choice.
        return readOn(handle, EnableTranDetailCW.class.getSimpleName());
    }
}
