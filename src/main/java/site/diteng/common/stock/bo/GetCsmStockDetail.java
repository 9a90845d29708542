package site.diteng.common.stock.bo;

import cn.cerc.db.core.IHandle;

/**
 * A product's stock in a cloud warehouse.
 */
public class GetCsmStockDetail {

    /**
     * The stock of the product in the local warehouse paired with a cloud warehouse: every
     * document that moves the cloud's stock is booked on that warehouse too.
     */
    public static double getRemoteStockNum(IHandle handle, String partCode, String cwCode) {
        // The given code is queried as is, so callers must pass the paired local warehouse's code,
        // not the cloud warehouse's.
        return GetStockDetail.getStockNum(handle, partCode, cwCode);
    }
}
