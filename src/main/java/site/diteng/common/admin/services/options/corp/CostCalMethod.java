package site.diteng.common.admin.services.options.corp;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;

/**
 * How the corp works out its cost prices (the value is the method's ordinal; none: month-end).
 */
@Component
public class CostCalMethod extends CorpOption {

    /**
     * Stored values may be ordinals, so keep these constants in this order and add new ones last.
     */
    public enum CostCalMethodEnum {
        月末加权平均, 移动加权平均
    }

    @Override
    public String getTitle() {
        return Lang.as("成本计算方式");
    }

    public static CostCalMethodEnum getMethod(IHandle handle) {
        // Takes a constant's name or its ordinal as text: "1" gives moving average, while empty or
        // unknown text falls to month-end.
        String value = readValue(handle, CostCalMethod.class.getSimpleName()).trim();
        for (CostCalMethodEnum item : CostCalMethodEnum.values())
            if (item.name().equals(value) || String.valueOf(item.ordinal()).equals(value))
                return item;
        return CostCalMethodEnum.月末加权平均;
    }
}
