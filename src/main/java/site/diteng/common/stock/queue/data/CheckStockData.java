package site.diteng.common.stock.queue.data;

import cn.cerc.db.core.Datetime;

/**
 * A message of the stock check: the corp, and the months (yyyyMM) whose stock books are checked
 * (the current month when not given).
 */
public class CheckStockData {
    private String corpNo;
    private String beginYM;
    private String endYM;

    public CheckStockData() {
    }

    public CheckStockData(String corpNo) {
        // Both months are fixed when the message is made, not when it is run.
        this(corpNo, new Datetime().getYearMonth(), new Datetime().getYearMonth());
    }

    public CheckStockData(String corpNo, String beginYM, String endYM) {
        this.corpNo = corpNo;
        this.beginYM = beginYM;
        this.endYM = endYM;
    }

    public String getCorpNo() {
        return corpNo;
    }

    public String getBeginYM() {
        return beginYM;
    }

    public String getEndYM() {
        return endYM;
    }
}
