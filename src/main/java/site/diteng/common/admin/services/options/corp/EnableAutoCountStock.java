package site.diteng.common.admin.services.options.corp;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;

/**
 * On: the safety stock limits of each product and warehouse are worked out from the daily issues and the cycles kept for them.
 */
@Component
public class EnableAutoCountStock extends CorpOption {

    @Override
    public String getTitle() {
        return Lang.as("启用安全库存上下限自动计算");
    }

    public static boolean isOn(IHandle handle) {
        // Keyed by the class's simple name; a rename would leave stored settings unread.
        return readOn(handle, EnableAutoCountStock.class.getSimpleName());
    }
}
