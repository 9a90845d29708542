/*
 * Rebuilds the warehouse stock books for one product or for all of them. For each book month,
 * reset copies in the month before's StockNum rows that the month lacks. It then sets every row's
 * opening, closing and available stock from the month before and zeroes the movement columns.
 * update books the month's items through StockDetailBook, which only adds, so reset must run
 * first. finish then sums the book month's stock of the counted warehouses into PartStock per
 * product.
 */
package site.diteng.common.stock.services.book;

import java.util.ArrayList;
import java.util.List;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.book.BatchManager;
import site.diteng.common.accounting.services.book.IResetBook;
import site.diteng.common.admin.utils.JdbcTools;
import site.diteng.common.stock.bo.StockDetailBook;
import site.diteng.common.stock.entity.StockCWListEntity.RepairedCWEnum;

/**
 * The stock books built again from the documents: each month's stock per product and warehouse
 * (StockNum) opens with the month before's closing stock (a month with no month before keeps its
 * own opening stock) and takes the month's changes (StockDetailBook); after the last month the
 * products' totals (PartStock) are its stock in the warehouses that count.
 */
public class StockTaskDetailBook implements IResetBook {

    @Override
    public void reset(BatchManager manage) {
        String month = manage.getBookMonth();
        int ym = Integer.parseInt(month);
        // For month 202403 the month before is 202402; for 202401 it is 202312.
        int prior = Integer.parseInt(new Datetime(month).inc(Datetime.DateType.Month, -1).getYearMonth());
        // Values bind in placeholder order: the new YM_, then corp and month before of the source
        // rows, then corp and ym of the not-exists check, then the product from partFilter.
        List<Object> params = new ArrayList<>(List.of(ym, manage.getCorpNo(), prior, manage.getCorpNo(), ym));
        String part = partFilter(manage, "t.PartCode_", params);
        JdbcTools.execute(manage, "insert into StockNum (CorpNo_,YM_,PartCode_,CWCode_,CostUP_,InitStock_,Stock_,AvaiStock_,"
                + "SafeStock_,UpSafeStock_) select t.CorpNo_,?,t.PartCode_,t.CWCode_,t.CostUP_,t.Stock_,t.Stock_,t.AvaiStock_,"
                + "t.SafeStock_,t.UpSafeStock_ from StockNum t where t.CorpNo_=? and t.YM_=? and not exists(select * from"
                + " StockNum n where n.CorpNo_=? and n.YM_=? and n.PartCode_=t.PartCode_ and n.CWCode_=t.CWCode_)" + part,
                params.toArray());
        params = new ArrayList<>(List.of(prior, manage.getCorpNo(), ym));
        part = partFilter(manage, "t.PartCode_", params);
        // A row with no row in the month before keeps its own InitStock_ as its opening, closing
        // and available stock.
        JdbcTools.execute(manage, "update StockNum t left join StockNum p on p.CorpNo_=t.CorpNo_ and p.YM_=?"
                + " and p.PartCode_=t.PartCode_ and p.CWCode_=t.CWCode_ set t.InitStock_=ifnull(p.Stock_,t.InitStock_),"
                + "t.Stock_=ifnull(p.Stock_,t.InitStock_),t.AvaiStock_=ifnull(p.AvaiStock_,t.InitStock_),t.InNum_=0,"
                + "t.InAmount_=0,t.InRetNum_=0,t.InRetAmount_=0,t.OutNum_=0,t.OutAmount_=0,t.OutRetNum_=0,"
                + "t.OutRetAmount_=0,t.BRNum_=0,t.BRAmount_=0,t.AdjuNum_=0,t.AdjuAmount_=0,t.AHNum_=0,t.AHAmount_=0,"
                + "t.ALNum_=0,t.ALAmount_=0 where t.CorpNo_=? and t.YM_=?" + part, params.toArray());
    }

    @Override
    public void update(IHandle handle, String bookMonth, List<Object> items) throws DataException {
        new StockDetailBook().update(handle, bookMonth, items);
    }

    @Override
    public void finish(BatchManager manage) {
        int ym = Integer.parseInt(manage.getBookMonth());
        // Warehouses of the kinds 在途仓, 维修仓 and 寄卖仓 are left out of the totals. A warehouse missing
        // from stockcwlist is taken as kind 0.
        String counted = "ifnull(cw.RepairedCW_,0) not in (" + RepairedCWEnum.在途仓.ordinal() + ","
                + RepairedCWEnum.维修仓.ordinal() + "," + RepairedCWEnum.寄卖仓.ordinal() + ")";
        String sum = "select s.PartCode_,sum(s.Stock_) as Stock_,sum(s.AvaiStock_) as AvaiStock_ from StockNum s"
                + " left join stockcwlist cw on cw.CorpNo_=s.CorpNo_ and cw.CWCode_=s.CWCode_"
                + " where s.CorpNo_=? and s.YM_=? and " + counted + " group by s.PartCode_";
        // The corp and ym bind inside the subquery before the outer corp, and the product comes
        // last.
        List<Object> params = new ArrayList<>(List.of(manage.getCorpNo(), ym, manage.getCorpNo()));
        String part = partFilter(manage, "ps.Code_", params);
        // Every PartStock row in scope is rewritten, so a product with no counted stock in the
        // month drops to 0.
        JdbcTools.execute(manage, "update PartStock ps left join (" + sum + ") t on t.PartCode_=ps.Code_"
                + " set ps.Stock_=ifnull(t.Stock_,0),ps.AvaiStock_=ifnull(t.AvaiStock_,0) where ps.CorpNo_=?" + part,
                params.toArray());
        params = new ArrayList<>(List.of(manage.getCorpNo(), manage.getCorpNo(), ym));
        part = partFilter(manage, "s.PartCode_", params);
        // insert ignore adds totals only for products that have stock rows but no PartStock row
        // yet. Existing rows keep the values the update gave them.
        JdbcTools.execute(manage, "insert ignore into PartStock (CorpNo_,Code_,Stock_,AvaiStock_) select ?,s.PartCode_,"
                + "sum(s.Stock_),sum(s.AvaiStock_) from StockNum s left join stockcwlist cw on cw.CorpNo_=s.CorpNo_"
                + " and cw.CWCode_=s.CWCode_ where s.CorpNo_=? and s.YM_=? and " + counted + part + " group by s.PartCode_",
                params.toArray());
    }

    /** The filter of the manager's one product on the column ("" for all), its value added to params. */
    static String partFilter(BatchManager manage, String column, List<Object> params) {
        if ("".equals(manage.getPartCode()))
            return "";
        // Callers add their other values first, because this placeholder is always the statement's
        // last.
        params.add(manage.getPartCode());
        return " and " + column + "=?";
    }
}
