/*
 * Books StockData items into the monthly stock of each product and warehouse. For each such item,
 * update adds the stock change and every booked quantity and amount onto the StockNum row for
 * corp, month, product and warehouse, creating the row when it is missing. With the access check
 * on, an item in a warehouse the user is not registered for stops the loop with a DataException.
 */
package site.diteng.common.stock.bo;

import java.util.List;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import site.diteng.common.accounting.services.book.IBook;
import site.diteng.common.admin.utils.JdbcTools;

/**
 * The stock of each product and warehouse per month (table StockNum).
 */
public class StockDetailBook implements IBook {
    /**
     * Off by default, so no WHAccess lookup is made unless it is set.
     */
    private boolean enableCWAccessCheck;

    /** On: the user must be registered for the warehouse (table WHAccess) to change its stock. */
    public StockDetailBook setEnableCWAccessCheck(boolean enableCWAccessCheck) {
        this.enableCWAccessCheck = enableCWAccessCheck;
        return this;
    }

    /**
     * bookMonth must be digits such as 202405, because Integer.parseInt turns it into YM_; any
     * other text throws NumberFormatException.
     */
    @Override
    public void update(IHandle handle, String bookMonth, List<Object> items) throws DataException {
        for (Object item : items) {
            // Items of other kinds are skipped and left to books that handle them; a null item
            // also fails the pattern and is skipped.
            if (!(item instanceof StockData data))
                continue;
            // An empty lookup result means there is no WHAccess row for this corp, warehouse and
            // user.
            if (enableCWAccessCheck && JdbcTools.queryValue(handle,
                    "select UserCode_ from WHAccess where CorpNo_=? and CWCode_=? and UserCode_=?",
                    handle.getCorpNo(), data.getCwCode(), handle.getUserCode()).isEmpty())
                throw new DataException(String.format(Lang.as("您没有仓别 %s 的存取权限！"), data.getCwCode()));
            // Stock_ and AvaiStock_ both get the item's stock change. Existing columns are added
            // to, not replaced, so booking an item twice doubles it. Example: Stock_ 10 with a
            // change of -3 becomes 7.
            JdbcTools.execute(handle, "insert into StockNum (CorpNo_,YM_,PartCode_,CWCode_,Stock_,AvaiStock_,InNum_,InAmount_,"
                    + "AdjuNum_,AdjuAmount_,BRNum_,BRAmount_,AHNum_,AHAmount_,OutNum_,OutAmount_,ALNum_,ALAmount_,"
                    + "InRetNum_,InRetAmount_,OutRetNum_,OutRetAmount_,UpdateUser_,UpdateDate_) values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?) "
                    + "on duplicate key update Stock_=Stock_+values(Stock_),AvaiStock_=AvaiStock_+values(AvaiStock_),"
                    + "InNum_=InNum_+values(InNum_),InAmount_=InAmount_+values(InAmount_),"
                    + "AdjuNum_=AdjuNum_+values(AdjuNum_),AdjuAmount_=AdjuAmount_+values(AdjuAmount_),"
                    + "BRNum_=BRNum_+values(BRNum_),BRAmount_=BRAmount_+values(BRAmount_),"
                    + "AHNum_=AHNum_+values(AHNum_),AHAmount_=AHAmount_+values(AHAmount_),"
                    + "OutNum_=OutNum_+values(OutNum_),OutAmount_=OutAmount_+values(OutAmount_),"
                    + "ALNum_=ALNum_+values(ALNum_),ALAmount_=ALAmount_+values(ALAmount_),"
                    + "InRetNum_=InRetNum_+values(InRetNum_),InRetAmount_=InRetAmount_+values(InRetAmount_),"
                    + "OutRetNum_=OutRetNum_+values(OutRetNum_),OutRetAmount_=OutRetAmount_+values(OutRetAmount_),"
                    + "UpdateUser_=values(UpdateUser_),UpdateDate_=values(UpdateDate_)",
                    handle.getCorpNo(), Integer.parseInt(bookMonth), data.getPartCode(), data.getCwCode(),
                    data.getStock(), data.getStock(), data.getInNum(), data.getInAmount(), data.getAdjuNum(), data.getAdjuAmount(), data.getBrNum(),
                    data.getBrAmount(), data.getAhNum(), data.getAhAmount(), data.getOutNum(), data.getOutAmount(),
                    data.getAlNum(), data.getAlAmount(), data.getInRetNum(), data.getInRetAmount(), data.getOutRetNum(),
                    data.getOutRetAmount(), handle.getUserCode(), new Datetime());
        }
    }
}
