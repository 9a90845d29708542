/*
 * Writes safety stock limits. Call init and setPartCode first. Each update then sets the product's
 * lower and upper limits for one warehouse in this month's StockNum row, overwriting earlier
 * values. It then recomputes the product's PartStock WarnNum_ and MaxStock_ as sums over all of
 * this month's StockNum rows for the product.
 */
package site.diteng.common.stock.bo;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import site.diteng.common.admin.utils.JdbcTools;

/**
 * Sets a product's safety stock limits in a warehouse this month (StockNum), and the product's
 * totals over its warehouses (WarnNum_ and MaxStock_ of PartStock, its row made when missing).
 */
public class UpdateSafeNum {
    private IHandle handle;
    private String partCode;

    public void init(IHandle handle) {
        this.handle = handle;
    }

    public void setPartCode(String partCode) {
        this.partCode = partCode;
    }

    public void update(String cwCode, double safeStock, double upSafeStock) {
        int ym = Integer.parseInt(new Datetime().getYearMonth());
        JdbcTools.execute(handle, "insert into StockNum (CorpNo_,YM_,PartCode_,CWCode_,SafeStock_,UpSafeStock_,"
                + "UpdateUser_,UpdateDate_) values (?,?,?,?,?,?,?,now()) on duplicate key update "
                + "SafeStock_=values(SafeStock_),UpSafeStock_=values(UpSafeStock_),UpdateUser_=values(UpdateUser_),"
                + "UpdateDate_=values(UpdateDate_)", handle.getCorpNo(), ym, partCode, cwCode, safeStock, upSafeStock,
                handle.getUserCode());
        // This runs after the StockNum write so the sums include the values just set. Example:
        // lower limits of 5 and 3 in two warehouses give WarnNum_ 8.
        JdbcTools.execute(handle, "insert into PartStock (CorpNo_,Code_,WarnNum_,MaxStock_,UpdateUser_,UpdateDate_)"
                + " select ?,?,sum(SafeStock_),sum(UpSafeStock_),?,now() from StockNum where CorpNo_=? and YM_=? and PartCode_=?"
                + " on duplicate key update WarnNum_=values(WarnNum_),MaxStock_=values(MaxStock_),"
                + "UpdateUser_=values(UpdateUser_),UpdateDate_=values(UpdateDate_)", handle.getCorpNo(), partCode,
                handle.getUserCode(), handle.getCorpNo(), ym, partCode);
    }
}
