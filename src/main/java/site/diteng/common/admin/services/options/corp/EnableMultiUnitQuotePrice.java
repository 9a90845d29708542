package site.diteng.common.admin.services.options.corp;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;

/**
 * On: products are quoted and picked in more than one unit (a line shows its unit and rate).
 */
@Component
public class EnableMultiUnitQuotePrice extends CorpOption {

    @Override
    public String getTitle() {
        return Lang.as("启用多单位报价");
    }

    public static boolean isOn(IHandle handle) {
        // The class's simple name is the stored key; renaming it turns the option off everywhere.
        return readOn(handle, EnableMultiUnitQuotePrice.class.getSimpleName());
    }
}
