package site.diteng.common.stock.bo;

import java.util.List;

import cn.cerc.db.core.IHandle;
import site.diteng.common.accounting.services.book.IBook;
import site.diteng.common.admin.utils.JdbcTools;
import site.diteng.common.stock.entity.StockCWListEntity.RepairedCWEnum;

/**
 * The product's total stock (table PartStock). In-transit, repair and consignment warehouses do not
 * count toward it; the date of the latest document that changed it is kept (LastDate_). It also keeps the product's MRP quantities (on order, on purchase, in making,
 * planned, to be picked) from the MrpNumStockData items.
 */
public class StockTotalBook implements IBook {
    /**
     * Both flags are off by default.
     */
    private boolean updateLastDate;
    private boolean updateCostUP;

    /** On: a product taken in keeps the date of its last intake (PartStock.LastInDate_). */
    public StockTotalBook setUpdateLastDate(boolean updateLastDate) {
        this.updateLastDate = updateLastDate;
        return this;
    }

    /** On: a product taken in at a price takes it as its purchase price (PartInfo.InUP_). */
    public StockTotalBook setUpdateCostUP(boolean updateCostUP) {
        this.updateCostUP = updateCostUP;
        return this;
    }

    @Override
    public void update(IHandle handle, String bookMonth, List<Object> items) {
        for (Object item : items) {
            if (item instanceof MrpNumStockData mrp) {
                updateMrp(handle, mrp);
                continue;
            }
            // A zero stock change leaves PartStock untouched, LastDate_ included.
            if (!(item instanceof StockData data) || data.getStock() == 0)
                continue;
            int kind = (int) JdbcTools.queryDouble(handle,
                    "select RepairedCW_ from stockcwlist where CorpNo_=? and CWCode_=?", handle.getCorpNo(),
                    data.getCwCode());
            // The stored value is compared with the enum's ordinals, so reordering RepairedCWEnum
            // changes which warehouses are left out. As a result, a transfer into or out of such a
            // warehouse changes the total by its other side alone.
            if (kind == RepairedCWEnum.在途仓.ordinal() || kind == RepairedCWEnum.维修仓.ordinal()
                    || kind == RepairedCWEnum.寄卖仓.ordinal())
                continue;
            // AvaiStock_ moves with Stock_. The first change of a product creates its row, so the
            // updates below always find it.
            JdbcTools.execute(handle, "insert into PartStock (CorpNo_,Code_,Stock_,AvaiStock_) values (?,?,?,?) "
                    + "on duplicate key update Stock_=Stock_+values(Stock_),AvaiStock_=AvaiStock_+values(AvaiStock_)",
                    handle.getCorpNo(), data.getPartCode(), data.getStock(), data.getStock());
            // LastDate_ only moves forward: an older document booked later leaves it as it is.
            JdbcTools.execute(handle, "update PartStock set LastDate_=? where CorpNo_=? and Code_=?"
                    + " and (LastDate_ is null or LastDate_<?)", data.getDate(), handle.getCorpNo(), data.getPartCode(),
                    data.getDate());
            if (updateLastDate && data.getInNum() > 0)
                JdbcTools.execute(handle, "update PartStock set LastInDate_=? where CorpNo_=? and Code_=?"
                        + " and (LastInDate_ is null or LastInDate_<?)", data.getDate(), handle.getCorpNo(),
                        data.getPartCode(), data.getDate());
            // The price is overwritten by each item that qualifies, so the last one in the list
            // wins. The inNum > 0 test keeps the division from being by zero.
            if (updateCostUP && data.getInNum() > 0 && data.getInAmount() > 0)
                JdbcTools.execute(handle, "update PartInfo set InUP_=? where CorpNo_=? and Code_=?",
                        data.getInAmount() / data.getInNum(), handle.getCorpNo(), data.getPartCode());
        }
    }

    private void updateMrp(IHandle handle, MrpNumStockData data) {
        // An all-zero item would only create an empty PartStock row.
        if (data.getOrdNum() == 0 && data.getPurNum() == 0 && data.getMakeNum() == 0 && data.getPlanNum() == 0
                && data.getPickNum() == 0)
            return;
        JdbcTools.execute(handle, "insert into PartStock (CorpNo_,Code_,OrdNum_,PurNum_,MakeNum_,PlanNum_,PickNum_)"
                + " values (?,?,?,?,?,?,?) on duplicate key update OrdNum_=OrdNum_+values(OrdNum_),"
                + "PurNum_=PurNum_+values(PurNum_),MakeNum_=MakeNum_+values(MakeNum_),"
                + "PlanNum_=PlanNum_+values(PlanNum_),PickNum_=PickNum_+values(PickNum_)", handle.getCorpNo(),
                data.getPartCode(), data.getOrdNum(), data.getPurNum(), data.getMakeNum(), data.getPlanNum(),
                data.getPickNum());
    }
}
