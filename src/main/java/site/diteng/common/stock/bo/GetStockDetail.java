package site.diteng.common.stock.bo;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import site.diteng.common.admin.utils.JdbcTools;

/**
 * A product's stock in one warehouse this month (table StockNum).
 */
public class GetStockDetail {

    /** The warehouse's stock this month. */
    public static double getStockNum(IHandle handle, String partCode, String cwCode) {
        // The row is keyed by corp, month, product and warehouse. The month is the current clock
        // month as an integer, so a call made just after the month changes reads the new month's
        // row.
        return JdbcTools.queryDouble(handle, "select Stock_ from StockNum where CorpNo_=? and YM_=? "
                + "and PartCode_=? and CWCode_=?", handle.getCorpNo(), Integer.parseInt(new Datetime().getYearMonth()),
                partCode, cwCode);
    }

    /** The warehouse's stock not yet reserved for orders. */
    public static double getAvaiNum(IHandle handle, String partCode, String cwCode) {
        // Same key as getStockNum, but reads AvaiStock_ instead of Stock_.
        return JdbcTools.queryDouble(handle, "select AvaiStock_ from StockNum where CorpNo_=? and YM_=? "
                + "and PartCode_=? and CWCode_=?", handle.getCorpNo(), Integer.parseInt(new Datetime().getYearMonth()),
                partCode, cwCode);
    }
}
