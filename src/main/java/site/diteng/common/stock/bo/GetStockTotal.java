package site.diteng.common.stock.bo;

import java.util.HashMap;
import java.util.Map;

import cn.cerc.db.core.IHandle;
import site.diteng.common.admin.utils.JdbcTools;

/**
 * A product's total stock over the warehouses that count toward it (table PartStock).
 */
public class GetStockTotal {
    private final IHandle handle;
    /**
     * Totals read by prepare, keyed by product code. A stored value is not refreshed, so stock
     * booked after prepare is not seen through it.
     */
    private final Map<String, Double> stocks = new HashMap<>();

    public GetStockTotal(IHandle handle) {
        this.handle = handle;
    }

    /** Reads the product's total stock now, for getStockNum(partCode) later. */
    public void prepare(String partCode) {
        stocks.put(partCode, getStockNum(handle, handle.getCorpNo(), partCode));
    }

    /** The product's total stock (read when not prepared). */
    public double getStockNum(String partCode) {
        Double stock = stocks.get(partCode);
        // A product that was not prepared is read from PartStock on every call, and the result is
        // not stored.
        return stock != null ? stock : getStockNum(handle, handle.getCorpNo(), partCode);
    }

    public static double getStockNum(IHandle handle, String corpNo, String partCode) {
        return JdbcTools.queryDouble(handle, "select Stock_ from PartStock where CorpNo_=? and Code_=?", corpNo, partCode);
    }

    /** The total stock not yet reserved for orders. */
    public static double getAvaiNum(IHandle handle, String corpNo, String partCode) {
        return JdbcTools.queryDouble(handle, "select AvaiStock_ from PartStock where CorpNo_=? and Code_=?", corpNo,
                partCode);
    }
}
