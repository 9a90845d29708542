package site.diteng.common.cash.other;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Utils;
import site.diteng.common.admin.utils.JdbcTools;

/**
 * The corp's currencies (currencyh).
 */
@Component
public class CurrencyRate {

    /** The corp's own currency (the one marked Default_), CNY when none is marked. */
    public String getDefaultCurrency(IHandle handle) {
        String code = JdbcTools.queryString(handle, "select Code_ from currencyh where CorpNo_=? and Default_=1",
                handle.getCorpNo());
        return Utils.isEmpty(code) ? "CNY" : code;
    }
}
