/*
 * Rebuilds each department's in-making stock per product and month (DeptStock). For a book month,
 * reset copies in the month before's rows that the month lacks. It then sets every row's opening
 * and closing stock to the month before's closing stock and zeroes its movements. update then adds
 * the month's DeptStockData into those rows, so reset must come first or earlier movements would
 * be counted again.
 */
package site.diteng.common.stock.services.book;

import java.util.ArrayList;
import java.util.List;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.book.BatchManager;
import site.diteng.common.accounting.services.book.IResetBook;
import site.diteng.common.admin.utils.JdbcTools;

/**
 * The stock held by departments (in making) per month (DeptStock) built again from the documents:
 * each month opens with the month before's closing stock (a month with no month before keeps its
 * own opening) and takes the month's ins, outs and scrap (DeptStockData).
 */
public class DeptStockBook implements IResetBook {

    @Override
    public void reset(BatchManager manage) {
        String month = manage.getBookMonth();
        int ym = Integer.parseInt(month);
        // Book months are yyyyMM, so 202403 gives the month before 202402, and 202401 gives
        // 202312.
        int prior = Integer.parseInt(new Datetime(month).inc(Datetime.DateType.Month, -1).getYearMonth());
        // Values bind in placeholder order: the new YM_, then corp and month before of the copied
        // rows, then corp and ym of the not-exists check; partFilter appends the product last.
        List<Object> params = new ArrayList<>(List.of(ym, manage.getCorpNo(), prior, manage.getCorpNo(), ym));
        String part = StockTaskDetailBook.partFilter(manage, "t.PartCode_", params);
        JdbcTools.execute(manage, "insert into DeptStock (CorpNo_,YM_,PartCode_,DeptCode_,Init_,Stock_,UpdateDate_)"
                + " select t.CorpNo_,?,t.PartCode_,t.DeptCode_,t.Stock_,t.Stock_,now() from DeptStock t where t.CorpNo_=?"
                + " and t.YM_=? and not exists(select * from DeptStock n where n.CorpNo_=? and n.YM_=?"
                + " and n.PartCode_=t.PartCode_ and n.DeptCode_=t.DeptCode_)" + part, params.toArray());
        params = new ArrayList<>(List.of(prior, manage.getCorpNo(), ym));
        part = StockTaskDetailBook.partFilter(manage, "t.PartCode_", params);
        // A row with no row in the month before keeps its own Init_ as both opening and closing
        // stock, since ifnull falls back to t.Init_.
        JdbcTools.execute(manage, "update DeptStock t left join DeptStock p on p.CorpNo_=t.CorpNo_ and p.YM_=?"
                + " and p.PartCode_=t.PartCode_ and p.DeptCode_=t.DeptCode_ set t.Init_=ifnull(p.Stock_,t.Init_),"
                + "t.Stock_=ifnull(p.Stock_,t.Init_),t.InNum_=0,t.OutNum_=0,t.SrcapNum_=0,t.UpdateDate_=now()"
                + " where t.CorpNo_=? and t.YM_=?" + part, params.toArray());
    }

    @Override
    public void update(IHandle handle, String bookMonth, List<Object> items) {
        for (Object item : items) {
            if (!(item instanceof DeptStockData data))
                continue;
            // A new row starts with Stock_ equal to in minus out, and an existing row adds it: in
            // 5 and out 2 raise Stock_ by 3.
            JdbcTools.execute(handle, "insert into DeptStock (CorpNo_,YM_,PartCode_,DeptCode_,InNum_,OutNum_,SrcapNum_,"
                    + "Stock_,UpdateDate_) values (?,?,?,?,?,?,?,?,?) on duplicate key update InNum_=InNum_+values(InNum_),"
                    + "OutNum_=OutNum_+values(OutNum_),SrcapNum_=SrcapNum_+values(SrcapNum_),"
                    + "Stock_=Stock_+values(Stock_),UpdateDate_=values(UpdateDate_)", handle.getCorpNo(),
                    Integer.parseInt(bookMonth), data.getPartCode(), data.getDeptCode(), data.getInNum(),
                    data.getOutNum(), data.getSrcapNum(), data.getInNum() - data.getOutNum(), new Datetime());
        }
    }
}
