package site.diteng.common.admin.services.options.corp;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;

/**
 * When a supplier's goods become an expense: when they come in, or when the supplier's invoice is
 * received. The stored value is the choice's ordinal; unset means on intake.
 */
@Component
public class RecognitionExpenditure extends CorpOption {

    /**
     * Ordinal 1 must stay 收票才确认支出, since a stored "1" selects it.
     */
    public enum ExpenditureEnum {
        进货即确认支出, 收票才确认支出;
    }

    @Override
    public String getTitle() {
        return Lang.as("支出确认方式");
    }

    public static ExpenditureEnum getValue(IHandle handle) {
        String value = readValue(handle, RecognitionExpenditure.class.getSimpleName()).trim();
        // Only the exact text "1" picks invoice receipt; "0", empty text, names and other numbers
        // all mean on intake.
        return "1".equals(value) ? ExpenditureEnum.收票才确认支出 : ExpenditureEnum.进货即确认支出;
    }
}
