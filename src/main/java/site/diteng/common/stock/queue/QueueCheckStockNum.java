/*
 * Runs as a queued job on CheckStockData messages. It collects the codes of wrong products from up
 * to two queries into one sorted set, then writes them all in a single historylog line. It returns
 * true even when errors are found, because its findings go to the log rather than back to the
 * queue.
 */
package site.diteng.common.stock.queue;

import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.queue.MessageProps;
import cn.cerc.mis.queue.AbstractObjectQueue;
import site.diteng.common.admin.entity.HistoryLevel;
import site.diteng.common.admin.utils.JdbcTools;
import site.diteng.common.stock.entity.StockCWListEntity.RepairedCWEnum;
import site.diteng.common.stock.queue.data.CheckStockData;

/**
 * Checks a corp's stock books and logs the products whose stock is wrong: a month's opening stock
 * (StockNum.InitStock_) that is not the month before's closing stock, and, for the current month,
 * a product total (PartStock.Stock_) that is not the sum of its warehouses that count (in-transit,
 * repair and consignment warehouses do not).
 */
@Component
public class QueueCheckStockNum extends AbstractObjectQueue<CheckStockData> {

    @Override
    public Class<CheckStockData> getClazz() {
        return CheckStockData.class;
    }

    @Override
    public boolean execute(IHandle handle, CheckStockData data, MessageProps props) {
        String corpNo = data.getCorpNo();
        // A TreeSet drops a code found wrong in several months, warehouses or both queries, and
        // keeps the logged list sorted.
        Set<String> errors = new TreeSet<>();
        MysqlQuery query = new MysqlQuery(handle);
        // Each month row is paired with the same product and warehouse one month earlier, found by
        // date arithmetic on the yyyyMM integer. For example, 202401 becomes 2024-01-01, minus a
        // month gives 202312, where plain YM_-1 would give 202400. The inner join drops rows with
        // no earlier month, so such a month is never flagged. Both bounds must parse as integers.
        query.sql().addParams("select t.PartCode_ from StockNum t inner join StockNum p on p.CorpNo_=t.CorpNo_"
                + " and p.PartCode_=t.PartCode_ and p.CWCode_=t.CWCode_"
                + " and p.YM_=cast(date_format(date_sub(str_to_date(concat(t.YM_,'01'),'%Y%m%d'),interval 1 month),'%Y%m') as signed)"
                + " where t.CorpNo_=? and t.YM_ between ? and ? and t.InitStock_<>p.Stock_",
                List.of(corpNo, Integer.parseInt(data.getBeginYM()), Integer.parseInt(data.getEndYM())));
        query.openReadonly();
        for (DataRow row : query)
            errors.add(row.getString("PartCode_"));

        String ym = new Datetime().getYearMonth();
        // This compares yyyyMM strings, so the total check runs only when the range reaches the
        // current month (e.g. "202405" >= "202405").
        if (data.getEndYM().compareTo(ym) >= 0) {
            MysqlQuery total = new MysqlQuery(handle);
            // The left join with ifnull(t.Stock_,0) means a product with no counting warehouse
            // rows this month must have a total of 0. A warehouse absent from stockcwlist is taken
            // as type 0. The enum ordinals are the stored values, so reordering RepairedCWEnum
            // changes which warehouses are excluded.
            total.sql().addParams("select ps.Code_ from PartStock ps left join (select s.PartCode_,sum(s.Stock_) as Stock_"
                    + " from StockNum s left join stockcwlist cw on cw.CorpNo_=s.CorpNo_ and cw.CWCode_=s.CWCode_"
                    + " where s.CorpNo_=? and s.YM_=? and ifnull(cw.RepairedCW_,0) not in (?,?,?) group by s.PartCode_) t"
                    + " on t.PartCode_=ps.Code_ where ps.CorpNo_=? and ps.Stock_<>ifnull(t.Stock_,0)",
                    List.of(corpNo, Integer.parseInt(ym), RepairedCWEnum.在途仓.ordinal(), RepairedCWEnum.维修仓.ordinal(),
                            RepairedCWEnum.寄卖仓.ordinal(), corpNo));
            total.openReadonly();
            for (DataRow row : total)
                errors.add(row.getString("Code_"));
        }
        if (!errors.isEmpty())
            JdbcTools.execute(handle, "insert into historylog (CorpNo_,UserCode_,Level_,Log_,AppDate_) values (?,?,?,?,?)",
                    corpNo, handle.getUserCode(), HistoryLevel.Month3.name(),
                    String.format(Lang.as("库存检查 %s~%s 发现库存异常的商品：%s"), data.getBeginYM(), data.getEndYM(),
                            String.join(",", errors)), new Datetime());
        return true;
    }
}
