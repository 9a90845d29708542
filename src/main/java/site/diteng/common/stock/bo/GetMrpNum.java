package site.diteng.common.stock.bo;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Utils;

/**
 * The quantity a product needs to be bought, from its safety stock limits (WarnNum_, MaxStock_)
 * and what it has and has coming (AvaiStock_, PurNum_, MakeNum_, PlanNum_ less OrdNum_).
 */
public class GetMrpNum {

    public GetMrpNum(IHandle handle) {
    }

    /** None while the expected stock stays at the lower limit or above; else up to the upper limit, in whole boxes. */
    public double getReqNum(DataRow row) {
        // Either limit at zero means no safety stock is set, and the product then never needs
        // buying.
        double warnNum = row.getDouble("WarnNum_");
        double maxStock = row.getDouble("MaxStock_");
        if (warnNum == 0 || maxStock == 0)
            return 0;
        // OrdNum_ is subtracted, so this can be negative when orders exceed stock and supply.
        double expected = row.getDouble("AvaiStock_") + row.getDouble("PurNum_") + row.getDouble("MakeNum_")
                + row.getDouble("PlanNum_") - row.getDouble("OrdNum_");
        if (expected >= warnNum)
            return 0;
        // E.g. WarnNum_ 10, MaxStock_ 50, expected 3 gives 47. With BoxNum_ 12 that is
        // ceil(47/12)=4 boxes, 48, which brings stock to 51, one over the limit.
        double result = maxStock - expected;
        double boxNum = row.getDouble("BoxNum_");
        // A BoxNum_ of 1 or less, including 0, leaves the quantity unrounded and never divides by
        // zero.
        return boxNum > 1 ? Utils.ceil(result / boxNum) * boxNum : result;
    }
}
