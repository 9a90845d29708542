package site.diteng.common.admin.services.options.corp;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;

/**
 * On: a document can be printed only once it is confirmed.
 */
@Component
public class EnableReportSecurity extends CorpOption {

    @Override
    public String getTitle() {
        return Lang.as("报表安全管控");
    }

    public static boolean isOn(IHandle handle) {
        // Keyed by the simple class name; a renamed class reads as never set.
        return readOn(handle, EnableReportSecurity.class.getSimpleName());
    }
}
