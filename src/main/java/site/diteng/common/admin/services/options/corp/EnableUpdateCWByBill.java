package site.diteng.common.admin.services.options.corp;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;

/**
 * On: a confirmed document writes its lines' storage place back as the product's default.
 */
@Component
public class EnableUpdateCWByBill extends CorpOption {

    @Override
    public String getTitle() {
        return Lang.as("单据更新默认储位");
    }

    public static boolean isOn(IHandle handle) {
        // Reads by this class's simple name; renaming would turn the option off.
        return readOn(handle, EnableUpdateCWByBill.class.getSimpleName());
    }
}
