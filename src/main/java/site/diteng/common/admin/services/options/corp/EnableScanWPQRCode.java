package site.diteng.common.admin.services.options.corp;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;

/**
 * On: production works by scanning the work plan QR codes; picking and receipts follow the work plans.
 */
@Component
public class EnableScanWPQRCode extends CorpOption {

    @Override
    public String getTitle() {
        return Lang.as("启用扫描生产计划二维码");
    }

    public static boolean isOn(IHandle handle) {
        // The class's simple name is the key the setting is stored under.
        return readOn(handle, EnableScanWPQRCode.class.getSimpleName());
    }
}
