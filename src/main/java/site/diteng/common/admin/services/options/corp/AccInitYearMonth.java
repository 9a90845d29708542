package site.diteng.common.admin.services.options.corp;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;

/**
 * The year-month (yyyyMM) the corp opened its accounts: no stock is kept or searched before it.
 */
@Component
public class AccInitYearMonth extends CorpOption {

    @Override
    public String getTitle() {
        return Lang.as("期初开账年月");
    }

    /** The opening year-month, yyyyMM; the current month when the corp has not set it. */
    public static String getYearMonth(IHandle handle) {
        // Trimmed, so a value of only spaces counts as unset.
        String value = readValue(handle, AccInitYearMonth.class.getSimpleName()).trim();
        // The fallback is not stored, so it moves with the calendar month until the corp sets a
        // value.
        return Utils.isEmpty(value) ? new Datetime().getYearMonth() : value;
    }
}
