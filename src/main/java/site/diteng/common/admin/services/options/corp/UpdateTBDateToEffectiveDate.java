package site.diteng.common.admin.services.options.corp;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;

/**
 * On: a document confirmed later takes the day of its confirmation as its date.
 */
@Component
public class UpdateTBDateToEffectiveDate extends CorpOption {

    @Override
    public String getTitle() {
        return Lang.as("生效日期为单据日期");
    }

    public static boolean isOn(IHandle handle) {
        // Reads the value stored under the simple class name; a rename turns it off.
        return readOn(handle, UpdateTBDateToEffectiveDate.class.getSimpleName());
    }
}
