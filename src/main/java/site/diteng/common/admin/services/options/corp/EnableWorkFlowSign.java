package site.diteng.common.admin.services.options.corp;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;

/**
 * On: an approval is signed electronically (signature, its validity and reuse).
 */
@Component
public class EnableWorkFlowSign extends CorpOption {

    @Override
    public String getTitle() {
        return Lang.as("签核电子签名");
    }

    public static boolean isOn(IHandle handle) {
        // Stored under the class's simple name; a rename leaves existing values unread.
        return readOn(handle, EnableWorkFlowSign.class.getSimpleName());
    }
}
