package site.diteng.common.cash.other;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Utils;
import site.diteng.common.admin.utils.JdbcTools;

/**
 * The corp's currencies: its own (default) currency, the one marked Default_ in currencyh
 * (CNY when none is), and amounts rounded to a currency's decimals (Decimal_).
 */
@Component
public class CurrencyRate {

    public String getDefaultCurrency(IHandle handle) {
        String code = JdbcTools.queryString(handle, "select Code_ from currencyh where CorpNo_=? and Default_=1",
                handle.getCorpNo());
        // With no row marked Default_, or an empty code, the currency falls back to CNY.
        return Utils.isEmpty(code) ? "CNY" : code;
    }

    public double formatAmount(IHandle handle, String currency, double amount) {
        var decimal = JdbcTools.queryValue(handle, "select Decimal_ from currencyh where CorpNo_=? and Code_=?",
                handle.getCorpNo(), currency);
        // A currency with no currencyh row rounds to 2 decimals.
        int scale = decimal.map(value -> ((Number) value).intValue()).orElse(2);
        // The scale is passed negated, e.g. Decimal_ 2 becomes -2.
        return Utils.roundTo(amount, -scale);
    }
}
