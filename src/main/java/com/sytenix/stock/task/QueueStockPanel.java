/*
 * Builds a per-company stock dashboard and caches it in one Redis hash for a queued kanban
 * message. execute derives the hash key from the company number, then calls each update method in
 * turn. Each method runs read-only MySQL aggregates over the part, stock and document tables and
 * writes its result as JSON under its own hash field. The in/out statistics method merges nine
 * monthly helper queries into a fixed six-month series. The expiry is set last, after every field
 * has been written.
 */
package com.sytenix.stock.task;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.queue.MessageProps;
import cn.cerc.db.redis.JedisFactory;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.queue.AbstractObjectQueue;

import com.sytenix.stock.services.SvrStockPanel;

import java.util.List;

import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

import redis.clients.jedis.Jedis;

import site.diteng.common.admin.config.kanban.IKanbanQueue;
import site.diteng.common.admin.config.kanban.KanbanConfig;
import site.diteng.common.admin.config.kanban.KanbanQueueData;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.services.cache.BufferType;

@Component
@Description("库存看板数据汇总执行器")
public class QueueStockPanel extends AbstractObjectQueue<KanbanQueueData> implements IKanbanQueue {

    /**
     * Lets the queue base class know which type to build from each message body.
     */
    public Class<KanbanQueueData> getClazz() {
        return KanbanQueueData.class;
    }

    /**
     * Returns true on every path, including when the company number is empty, so each message ends
     * after one pass with no retry signalled to the queue.
     */
    @Override
    public boolean execute(IHandle handle, KanbanQueueData entity, MessageProps props) {
        String corpNo = entity.getCorpNo();
        if (Utils.isEmpty(corpNo)) {
            return true;
        }

        // Every section below writes into this one hash, keyed by the service class's simple name
        // joined with the company number, so a second run for the same company overwrites the same
        // fields in place.
        String key = MemoryBuffer.buildKey(BufferType.getKanBan, new String[]{String.join(".",
                SvrStockPanel.class.getSimpleName(), corpNo), Utils.intToStr(10)});
        // 顶部数据: 库存金额、呆滞库存金额、报废报损金额
        updateTopData(handle, corpNo, key);
        // 中间数据: 生产领料单、完工入库单、库存报损单、库存盘点单
        updateCenterData(handle, corpNo, key);
        // 分类库存预警统计
        updateStockWarnStatis(handle, corpNo, key);
        // 库存呆滞占比(按类别)
        updateDullStockRate(handle, corpNo, key);
        // 库存金额占比(按分类)
        updateStockAmountRate(handle, corpNo, key);
        // 库存供需分析
        updateSupplyDemandAnalysis(handle, corpNo, key);
        // 进出库金额统计
        updateInOutStock(handle, corpNo, key);
        // 设置缓存过期时间
        try (Jedis redis = JedisFactory.getJedis()) {
            // Runs after all hset calls because Redis ignores EXPIRE on a key that does not exist
            // yet; each run also refreshes the timeout for the whole hash.
            redis.expire(key, KanbanConfig.time_out);
        }
        return true;
    }

    /**
     * Reuses the single aggregate row from getStockAmount and adds the BR amount to it, so
     * top_data_ holds all three figures in one JSON record.
     */
    @Description("顶部数据(库存金额、呆滞库存金额、报废报损金额)")
    private void updateTopData(IHandle handle, String corpNo, String key) {
        DataSet dataSet = getStockAmount(handle, corpNo);
        dataSet.setValue("BR_amount_", getBRAmount(handle, corpNo));
        // 更新数据
        try (Jedis redis = JedisFactory.getJedis()) {
            redis.hset(key, "top_data_", dataSet.json());
        }
    }

    /**
     * Stock value is unit price InUP_ times quantity. A part counts as dull when LastUpdate_, or
     * AppDate_ if LastUpdate_ is null, is six or more months old. Only parts with Used_ below 2
     * and nonzero stock are included.
     */
    @Description("库存金额、呆滞库存金额")
    private DataSet getStockAmount(IHandle handle, String corpNo) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select sum(case when ps.Stock_<> 0 then pi.InUP_*ps.Stock_ else 0 end) as stock_amount_,");
        query.add("sum(case when timestampdiff(month,ifnull(ps.LastUpdate_,ps.AppDate_),now())>=6 then pi.InUP_*ps.Stock_ else 0 end) as dull_amount_");
        query.add("from %s pi inner join %s ps on ps.CorpNo_=pi.CorpNo_ and ps.Code_=pi.Code_", "PartInfo", "PartStock");
        query.addWhere().eq("pi.CorpNo_", corpNo)
                .lt("pi.Used_", 2)
                .neq("ps.Stock_", 0)
                .build();
        // The query returns exactly one aggregate row, so the setValue calls below replace the raw
        // sums on that row with rounded values before the query object is returned.
        query.openReadonly();
        query.setValue("stock_amount_", Utils.roundTo(query.getDouble("stock_amount_"), -2));
        query.setValue("dull_amount_", Utils.roundTo(query.getDouble("dull_amount_"), -2));
        return query;
    }

    /**
     * Values BR documents with status 1 by line quantity times the part's current unit price
     * InUP_, not by the amount stored on the document.
     */
    @Description("报废报损金额")
    private double getBRAmount(IHandle handle, String corpNo) {
        Datetime now = new Datetime();
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select sum(b.Num_*pi.InUP_) as BR_amount_ from %s h FORCE INDEX(CorpNo__2)", "TranC2H");
        query.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "TranC2B");
        query.add("inner join %s pi on b.CorpNo_=pi.CorpNo_ and b.PartCode_=pi.Code_", "PartInfo");
        // The window runs from the first day of the same month one year back to the last day of
        // the current month, which is thirteen calendar months when run mid-month.
        query.addWhere().eq("h.CorpNo_", corpNo)
                .between("h.TBDate_", now.inc(Datetime.DateType.Year, -1).toMonthBof(), now.toMonthEof())
                .eq("h.TB_", TBType.BR.name())
                .eq("h.Status_", 1)
                .build();
        query.openReadonly();
        return Utils.roundTo(query.getDouble("BR_amount_"), -2);
    }

    /**
     * Counts today's documents with status 1 per type. The in() filter keeps other types out, and
     * each SUM(CASE…) turns the matching rows into a count per type in a single result row.
     */
    @Description("中间数据(生产领料单、完工入库单、库存报损单、库存盘点单)")
    private void updateCenterData(IHandle handle, String corpNo, String key) {
        Datetime now = new Datetime();
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select sum( case when TB_ = 'BA' then 1 else 0 end ) as BA_num_,");
        query.add("sum( case when TB_ = 'AD' then 1 else 0 end ) as AD_num_,");
        query.add("sum( case when TB_ = 'BR' then 1 else 0 end ) as BR_num_,");
        query.add("sum( case when TB_ = 'AE' then 1 else 0 end ) as AE_num_ from %s ", "TranC2H");
        query.addWhere().eq("CorpNo_", corpNo)
                .between("TBDate_", now.toDayStart(), now.toDayEnd())
                .in("TB_", List.of(TBType.BA.name(),
                        TBType.AD.name(),
                        TBType.BR.name(),
                        TBType.AE.name()))
                .eq("Status_", 1)
                .build();
        query.openReadonly();
        // 汇总信息
        try (Jedis redis = JedisFactory.getJedis()) {
            redis.hset(key, "center_data_", query.json());
        }
    }

    /**
     * Keeps classes with at least one part below its warning level or above its maximum stock. A
     * threshold of zero disables that test for the part, and each class is ranked by its total
     * stock.
     */
    @Description("分类库存预警统计")
    private void updateStockWarnStatis(IHandle handle, String corpNo, String key) {
        // 转义单引号与反斜杠，防止拼接进SQL时被注入
        String safeCorpNo = corpNo.replace("\\", "\\\\").replace("'", "''");
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select pi.Class1_,sum(ps.Stock_) as stock_ from %s pi", "PartInfo");
        query.add("inner join %s ps on ps.CorpNo_=pi.CorpNo_ and ps.Code_=pi.Code_", "PartStock");
        // Unlike the other queries, this one builds its WHERE clause by string formatting, which
        // is why the company number is escaped first.
        query.add("where pi.CorpNo_='%s' and pi.Used_< 2 and pi.UPControl_>=0 and (", safeCorpNo);
        query.add("(ps.WarnNum_<> 0 and ps.AvaiStock_< ps.WarnNum_)");
        query.add("or (ps.MaxStock_<> 0 and ps.AvaiStock_> ps.MaxStock_))");
        query.add("group by pi.Class1_ order by stock_ desc");
        // Limits the result to the six classes with the most stock, since rows are ordered by
        // stock_ descending.
        query.setMaximum(6);
        query.openReadonly();
        try (Jedis jedis = JedisFactory.getJedis()) {
            jedis.hset(key, "stock_warn_statis_", query.json());
        }
    }

    /**
     * Turns the dull quantity per class into percentage strings. The largest four classes each get
     * their own share, and the rest are folded into one "其他" row.
     */
    @Description("库存呆滞占比(按类别)")
    private void updateDullStockRate(IHandle handle, String corpNo, String key) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select pi.Class1_,");
        query.add("sum(case when timestampdiff(month,ifnull(ps.LastUpdate_,ps.AppDate_),now())>=6 then ps.Stock_ else 0 end) as dull_stock_");
        query.add("from %s pi", "PartInfo");
        query.add("inner join %s ps on ps.CorpNo_=pi.CorpNo_ and ps.Code_=pi.Code_", "PartStock");
        query.addWhere().eq("pi.CorpNo_", corpNo)
                .lt("pi.Used_", 2)
                .neq("ps.Stock_", 0)
                .build();
        query.add("group by CLass1_");
        query.add("order by dull_stock_ desc");
        query.openReadonly();
        DataSet dataSet = new DataSet();
        // The total is taken over all class rows before the loop and is the denominator for every
        // rate.
        double sumDullStock = query.records().stream().mapToDouble((item) -> item.getDouble("dull_stock_")).sum();
        // With no dull stock the total is zero. Skipping the loop avoids dividing by zero and
        // stores an empty list.
        if (sumDullStock > 0) {
            query.first();
            double totalRate = 0;
            while (query.fetch()) {
                // Once past the fourth class, the remaining classes get one row whose rate is 100
                // minus the rounded rates already emitted, so the shares add up to 100. Example:
                // with a total of 200 and classes at 100, 50, 30 and 10, the rates are 50, 25, 15
                // and 5, and a fifth class produces "其他" at 5%. With four classes or fewer, no
                // such row is added.
                if (query.recNo() > 4) {
                    dataSet.append().setValue("Class1_", Lang.as("其他"))
                            .setValue("rate_", Utils.roundTo(100 - totalRate, -2) + "%");
                    break;
                }

                // The rate is rounded before it is added to totalRate, so the remainder row
                // absorbs the rounding differences.
                double rate = Utils.roundTo((query.getDouble("dull_stock_") / sumDullStock) * 100, -2);
                totalRate += rate;
                dataSet.append()
                    .setValue("Class1_", query.current().hasValue("Class1_") ? query.getString("Class1_") : Lang.as("未知"))
                    .setValue("rate_", rate + "%");
            }
        }
        try (Jedis jedis = JedisFactory.getJedis()) {
            jedis.hset(key, "dull_stock_rate_", dataSet.json());
        }
    }

    /**
     * Gives each class its stock value, highest first. The first nine classes appear by name, and
     * everything after them is merged into a "其他" row.
     */
    @Description("库存金额占比(按分类)")
    private void updateStockAmountRate(IHandle handle, String corpNo, String key) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select pi.Class1_,sum(case when ps.Stock_<> 0 then ps.Stock_ else 0 end) as stock_,");
        query.add("sum(case when ps.Stock_<> 0 then pi.InUP_*ps.Stock_ else 0 end) as stock_amount_ from %s pi", "PartInfo");
        query.add("inner join %s ps on ps.CorpNo_=pi.CorpNo_ and ps.Code_=pi.Code_", "PartStock");
        query.addWhere().eq("pi.CorpNo_", corpNo)
                .lt("pi.Used_", 2)
                .neq("ps.Stock_", 0)
                .build();
        query.add("group by CLass1_");
        query.add("order by stock_amount_ desc");
        query.openReadonly();
        DataSet dataSet = new DataSet();
        // Sums the raw, unrounded amounts of all classes. This total is used both to skip the loop
        // when it is zero and to compute the remainder.
        double totalStockAmount = query.records().stream().mapToDouble((item) -> item.getDouble("stock_amount_")).sum();
        if (totalStockAmount > 0) {
            query.first();
            double accumulateStockAmount = 0;
            while (query.fetch()) {
                // The remainder equals the raw total minus the rounded amounts already emitted.
                // Example: a total of 1000 with nine listed classes summing to 940 gives "其他" 60.
                if (query.recNo() > 9) {
                    dataSet.append().setValue("Class1_", Lang.as("其他"))
                            .setValue("stock_amount_", Utils.roundTo(totalStockAmount - accumulateStockAmount, -2));
                    break;
                }

                double stockAmount = Utils.roundTo(query.getDouble("stock_amount_"), -2);
                accumulateStockAmount += stockAmount;
                dataSet.append()
                    .setValue("Class1_", query.current().hasValue("Class1_") ? query.getString("Class1_") : Lang.as("未知"))
                    .setValue("stock_amount_", stockAmount);
            }
        }
        try (Jedis jedis = JedisFactory.getJedis()) {
            jedis.hset(key, "stock_amount_rate_", dataSet.json());
        }
    }

    /**
     * Takes up to 100 active parts, ordered by LastUpdate_, and computes a suggested demand
     * quantity for each row before storing the whole result set.
     */
    @Description("库存供需分析")
    private void updateSupplyDemandAnalysis(IHandle handle, String corpNo, String key) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select pi.Code_,pi.Desc_,pi.Spec_,ps.Stock_,pi.Unit_,pi.BoxNum_ as Rate1_,");
        query.add("ps.PurNum_,ps.MakeNum_,ps.WarnNum_,ps.OrdNum_,ps.PlanNum_,ps.MaxStock_,pi.BoxPurchase_ from %s pi", "PartInfo");
        query.add("inner join %s ps on ps.CorpNo_=pi.CorpNo_ and ps.Code_=pi.Code_", "PartStock");
        query.addWhere().eq("pi.CorpNo_", corpNo)
                .lt("pi.Used_", 2)
                .build();
        query.add("order by ps.LastUpdate_");
        query.setMaximum(100);
        query.openReadonly();
        query.first();
        while (query.fetch()) {
            // num1 is what is on hand or coming in (stock plus purchase and production
            // quantities). num2 is what is reserved or required (warning level plus ordered and
            // planned quantities).
            double num1 = query.getDouble("Stock_") + query.getDouble("PurNum_") + query.getDouble("MakeNum_");
            double num2 = query.getDouble("WarnNum_") + query.getDouble("OrdNum_") + query.getDouble("PlanNum_");
            double balanceNum = num1 - num2;
            double reqNum = 0;

            // Demand is suggested only when supply falls short. Example: stock 10 against warning
            // 20 and ordered 5 gives a balance of -15, so with MaxStock_ 50 the demand is 50 - 20
            // + 15 = 45.
            if (balanceNum < 0) {
                // 预测需求数量 = 最大库存量-告警量-可用库存量
                reqNum = query.getDouble("MaxStock_") - query.getDouble("WarnNum_") - balanceNum;
                // For box-purchased parts with more than one unit per box, the quantity is moved
                // to a whole number of boxes. With a maximum stock set it is truncated down, so it
                // does not go past the maximum: 45 with boxes of 12 becomes 36. With no maximum it
                // is rounded up to cover the shortfall: 15 becomes 24.
                if (query.getBoolean("BoxPurchase_")) {
                    double boxNum = query.getDouble("Rate1_");
                    if (boxNum > 1) {
                        if (query.getDouble("MaxStock_") != 0) {
                            reqNum = Utils.trunc(reqNum / boxNum) * boxNum;
                        } else {
                            reqNum = Utils.ceil(reqNum / boxNum) * boxNum;
                        }
                    }
                }
            }

            if (query.getDouble("BalanceNum_") <= 0) {
                query.setValue("DANum_", reqNum);
            }
        }
        // Stores the query itself, so the JSON carries the selected columns plus any DANum_ values
        // set on its rows in the loop.
        try (Jedis jedis = JedisFactory.getJedis()) {
            jedis.hset(key, "supply_demand_analysis", query.json());
        }
    }

    /**
     * Produces six monthly rows, oldest first, holding total inbound and outbound document
     * amounts. The series starts at the first day of the month five months before now and ends on
     * the last day of the current month.
     */
    @Description("进出库金额统计")
    private void updateInOutStock(IHandle handle, String corpNo, String key) {
        DataSet dataSet = new DataSet();
        DataRow headIn = new DataRow();
        Datetime now = new Datetime();
        int months = 6;
        Datetime dateTo = now.toMonthEof(), dateFrom = now.inc(Datetime.DateType.Month, 1 - months).toMonthBof();
        headIn.setValue("DateTo_", dateTo);
        headIn.setValue("DateFrom_", dateFrom);

        // Pre-fills every month with zero amounts, so months without any documents still appear.
        // The yyyy-MM labels match the date_ column built by the helper queries, which lets locate
        // find them.
        for (int i = months - 1; i >= 0; i--) {
            dataSet.append()
                    .setValue("date_", dateTo.inc(Datetime.DateType.Month, -i).format("yyyy-MM"))
                    .setValue("in_amount_", 0)
                    .setValue("out_amount_", 0);
        }

        // Each source is queried once for the whole window. The loop below then looks up each
        // month in every result instead of querying per month.
        DataSet inA2H = getInA2HByMonth(handle, corpNo, dateFrom, dateTo);
        DataSet inB2H = getInB2HByMonth(handle, corpNo, dateFrom, dateTo);
        DataSet inC2H = getInC2HByMonth(handle, corpNo, dateFrom, dateTo);
        DataSet outB1H = getOutB1HByMonth(handle, corpNo, dateFrom, dateTo);
        DataSet outA2H = getOutA2HByMonth(handle, corpNo, dateFrom, dateTo);
        DataSet outB2H = getOutB2HByMonth(handle, corpNo, dateFrom, dateTo);
        DataSet outC2H = getOutC2HByMonth(handle, corpNo, dateFrom, dateTo);
        DataSet AE_Amount = getAEInOutAmount(handle, corpNo, dateFrom, dateTo);
        DataSet AL_Amount = getALInOutAmount(handle, corpNo, dateFrom, dateTo);

        // Each locate positions its source data set on the matching month, which is why the
        // getDouble that follows reads that month's value. When a month is missing from a source,
        // that source adds nothing for it.
        dataSet.first();
        while (dataSet.fetch()) {
            // 进出单据对应金额合并
            if (inA2H.locate("date_", dataSet.getString("date_"))) {
                dataSet.setValue("in_amount_", Utils.roundTo(dataSet.getDouble("in_amount_") + inA2H.getDouble("A2H_in_amount_"), -2));
            }

            if (inB2H.locate("date_", dataSet.getString("date_"))) {
                dataSet.setValue("in_amount_", Utils.roundTo(dataSet.getDouble("in_amount_") + inB2H.getDouble("B2H_in_amount_"), -2));
            }

            if (inC2H.locate("date_", dataSet.getString("date_"))) {
                dataSet.setValue("in_amount_", Utils.roundTo(dataSet.getDouble("in_amount_") + inC2H.getDouble("C2H_in_amount_"), -2));
            }

            if (outB1H.locate("date_", dataSet.getString("date_"))) {
                dataSet.setValue("out_amount_", Utils.roundTo(dataSet.getDouble("out_amount_") + outB1H.getDouble("B1H_out_amount_"), -2));
            }

            if (outA2H.locate("date_", dataSet.getString("date_"))) {
                dataSet.setValue("out_amount_", Utils.roundTo(dataSet.getDouble("out_amount_") + outA2H.getDouble("A2H_out_amount_"), -2));
            }

            if (outB2H.locate("date_", dataSet.getString("date_"))) {
                dataSet.setValue("out_amount_", Utils.roundTo(dataSet.getDouble("out_amount_") + outB2H.getDouble("B2H_out_amount_"), -2));
            }

            if (outC2H.locate("date_", dataSet.getString("date_"))) {
                dataSet.setValue("out_amount_", Utils.roundTo(dataSet.getDouble("out_amount_") + outC2H.getDouble("C2H_out_amount_"), -2));
            }

            // Stocktake and assembly documents feed both columns. Their positive or type-1 part is
            // added to the inbound amount.
            if (AE_Amount.locate("date_", dataSet.getString("date_"))) {
                dataSet.setValue("in_amount_", Utils.roundTo(dataSet.getDouble("in_amount_") + AE_Amount.getDouble("AE_in_amount_"), -2));
            }

            if (AL_Amount.locate("date_", dataSet.getString("date_"))) {
                dataSet.setValue("in_amount_", Utils.roundTo(dataSet.getDouble("in_amount_") + AL_Amount.getDouble("AL_in_amount_"), -2));
            }

            // The outbound part of a stocktake is a sum of negative line amounts, so its absolute
            // value is added. The assembly outbound sum is treated the same way.
            if (AE_Amount.locate("date_", dataSet.getString("date_"))) {
                dataSet.setValue("out_amount_", Utils.roundTo(dataSet.getDouble("out_amount_") +  Math.abs(AE_Amount.getDouble("AE_out_amount_")), -2));
            }

            if (AL_Amount.locate("date_", dataSet.getString("date_"))) {
                dataSet.setValue("out_amount_", Utils.roundTo(dataSet.getDouble("out_amount_") + Math.abs(AL_Amount.getDouble("AL_out_amount_")), -2));
            }
        }

        try (Jedis jedis = JedisFactory.getJedis()) {
            jedis.hset(key, "inout_stock_", dataSet.json());
        }
    }

    /**
     * Each monthly helper joins a document head table to its line table, filters by company, date
     * window, document type and status 1, and sums the line amounts per month.
     */
    @Description("获取出库B1H：BC单")
    private DataSet getOutB1HByMonth(IHandle handle, String corpNo, Datetime dateFrom, Datetime dateTo) {
        MysqlQuery query = new MysqlQuery(handle);
        // The format string is processed with the table-name argument, so '%%Y-%%m' reaches MySQL
        // as '%Y-%m', giving month keys in the form yyyy-MM.
        query.add("select date_format(h.TBDate_,'%%Y-%%m') as date_, sum(b.OriAmount_) as B1H_out_amount_ from %s h", "TranB1H");
        query.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "TranB1B");
        query.addWhere().eq("h.CorpNo_", corpNo)
                .between("h.TBDate_", dateFrom, dateTo)
                .eq("h.TB_", TBType.BC.name())
                .eq("h.Status_", 1)
                .build();
        query.add("group by date_");
        query.add("order by date_");
        query.openReadonly();
        return query;
    }

    @Description("获取出库A2H：BG单")
    private DataSet getOutA2HByMonth(IHandle handle, String corpNo, Datetime dateFrom, Datetime dateTo) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select date_format(h.TBDate_,'%%Y-%%m') as date_, sum(b.OriAmount_) as A2H_out_amount_ from %s h", "TranA2H");
        query.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "TranA2B");
        query.addWhere().eq("h.CorpNo_", corpNo)
                .between("h.TBDate_", dateFrom, dateTo)
                .eq("h.TB_", TBType.BG.name())
                .eq("h.Status_", 1)
                .build();
        query.add("group by date_");
        query.add("order by date_");
        query.openReadonly();
        return query;
    }

    @Description("获取出库B2H：BE单")
    private DataSet getOutB2HByMonth(IHandle handle, String corpNo, Datetime dateFrom, Datetime dateTo) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select date_format(h.TBDate_,'%%Y-%%m') as date_, sum(b.OriAmount_) as B2H_out_amount_ from %s h", "TranB2H");
        query.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "TranB2B");
        query.addWhere().eq("h.CorpNo_", corpNo)
                .between("h.TBDate_", dateFrom, dateTo)
                .eq("h.TB_", TBType.BE.name())
                .eq("h.Status_", 1)
                .build();
        query.add("group by date_");
        query.add("order by date_");
        query.openReadonly();
        return query;
    }

    @Description("获取出库C2H：BR、BA、BO、BI单")
    private DataSet getOutC2HByMonth(IHandle handle, String corpNo, Datetime dateFrom, Datetime dateTo) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select date_format(h.TBDate_,'%%Y-%%m') as date_, sum(b.OriAmount_) as C2H_out_amount_ from %s h", "TranC2H");
        query.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "TranC2B");
        query.addWhere().eq("h.CorpNo_", corpNo)
                .between("h.TBDate_", dateFrom, dateTo)
                .in("h.TB_", List.of(TBType.BR.name(), TBType.BA.name(), TBType.BO.name(), TBType.BI.name()))
                .eq("h.Status_", 1)
                .build();
        query.add("group by date_");
        query.add("order by date_");
        query.openReadonly();
        return query;
    }

    /**
     * The inbound helpers also require Final_ to be true, a filter the outbound helpers do not
     * apply.
     */
    @Description("获取进库A2H：AA、AB单")
    private DataSet getInA2HByMonth(IHandle handle, String corpNo, Datetime dateFrom, Datetime dateTo) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select date_format(h.TBDate_,'%%Y-%%m') as date_, sum(b.OriAmount_) as A2H_in_amount_ from %s h", "TranA2H");
        query.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "TranA2B");
        query.addWhere().eq("h.CorpNo_", corpNo)
                .between("h.TBDate_", dateFrom, dateTo)
                .in("h.TB_", List.of(TBType.AA.name(), TBType.AB.name()))
                .eq("h.Status_", 1)
                .eq("h.Final_", true)
                .build();
        query.add("group by date_");
        query.add("order by date_");
        query.openReadonly();
        return query;
    }

    @Description("获取进库B2H：AG、AI单")
    private DataSet getInB2HByMonth(IHandle handle, String corpNo, Datetime dateFrom, Datetime dateTo) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select date_format(h.TBDate_,'%%Y-%%m') as date_, sum(b.OriAmount_) as B2H_in_amount_ from %s h", "TranB2H");
        query.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "TranB2B");
        query.addWhere().eq("h.CorpNo_", corpNo)
                .between("h.TBDate_", dateFrom, dateTo)
                .in("h.TB_", List.of(TBType.AG.name(), TBType.AI.name()))
                .eq("h.Status_", 1)
                .eq("h.Final_", true)
                .build();
        query.add("group by date_");
        query.add("order by date_");
        query.openReadonly();
        return query;
    }

    @Description("获取进库C2H：AD、AO单")
    private DataSet getInC2HByMonth(IHandle handle, String corpNo, Datetime dateFrom, Datetime dateTo) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select date_format(h.TBDate_,'%%Y-%%m') as date_, sum(b.OriAmount_) as C2H_in_amount_ from %s h", "TranC2H");
        query.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "TranC2B");
        query.addWhere().eq("h.CorpNo_", corpNo)
                .between("h.TBDate_", dateFrom, dateTo)
                .in("h.TB_", List.of(TBType.AD.name(), TBType.AO.name()))
                .eq("h.Status_", 1)
                .eq("h.Final_", true)
                .build();
        query.add("group by date_");
        query.add("order by date_");
        query.openReadonly();
        return query;
    }

    /**
     * Splits stocktake line amounts by sign in a single pass: negatives go to AE_out_amount_ and
     * positives to AE_in_amount_.
     */
    @Description("获取盘点单的进出库金额汇总")
    private DataSet getAEInOutAmount(IHandle handle, String corpNo, Datetime dateFrom, Datetime dateTo) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select date_format(h.TBDate_,'%Y-%m') as date_,");
        query.add("sum(case when b.OriAmount_< 0 then b.OriAmount_ else 0 end) as AE_out_amount_,");
        query.add("sum(case when b.OriAmount_> 0 then b.OriAmount_ else 0 end) as AE_in_amount_");
        query.add("from %s h inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "TranC2H", "TranC2B");
        query.addWhere().eq("h.CorpNo_", corpNo)
                .between("h.TBDate_", dateFrom, dateTo)
                .eq("h.TB_", TBType.AE.name())
                .eq("h.Status_", 1)
                .build();
        query.add("group by date_");
        query.add("order by date_");
        query.openReadonly();
        return query;
    }

    /**
     * Splits assembly line amounts by the line's Type_: Type_ 0 goes to AL_out_amount_ and Type_ 1
     * to AL_in_amount_. Lines of any other type are counted in neither column.
     */
    @Description("获取拆装单的进出库金额汇总")
    private DataSet getALInOutAmount(IHandle handle, String corpNo, Datetime dateFrom, Datetime dateTo) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select date_format(h.TBDate_,'%Y-%m') as date_,");
        query.add("sum(case when b.Type_=0 then b.OriAmount_ else 0 end) as AL_out_amount_,");
        query.add("sum(case when b.Type_=1 then b.OriAmount_ else 0 end) as AL_in_amount_");
        query.add("from %s h inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "TranD2H", "TranD2B");
        query.addWhere().eq("h.CorpNo_", corpNo)
                .between("h.TBDate_", dateFrom, dateTo)
                .eq("h.TB_", TBType.AL.name())
                .eq("h.Status_", 1)
                .build();
        query.add("group by date_");
        query.add("order by date_");
        query.openReadonly();
        return query;
    }

}
