package site.diteng.common.stock.bo;

import cn.cerc.db.core.IHandle;
import site.diteng.common.admin.utils.JdbcTools;

/**
 * A product's total stock over the warehouses that count toward it (table PartStock).
 */
public class GetStockTotal {

    public static double getStockNum(IHandle handle, String corpNo, String partCode) {
        return JdbcTools.queryDouble(handle, "select Stock_ from PartStock where CorpNo_=? and Code_=?", corpNo, partCode);
    }

    /** The total stock not yet reserved for orders. */
    public static double getAvaiNum(IHandle handle, String corpNo, String partCode) {
        return JdbcTools.queryDouble(handle, "select AvaiStock_ from PartStock where CorpNo_=? and Code_=?", corpNo,
                partCode);
    }
}
