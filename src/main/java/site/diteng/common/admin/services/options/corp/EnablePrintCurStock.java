package site.diteng.common.admin.services.options.corp;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;

/**
 * On: printed documents show the current stock of each line.
 */
@Component
public class EnablePrintCurStock extends CorpOption {

    @Override
    public String getTitle() {
        return Lang.as("打印单据时显示当前库存");
    }

    public static boolean isOn(IHandle handle) {
        // The stored key follows the class name, so renaming the class breaks existing settings.
        return readOn(handle, EnablePrintCurStock.class.getSimpleName());
    }
}
