package site.diteng.common.ap.services.book.data;

import cn.cerc.db.core.FastDate;

/**
 * A change of what the corp owes a supplier (or an outside workshop), for the payables book.
 */
public class APAmountData {
    /**
     * The supplier code, written to APTotal.SupCode_.
     */
    private String objCode;
    private FastDate date;
    private String currency;
    /**
     * A signed change of the amount owed. APAmountBook skips zero.
     */
    private double addAmount;

    public String getObjCode() {
        return objCode;
    }

    public void setObjCode(String objCode) {
        this.objCode = objCode;
    }

    public FastDate getDate() {
        return date;
    }

    public void setDate(FastDate date) {
        this.date = date;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public double getAddAmount() {
        return addAmount;
    }

    public void setAddAmount(double addAmount) {
        this.addAmount = addAmount;
    }
}
