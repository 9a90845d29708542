/*
 * Rebuilds the stock-up rows of one site group. It first reads every qualifying product with its
 * stock figures in one query. Then, inside a transaction, it deletes the group's old rows and
 * appends one new row per product. For each product it runs further queries for daily sales and
 * for transfers on the way. From these it derives days of cover, a stock-out date, up to 15
 * transfer batches and three suggested shipments. The product query runs before the delete, so the
 * number of rows written equals the number of products read.
 */
package com.sytenix.stock.services;

import java.util.List;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.core.IService;
import site.diteng.common.admin.utils.JdbcTools;

/**
 * Recounts the stock-up table (t_part_way_total) of one site (head Group_: the warehouses of that
 * group in stockcwlist) for each product that has a day target there (t_part_day_target) or stock:
 * the stock at home (warehouses of no group) and at the site, the factory quantity (PartStock.PurNum_),
 * the site's available stock (t_part_way_stock), its transfers on the way (confirmed, WayStatus_ 1,
 * ending at a site warehouse) as batches with their arrival (transfer date plus the warehouse's
 * WayDays_), the days each stock lasts at the day target, and three suggested shipments of a
 * month's need each, whole boxes, to arrive when the stock runs out.
 */
@Component
public class SvrTaskPartPackingStock implements IService {
    /**
     * There are 15 sets of numbered batch columns (AHDate, WayStock, ArrivalDate, WayStockWarn).
     * Transfers beyond the fifteenth still count toward the on-way total but get no columns.
     */
    private static final int MaxBatch = 15;
    /**
     * A month is taken as 30 days, both for the 30-day sales average and for the spacing and size
     * of the suggested shipments.
     */
    private static final int MonthDays = 30;

    @Override
    public DataSet execute(IHandle handle, DataSet dataIn) {
        String group = dataIn.head().getString("Group_");
        if (Utils.isEmpty(group))
            return new DataSet().setMessage("站点不允许为空！");
        String corpNo = handle.getCorpNo();
        String ym = new Datetime().getYearMonth();
        FastDate today = new FastDate();
        // This is the longest transit time among the group's warehouses, or 0 when the group has
        // none. It is used only to move the suggested ship dates back from the arrival dates.
        int wayDays = (int) JdbcTools.queryDouble(handle, "select ifnull(max(WayDays_),0) from stockcwlist where CorpNo_=? and Group_=?",
                corpNo, group);

        MysqlQuery parts = new MysqlQuery(handle);
        // Parameters are in ? order: month and month for the two StockNum sums, group for the site
        // stock, group for the available stock, group for the target join, then company. Home
        // stock is the stock in warehouses whose Group_ is empty. DayTarget_ is 0 when the product
        // has no target row.
        parts.sql().addParams("select p.Code_,p.BoxNum_,ifnull(ps.PurNum_,0) as PurNum_,ifnull(t.DayTarget_,0) as DayTarget_,"
                + "(select ifnull(sum(sn.Stock_),0) from StockNum sn inner join stockcwlist c on c.CorpNo_=sn.CorpNo_ and c.CWCode_=sn.CWCode_"
                + " where sn.CorpNo_=p.CorpNo_ and sn.YM_=? and sn.PartCode_=p.Code_ and c.Group_='') as Stock_,"
                + "(select ifnull(sum(sn.Stock_),0) from StockNum sn inner join stockcwlist c on c.CorpNo_=sn.CorpNo_ and c.CWCode_=sn.CWCode_"
                + " where sn.CorpNo_=p.CorpNo_ and sn.YM_=? and sn.PartCode_=p.Code_ and c.Group_=?) as OverseaStock_,"
                + "(select ifnull(sum(ws.Stock_),0) from t_part_way_stock ws inner join stockcwlist c on c.CorpNo_=ws.CorpNo_ and c.CWCode_=ws.CWCode_"
                + " where ws.CorpNo_=p.CorpNo_ and ws.PartCode_=p.Code_ and c.Group_=?) as ConsignAvaiStock_"
                + " from PartInfo p left join PartStock ps on ps.CorpNo_=p.CorpNo_ and ps.Code_=p.Code_"
                + " left join t_part_day_target t on t.CorpNo_=p.CorpNo_ and t.PartCode_=p.Code_ and t.CWGroup_=?"
                + " where p.CorpNo_=? and p.Used_<2 and (t.DayTarget_ is not null or ifnull(ps.Stock_,0)<>0)",
                List.of(ym, ym, group, group, group, corpNo));
        parts.openReadonly();

        try (Transaction tx = new Transaction(handle)) {
            JdbcTools.execute(handle, "delete from t_part_way_total where CorpNo_=? and CWGroup_=?", corpNo, group);
            MysqlQuery total = new MysqlQuery(handle);
            // The where 1=0 condition opens an empty result, which gives the table's fields for
            // appending new rows.
            total.add("select * from t_part_way_total where 1=0");
            total.open();
            for (DataRow part : parts) {
                String partCode = part.getString("Code_");
                double target = part.getDouble("DayTarget_");
                total.append();
                total.setValue("CorpNo_", corpNo);
                total.setValue("CWGroup_", group);
                total.setValue("PartCode_", partCode);
                total.copyRecord(part, "Stock_", "OverseaStock_", "PurNum_", "BoxNum_", "DayTarget_", "ConsignAvaiStock_");
                // DayTarget7_ and DayTarget30_ hold actual daily sales. The day target used in the
                // calculations below is DayTarget_.
                total.setValue("DayTarget7_", dailySales(handle, partCode, group, 7));
                total.setValue("DayTarget30_", dailySales(handle, partCode, group, MonthDays));

                // the transfers on the way to the site, the oldest first
                MysqlQuery way = new MysqlQuery(handle);
                // Each row is one transfer, summing the quantity still to arrive (Num_ less
                // ArrivalNum_) over its unfinished lines. The having clause drops transfers that
                // have fully arrived, and the date order numbers the batches oldest first.
                way.sql().addParams("select h.TBDate_,sum(b.Num_-b.ArrivalNum_) as Num_,max(c.WayDays_) as WayDays_"
                        + " from TranB3H h inner join TranB3B b on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_"
                        + " inner join stockcwlist c on c.CorpNo_=h.CorpNo_ and c.CWCode_=h.EndWHCode_"
                        + " where h.CorpNo_=? and h.Status_=1 and h.WayStatus_=1 and c.Group_=? and b.PartCode_=? and b.IsFinish_=0"
                        + " group by h.TBNo_,h.TBDate_ having Num_>0 order by h.TBDate_,h.TBNo_", List.of(corpNo, group, partCode));
                way.openReadonly();
                double avai = part.getDouble("ConsignAvaiStock_");
                double onWay = 0;
                int batch = 0;
                for (DataRow row : way) {
                    // onWay is added to before the batch cap check, so transfers past the
                    // fifteenth still count toward ConsignStock_ and the days of cover.
                    onWay += row.getDouble("Num_");
                    if (++batch > MaxBatch)
                        continue;
                    FastDate arrival = row.getFastDate("TBDate_").inc(Datetime.DateType.Day, row.getInt("WayDays_"));
                    total.setValue("AHDate" + batch + "_", row.getFastDate("TBDate_"));
                    total.setValue("WayStock" + batch + "_", row.getDouble("Num_"));
                    total.setValue("ArrivalDate" + batch + "_", arrival);
                    // the days the stock lasts once this batch is in: stock before it, less the sales until it arrives
                    double left = avai + onWay - row.getDouble("Num_") - target * Math.max(0, arrival.subtract(Datetime.DateType.Day, today));
                    // Example: available 100, an earlier batch of 50, this batch of 30 (so onWay
                    // is 80), target 5, arrival in 10 days. Then left = 100 + 80 − 30 − 50 = 100
                    // and the warning is (100 + 30) / 5 = 26 days. An arrival date already past
                    // counts as 0 days of sales.
                    total.setValue("WayStockWarn" + batch + "_", target == 0 ? 0 : Utils.roundTo((left + row.getDouble("Num_")) / target, -2));
                }
                total.setValue("ConsignStock_", avai + onWay);
                // A target of 0 gives 0 days instead of dividing by zero, which also puts the
                // stock-out date at today.
                double fbaDays = target == 0 ? 0 : avai / target;
                double wayDaysLeft = target == 0 ? 0 : onWay / target;
                total.setValue("FBASaleDays_", Utils.roundTo(fbaDays, -2));
                total.setValue("ConsignSaleDays_", Utils.roundTo(wayDaysLeft, -2));
                total.setValue("TSaleDays_", Utils.roundTo(fbaDays + wayDaysLeft, -2));
                total.setValue("UpdateDate_", today);
                // The days are cut to a whole number, not rounded. Example: 20 + 16.5 = 36.5 gives
                // a stock-out date 36 days from today.
                FastDate lack = today.inc(Datetime.DateType.Day, (int) (fbaDays + wayDaysLeft));
                total.setValue("StockLackDate_", lack);
                double boxNum = part.getDouble("BoxNum_") > 0 ? part.getDouble("BoxNum_") : 1;
                // A month's need is rounded up to whole boxes. Example: target 7 and BoxNum_ 24
                // give 210 / 24 = 8.75, rounded up to 9 boxes, so 216. A BoxNum_ of 0 or less is
                // treated as 1.
                double need = Math.ceil(target * MonthDays / boxNum) * boxNum;
                for (int i = 1; i <= 3; i++) {
                    // The three suggested arrivals fall on the stock-out date, 30 days later and
                    // 60 days later. Each ship date is wayDays earlier, and WarnDays is the number
                    // of days from today to it, negative when the ship date has passed.
                    FastDate arriveBy = lack.inc(Datetime.DateType.Day, (i - 1) * MonthDays);
                    FastDate shipBy = arriveBy.inc(Datetime.DateType.Day, -wayDays);
                    total.setValue("SuggestDate" + i + "_", arriveBy);
                    total.setValue("SuggestShipDate" + i + "_", shipBy);
                    total.setValue("SuggestShipNum" + i + "_", need);
                    total.setValue("WarnDays" + i + "_", shipBy.subtract(Datetime.DateType.Day, today));
                }
                total.post();
            }
            tx.commit();
        }
        DataSet dataOut = new DataSet();
        // Total reports how many products were recounted, which is one row per product.
        dataOut.head().setValue("Total", parts.size());
        return dataOut.setOk();
    }

    /** The product's sales a day over the last days from the site's warehouses (confirmed sales documents). */
    private double dailySales(IHandle handle, String partCode, String group, int days) {
        // Only sales documents dated strictly after today minus the given days count, and only
        // lines from the group's warehouses. The sum is divided by the full number of days,
        // including days with no sales, then rounded.
        double num = JdbcTools.queryDouble(handle, "select ifnull(sum(b.Num_),0) from TranB1H h inner join TranB1B b"
                + " on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_ inner join stockcwlist c on c.CorpNo_=b.CorpNo_ and c.CWCode_=b.CWCode_"
                + " where h.CorpNo_=? and h.Final_=1 and h.TBDate_>? and b.PartCode_=? and c.Group_=?", handle.getCorpNo(),
                new FastDate().inc(Datetime.DateType.Day, -days), partCode, group);
        return Utils.roundTo(num / days, -2);
    }
}
