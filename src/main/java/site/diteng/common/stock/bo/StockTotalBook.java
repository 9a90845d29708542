package site.diteng.common.stock.bo;

import java.util.List;

import cn.cerc.db.core.IHandle;
import site.diteng.common.accounting.services.book.IBook;
import site.diteng.common.admin.utils.JdbcTools;
import site.diteng.common.stock.entity.StockCWListEntity.RepairedCWEnum;

/**
 * The product's total stock (table PartStock). In-transit, repair and consignment warehouses do not
 * count toward it.
 */
public class StockTotalBook implements IBook {
    private boolean updateLastDate;

    /** On: the product's last stock change date (LastDate_) takes the date of each change. */
    public StockTotalBook setUpdateLastDate(boolean updateLastDate) {
        this.updateLastDate = updateLastDate;
        return this;
    }

    @Override
    public void update(IHandle handle, String bookMonth, List<Object> items) {
        for (Object item : items) {
            if (!(item instanceof StockData data) || data.getStock() == 0)
                continue;
            int kind = (int) JdbcTools.queryDouble(handle,
                    "select RepairedCW_ from stockcwlist where CorpNo_=? and CWCode_=?", handle.getCorpNo(),
                    data.getCwCode());
            if (kind == RepairedCWEnum.在途仓.ordinal() || kind == RepairedCWEnum.维修仓.ordinal()
                    || kind == RepairedCWEnum.寄卖仓.ordinal())
                continue;
            JdbcTools.execute(handle, "insert into PartStock (CorpNo_,Code_,Stock_,AvaiStock_) values (?,?,?,?) "
                    + "on duplicate key update Stock_=Stock_+values(Stock_),AvaiStock_=AvaiStock_+values(AvaiStock_)",
                    handle.getCorpNo(), data.getPartCode(), data.getStock(), data.getStock());
            if (updateLastDate && data.getDate() != null)
                JdbcTools.execute(handle, "update PartStock set LastDate_=? where CorpNo_=? and Code_=?",
                        data.getDate(), handle.getCorpNo(), data.getPartCode());
        }
    }
}
