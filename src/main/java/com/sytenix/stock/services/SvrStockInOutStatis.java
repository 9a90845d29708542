/*
 * Serves dashboard counts for stock management, each limited to the corporation number of the
 * calling handle: today's outbound and inbound document counts, today's purchase orders, stock
 * warnings, active suppliers, the top item classes, and twelve-month inbound and outbound totals.
 * Each public method first reads a Redis entry under a key built from its own name and the
 * corporation number. It returns the parsed JSON when that holds at least one row; otherwise it
 * queries MySQL and caches the result for 300 seconds. The daily and monthly totals write a
 * "from"/"to" range into the caller's headIn row, then call private helpers that read that range
 * back, so the range must be set before any helper runs. Each helper counts only documents with
 * status 1, filtered by document type codes from TBType.
 */
package com.sytenix.stock.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.redis.JedisFactory;
import cn.cerc.mis.core.IService;
import cn.cerc.mis.other.MemoryBuffer;

import java.util.List;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import redis.clients.jedis.Jedis;

import site.diteng.common.admin.other.TBType;

@Component
@Scope("prototype")
@Description("库存管理MC统计")
public class SvrStockInOutStatis implements IService {
    /**
     * Expiry in seconds for every Redis entry written by setex below: 60 * 5 = 300, so a statistic
     * can lag the database by up to five minutes.
     */
    private static final int TIMEOUT_5_MINUTES = 60 * 5;

    /**
     * Returns one row with outTotal, the sum of four counts of status-1 documents dated today,
     * taken from the B1H, A2H, B2H and C2H tables, each restricted to its own outbound type codes.
     */
    @Description("当天出库单据数量")
    public DataSet getOutToday(IHandle handle, DataRow headIn) {
        String serviceCode = "getOutToday";
        String bufferKey = String.join(".", serviceCode, handle.getCorpNo());
        // The key joins the method name and the corporation number with a dot, so each corporation
        // and each statistic get separate cache entries.
        String key = MemoryBuffer.buildObjectKey(this.getClass(), bufferKey, 10);
        String cache = null;
        try (Jedis conn = JedisFactory.getJedis()) {
            cache = conn.get(key);
        }
        DataSet dataSet = new DataSet();
        // 有缓存，则直接使用
        if (!Utils.isEmpty(cache)) {
            dataSet.setJson(cache);
            if (dataSet.size() > 0)
                return dataSet.setState(1);
        }
        // 无缓存，则查询并更新
        Datetime from = new Datetime().toDayStart();
        Datetime to = new Datetime().toDayEnd();
        headIn.setValue("from", from);
        headIn.setValue("to", to);

        // Each helper runs its own count query; for example, counts of 3, 2, 0 and 5 give outTotal
        // 10.
        int outTotal = 0;
        int b1hOutTotal = this.getOutB1H(handle, headIn);
        outTotal += b1hOutTotal;
        int a2hOutTotal = this.getOutA2H(handle, headIn);
        outTotal += a2hOutTotal;
        int b2hOutTotal = this.getOutB2H(handle, headIn);
        outTotal += b2hOutTotal;
        int c2hOutTotal = this.getOutC2H(handle, headIn);
        outTotal += c2hOutTotal;

        // 统计今日出库单据
        dataSet.append().setValue("outTotal", outTotal);
        // 将新的值放入缓存
        try (Jedis conn = JedisFactory.getJedis()) {
            // Caches the single-row result, so later calls within 300 seconds return it without
            // querying MySQL.
            conn.setex(key, TIMEOUT_5_MINUTES, dataSet.json());
        }
        return dataSet.setState(1);
    }

    /**
     * Uses the same cache-then-query flow as getOutToday, but sums three inbound counts from the
     * A2H, B2H and C2H tables and returns the total as inTotal.
     */
    @Description("当天入库单据数量")
    public DataSet getInToday(IHandle handle, DataRow headIn) {
        String serviceCode = "getInToday";
        String bufferKey = String.join(".", serviceCode, handle.getCorpNo());
        String key = MemoryBuffer.buildObjectKey(this.getClass(), bufferKey, 10);
        String cache = null;
        try (Jedis conn = JedisFactory.getJedis()) {
            cache = conn.get(key);
        }
        DataSet dataSet = new DataSet();
        // 有缓存，则直接使用
        if (!Utils.isEmpty(cache)) {
            dataSet.setJson(cache);
            if (dataSet.size() > 0)
                return dataSet.setState(1);
        }
        // 无缓存，则查询并更新
        Datetime from = new Datetime().toDayStart();
        // Here the upper bound is the current moment rather than the end of the day, so the range
        // runs from the start of today until the time of the call.
        Datetime to = new Datetime();
        headIn.setValue("from", from);
        headIn.setValue("to", to);

        int inTotal = 0;
        int a2hInTotal = this.getInA2H(handle, headIn);
        inTotal += a2hInTotal;
        int b2hInTotal = this.getInB2H(handle, headIn);
        inTotal += b2hInTotal;
        int c2hInTotal = this.getInC2H(handle, headIn);
        inTotal += c2hInTotal;

        // 统计今日入库单据
        dataSet.append().setValue("inTotal", inTotal);
        // 将新的值放入缓存
        try (Jedis conn = JedisFactory.getJedis()) {
            conn.setex(key, TIMEOUT_5_MINUTES, dataSet.json());
        }
        return dataSet.setState(1);
    }

    /**
     * Counts TranDEH rows of this corporation dated today with Status_ greater than 0, and returns
     * the query's single row, column num, as the data set.
     */
    @Description("在线采购订单(当天)")
    public DataSet getOnlinePurCount(IHandle handle, DataRow headIn) {
        String serviceCode = "getOnlinePurCount";
        String bufferKey = String.join(".", serviceCode, handle.getCorpNo());
        String key = MemoryBuffer.buildObjectKey(this.getClass(), bufferKey, 10);
        String cache = null;
        try (Jedis conn = JedisFactory.getJedis()) {
            cache = conn.get(key);
        }
        DataSet dataSet = new DataSet();
        // 有缓存，则直接使用
        if (!Utils.isEmpty(cache)) {
            dataSet.setJson(cache);
            if (dataSet.size() > 0)
                return dataSet.setState(1);
        }
        // 无缓存，则查询并更新
        Datetime now = new Datetime();
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select count(*) num from %s", "TranDEH");
        ds.addWhere().eq("CorpNo_", handle.getCorpNo())
                .between("TBDate_", now.toDayStart(), now.toDayEnd()).gt("Status_", 0).build();
        ds.openReadonly();
        // 将查询结果放入缓存
        try (Jedis conn = JedisFactory.getJedis()) {
            // The query data set itself is serialized and cached, so a cache hit returns the same
            // single num column.
            conn.setex(key, TIMEOUT_5_MINUTES, ds.json());
        }
        return ds.setState(1);
    }

    /**
     * Returns one row, warn_num_, counting parts joined to their stock row by corporation and
     * code. A part counts when its Used_ is below 2, UPControl_ is at least 0, and available stock
     * is either under a nonzero warning level or over a nonzero maximum. A zero WarnNum_ or
     * MaxStock_ switches that side of the check off.
     */
    @Description("库存不足预警")
    public DataSet getStockWarn(IHandle handle, DataRow headIn) {
        String serviceCode = "getStockWarn";
        String bufferKey = String.join(".", serviceCode, handle.getCorpNo());
        String key = MemoryBuffer.buildObjectKey(this.getClass(), bufferKey, 10);
        String cache = null;
        try (Jedis conn = JedisFactory.getJedis()) {
            cache = conn.get(key);
        }
        DataSet dataSet = new DataSet();
        // 有缓存，则直接使用
        if (!Utils.isEmpty(cache)) {
            dataSet.setJson(cache);
            if (dataSet.size() > 0)
                return dataSet.setState(1);
        }
        // 无缓存，则查询并更新
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select count(*) as warn_num_ from %s pi", "PartInfo");
        ds.add("inner join %s ps on ps.CorpNo_=pi.CorpNo_ and ps.Code_=pi.Code_", "PartStock");
        // The WHERE clause is written by hand because its condition mixes columns of both joined
        // tables; the trailing "and" joins it to the bracketed condition on the next line.
        ds.add("where pi.CorpNo_='%s' and", handle.getCorpNo());
        // Example: a part with WarnNum_ 10 and AvaiStock_ 4 counts; a part with WarnNum_ 0 and
        // MaxStock_ 0 never counts, whatever its stock.
        ds.add("(pi.Used_< 2 and pi.UPControl_>=0 and ((ps.WarnNum_<> 0 and ps.AvaiStock_< ps.WarnNum_) or (ps.MaxStock_<> 0 and ps.AvaiStock_> ps.MaxStock_)))");
        ds.openReadonly();
        // 将查询结果放入缓存
        try (Jedis conn = JedisFactory.getJedis()) {
            conn.setex(key, TIMEOUT_5_MINUTES, ds.json());
        }
        return ds.setState(1);
    }

    /**
     * Counts supinfo rows of this corporation whose Disable_ is false, and returns them as column
     * num in one row.
     */
    @Description("采购供应商汇总")
    public DataSet getSupPurCount(IHandle handle, DataRow headIn) {
        String serviceCode = "getSupPurCount";
        String bufferKey = String.join(".", serviceCode, handle.getCorpNo());
        String key = MemoryBuffer.buildObjectKey(this.getClass(), bufferKey, 10);
        String cache = null;
        try (Jedis conn = JedisFactory.getJedis()) {
            cache = conn.get(key);
        }
        DataSet dataSet = new DataSet();
        // 有缓存，则直接使用
        if (!Utils.isEmpty(cache)) {
            dataSet.setJson(cache);
            if (dataSet.size() > 0)
                return dataSet.setState(1);
        }
        // 无缓存，则查询并更新
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select count(*) num from %s", "supinfo");
        ds.addWhere().eq("CorpNo_", handle.getCorpNo())
                .eq("Disable_", false).build();
        ds.openReadonly();
        // 将查询结果放入缓存
        try (Jedis conn = JedisFactory.getJedis()) {
            conn.setex(key, TIMEOUT_5_MINUTES, ds.json());
        }
        return ds.setState(1);
    }

    /**
     * Returns up to five rows, largest counts first. Each row holds name_ (a Class1_ value) and
     * value_ (how many PartInfo rows carry it). Parts with a null or empty Class1_ are left out.
     * Unlike the other public methods, it marks the result with setOk rather than setState(1).
     */
    @Description("按分类统计商品")
    public DataSet getStockByClass(IHandle handle, DataRow headIn) {
        String serviceCode = "getStockByClass";
        String bufferKey = String.join(".", serviceCode, handle.getCorpNo());
        String key = MemoryBuffer.buildObjectKey(SvrStockInOutStatis.class, bufferKey, 10);
        String cache = null;
        try (Jedis conn = JedisFactory.getJedis()) {
            cache = conn.get(key);
        }
        DataSet dataSet = new DataSet();
        // 有缓存，则直接使用
        if (!Utils.isEmpty(cache)) {
            dataSet.setJson(cache);
            if (dataSet.size() > 0)
                return dataSet.setOk();
        }
        // 无缓存，则查询并更新
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select Class1_ as name_,count(*) as value_ from %s", "PartInfo");
        ds.addWhere().eq("CorpNo_", handle.getCorpNo())
                .isNull("Class1_", false)
                .neq("Class1_", "").build();
        // The group by and order by clauses are added after the built WHERE, so they follow it in
        // the SQL; they refer to the select aliases name_ and value_, which MySQL accepts in these
        // clauses.
        ds.add("group by name_");
        ds.add("order by value_ desc");
        // setMaximum caps the rows read at five, so together with the descending order only the
        // five most common classes are kept.
        ds.setMaximum(5);
        ds.openReadonly();
        // 将查询结果放入缓存
        try (Jedis conn = JedisFactory.getJedis()) {
            conn.setex(key, TIMEOUT_5_MINUTES, ds.json());
        }
        return ds.setOk();
    }

    /**
     * Returns twelve rows, one per month from eleven months back up to the current month. Each row
     * holds date_ as yyyy-MM and stock_in_total_, the sum of that month's inbound documents from
     * the A2H, B2H and C2H tables.
     */
    @Description("进库汇总")
    public DataSet getStockInTotal(IHandle handle, DataRow headIn) {
        String serviceCode = "getStockInTotal";
        String bufferKey = String.join(".", serviceCode, handle.getCorpNo());
        String key = MemoryBuffer.buildObjectKey(this.getClass(), bufferKey, 10);
        String cache = null;
        try (Jedis conn = JedisFactory.getJedis()) {
            cache = conn.get(key);
        }
        DataSet dataSet = new DataSet();
        // 有缓存，则直接使用
        if (!Utils.isEmpty(cache)) {
            dataSet.setJson(cache);
            if (dataSet.size() > 0)
                return dataSet.setState(1);
        }

        // 无缓存，则查询并更新
        // 查询最近12个月的日期
        final int monthRange = 12;
        Datetime to = new Datetime();
        // Steps back eleven months and moves to the first day of that month at day start, so with
        // monthRange 12 the range holds eleven full months plus the current partial one.
        Datetime from = new Datetime().inc(Datetime.DateType.Month, -monthRange + 1).toMonthBof().toDayStart();
        headIn.setValue("to", to);
        headIn.setValue("from", from);

        // 初始化最近12个月每月的汇总记录
        for (int i = monthRange - 1; i >= 0; i--) {
            // The yyyy-MM text must match the date_ produced by the SQL date_format '%Y-%m',
            // because the merge below matches rows on that string.
            dataSet.append().setValue("date_", to.inc(Datetime.DateType.Month, -i).cut(Datetime.DateType.Day).format("yyyy-MM")).
                    setValue("stock_in_total_", 0);
        }

        // Each helper returns one row per month that has documents, so months with none are simply
        // absent from its result.
        DataSet inA2HDs = this.getInA2HByMonth(handle, headIn);
        DataSet inB2HDs = this.getInB2HByMonth(handle, headIn);
        DataSet inC2HDs = this.getInC2HByMonth(handle, headIn);

        // For each month row, locate moves the helper's cursor to the row with the same date_.
        // When found, that count is added; when not, the total keeps its value. Example: a month
        // with 4 A2H, no B2H row and 1 C2H gives stock_in_total_ 5.
        dataSet.first();
        while (dataSet.fetch()) {
            if (inA2HDs.locate("date_", dataSet.getString("date_")))
                dataSet.setValue("stock_in_total_", dataSet.getInt("stock_in_total_") + inA2HDs.getInt("A2H_total_"));
            if (inB2HDs.locate("date_", dataSet.getString("date_")))
                dataSet.setValue("stock_in_total_", dataSet.getInt("stock_in_total_") + inB2HDs.getInt("B2H_total_"));
            if (inC2HDs.locate("date_", dataSet.getString("date_")))
                dataSet.setValue("stock_in_total_", dataSet.getInt("stock_in_total_") + inC2HDs.getInt("C2H_total_"));
        }
        // 将汇总结果放入缓存
        try (Jedis conn = JedisFactory.getJedis()) {
            conn.setex(key, TIMEOUT_5_MINUTES, dataSet.json());
        }
        // Like the daily methods, the monthly summaries return the data set with state 1.
        return dataSet.setState(1);
    }

    /**
     * Uses the same twelve-month layout as getStockInTotal, but stock_out_total_ sums the outbound
     * counts from B1H, A2H, B2H and C2H for each month.
     */
    @Description("出库汇总")
    public DataSet getStockOutTotal(IHandle handle, DataRow headIn) {
        String serviceCode = "getStockOutTotal";
        String bufferKey = String.join(".", serviceCode, handle.getCorpNo());
        String key = MemoryBuffer.buildObjectKey(this.getClass(), bufferKey, 10);
        String cache = null;
        try (Jedis conn = JedisFactory.getJedis()) {
            cache = conn.get(key);
        }
        DataSet dataSet = new DataSet();
        // 有缓存，则直接使用
        if (!Utils.isEmpty(cache)) {
            dataSet.setJson(cache);
            if (dataSet.size() > 0)
                return dataSet.setState(1);
        }
        // 无缓存，则查询并更新
        // 查询最近12个月的日期
        final int monthRange = 12;
        Datetime to = new Datetime();
        Datetime from = new Datetime().inc(Datetime.DateType.Month, -monthRange + 1).toMonthBof().toDayStart();
        headIn.setValue("to", to);
        headIn.setValue("from", from);

        // 初始化最近12个月每月的汇总记录
        for (int i = monthRange - 1; i >= 0; i--) {
            // Uses the same month labels as getStockInTotal, which the locate calls below match
            // against the helpers' date_ values.
            dataSet.append().setValue("date_", to.inc(Datetime.DateType.Month, -i).cut(Datetime.DateType.Day).format("yyyy-MM")).
                    setValue("stock_out_total_", 0);
        }

        DataSet outB1HDs = this.getOutB1HByMonth(handle, headIn);
        DataSet outA2HDs = this.getOutA2HByMonth(handle, headIn);
        DataSet outB2HDs = this.getOutB2HByMonth(handle, headIn);
        DataSet outC2HDs = this.getOutC2HByMonth(handle, headIn);

        // first moves the cursor back to the first month row so the loop walks all twelve rows;
        // after the appends it sits on the last one.
        dataSet.first();
        while (dataSet.fetch()) {
            if (outB1HDs.locate("date_", dataSet.getString("date_")))
                dataSet.setValue("stock_out_total_", dataSet.getInt("stock_out_total_") + outB1HDs.getInt("B1H_total_"));
            if (outA2HDs.locate("date_", dataSet.getString("date_")))
                dataSet.setValue("stock_out_total_", dataSet.getInt("stock_out_total_") + outA2HDs.getInt("A2H_total_"));
            if (outB2HDs.locate("date_", dataSet.getString("date_")))
                dataSet.setValue("stock_out_total_", dataSet.getInt("stock_out_total_") + outB2HDs.getInt("B2H_total_"));
            if (outC2HDs.locate("date_", dataSet.getString("date_")))
                dataSet.setValue("stock_out_total_", dataSet.getInt("stock_out_total_") + outC2HDs.getInt("C2H_total_"));
        }
        // 将汇总结果放入缓存
        try (Jedis conn = JedisFactory.getJedis()) {
            conn.setex(key, TIMEOUT_5_MINUTES, dataSet.json());
        }
        return dataSet.setState(1);
    }

    /**
     * Counts status-1 TranB1H documents of type BC dated within the headIn from/to range; the
     * caller must have set both values.
     */
    @Description("获取出库B1H：BC单")
    private int getOutB1H(IHandle handle, DataRow headIn) {
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select count(*) as B1H_total_ from %s", "TranB1H");
        ds.addWhere().eq("CorpNo_", handle.getCorpNo())
                .between("TBDate_", headIn.getDatetime("from"), headIn.getDatetime("to"))
                .eq("TB_", TBType.BC.name())
                .eq("status_", 1).build();
        ds.openReadonly();
        // A count(*) query without grouping yields one row, so getInt reads the total from it, and
        // the total is 0 when nothing matches.
        return ds.getInt("B1H_total_");
    }

    /**
     * Counts status-1 TranA2H documents of type BG in the headIn range; the count is read back
     * through the alias B1H_total_ used in its select.
     */
    @Description("获取出库A2H：BG单")
    private int getOutA2H(IHandle handle, DataRow headIn) {
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select count(*) as B1H_total_ from %s", "TranA2H");
        ds.addWhere().eq("CorpNo_", handle.getCorpNo())
                .between("TBDate_", headIn.getDatetime("from"), headIn.getDatetime("to"))
                .eq("TB_", TBType.BG.name())
                .eq("status_", 1).build();
        ds.openReadonly();
        return ds.getInt("B1H_total_");
    }

    /**
     * Counts status-1 TranB2H documents of type BE in the headIn range.
     */
    @Description("获取出库B2H：BE单")
    private int getOutB2H(IHandle handle, DataRow headIn) {
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select count(*) as B2H_total_ from %s", "TranB2H");
        ds.addWhere().eq("CorpNo_", handle.getCorpNo())
                .between("TBDate_", headIn.getDatetime("from"), headIn.getDatetime("to"))
                .eq("TB_", TBType.BE.name())
                .eq("status_", 1).build();
        ds.openReadonly();
        return ds.getInt("B2H_total_");
    }

    /**
     * Counts status-1 TranC2H documents whose type is any of BR, BA, BO or BI in the headIn range.
     */
    @Description("获取出库C2H：BR、BA、BO、BI单")
    private int getOutC2H(IHandle handle, DataRow headIn) {
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select count(*) as C2H_total_ from %s", "TranC2H");
        ds.addWhere().eq("CorpNo_", handle.getCorpNo())
                .between("TBDate_", headIn.getDatetime("from"), headIn.getDatetime("to"))
                .in("TB_", List.of(TBType.BR.name(), TBType.BA.name(), TBType.BO.name(), TBType.BI.name()))
                .eq("status_", 1).build();
        ds.openReadonly();
        return ds.getInt("C2H_total_");
    }

    /**
     * Inbound counterpart over TranA2H, matching types AA and AB in the headIn range with status
     * 1.
     */
    @Description("获取进库A2H：AA、AB单")
    private int getInA2H(IHandle handle, DataRow headIn) {
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select count(*) as A2H_total_ from %s", "TranA2H");
        ds.addWhere().eq("CorpNo_", handle.getCorpNo())
                .between("TBDate_", headIn.getDatetime("from"), headIn.getDatetime("to"))
                .in("TB_", List.of(TBType.AA.name(), TBType.AB.name()))
                .eq("status_", 1).build();
        ds.openReadonly();
        return ds.getInt("A2H_total_");
    }

    /**
     * Inbound count over TranB2H for types AG and AI in the headIn range.
     */
    @Description("获取进库B2H：AG、AI单")
    private int getInB2H(IHandle handle, DataRow headIn) {
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select count(*) as B2H_total_ from %s", "TranB2H");
        ds.addWhere().eq("CorpNo_", handle.getCorpNo())
                .between("TBDate_", headIn.getDatetime("from"), headIn.getDatetime("to"))
                .in("TB_", List.of(TBType.AG.name(), TBType.AI.name()))
                .eq("status_", 1).build();
        ds.openReadonly();
        return ds.getInt("B2H_total_");
    }

    /**
     * Inbound count over TranC2H for types AD and AO in the headIn range.
     */
    @Description("获取进库C2H：AD、AO单")
    private int getInC2H(IHandle handle, DataRow headIn) {
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select count(*) as C2H_total_ from %s", "TranC2H");
        ds.addWhere().eq("CorpNo_", handle.getCorpNo())
                .between("TBDate_", headIn.getDatetime("from"), headIn.getDatetime("to"))
                .in("TB_", List.of(TBType.AD.name(), TBType.AO.name()))
                .eq("status_", 1).build();
        ds.openReadonly();
        return ds.getInt("C2H_total_");
    }

    /**
     * Monthly version of getOutB1H: it groups BC documents by the yyyy-MM of TBDate_ and returns
     * one row per month with date_ and B1H_total_.
     */
    @Description("获取出库B1H：BC单")
    private DataSet getOutB1HByMonth(IHandle handle, DataRow headIn) {
        MysqlQuery ds = new MysqlQuery(handle);
        // The doubled %% comes out of the format step in add as a single %, giving
        // date_format(TBDate_,'%Y-%m'), while %s is replaced by the table name.
        ds.add("select date_format(TBDate_,'%%Y-%%m') as date_, count(*) as B1H_total_ from %s", "TranB1H");
        ds.addWhere().eq("CorpNo_", handle.getCorpNo())
                .between("TBDate_", headIn.getDatetime("from"), headIn.getDatetime("to"))
                .eq("TB_", TBType.BC.name())
                .eq("Status_", 1).build();
        // group by 1 and order by 1 refer to the first select column, date_, so rows come out one
        // per month, newest first; the caller finds months with locate, so the order does not
        // change any total.
        ds.add("group by 1 ");
        ds.add("order by 1 desc");
        ds.openReadonly();
        return ds;
    }

    /**
     * Monthly counts of BG documents in TranA2H, returned with the alias A2H_total_ that
     * getStockOutTotal reads.
     */
    @Description("获取出库A2H：BG单")
    private DataSet getOutA2HByMonth(IHandle handle, DataRow headIn) {
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select date_format(TBDate_,'%%Y-%%m') as date_, count(*) as A2H_total_ from %s", "TranA2H");
        ds.addWhere().eq("CorpNo_", handle.getCorpNo())
                .between("TBDate_", headIn.getDatetime("from"), headIn.getDatetime("to"))
                .eq("TB_", TBType.BG.name())
                .eq("Status_", 1).build();
        ds.add("group by 1 ");
        ds.add("order by 1 desc");
        ds.openReadonly();
        return ds;
    }

    /**
     * Monthly counts of BE documents in TranB2H, with column B2H_total_.
     */
    @Description("获取出库B2H：BE单")
    private DataSet getOutB2HByMonth(IHandle handle, DataRow headIn) {
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select date_format(TBDate_,'%%Y-%%m') as date_, count(*) as B2H_total_ from %s", "TranB2H");
        ds.addWhere().eq("CorpNo_", handle.getCorpNo())
                .between("TBDate_", headIn.getDatetime("from"), headIn.getDatetime("to"))
                .eq("TB_", TBType.BE.name())
                .eq("Status_", 1).build();
        ds.add("group by 1 ");
        ds.add("order by 1 desc");
        ds.openReadonly();
        return ds;
    }

    /**
     * Monthly counts of BR, BA, BO and BI documents in TranC2H, with column C2H_total_.
     */
    @Description("获取出库C2H：BR、BA、BO、BI单")
    private DataSet getOutC2HByMonth(IHandle handle, DataRow headIn) {
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select date_format(TBDate_,'%%Y-%%m') as date_, count(*) as C2H_total_ from %s", "TranC2H");
        ds.addWhere().eq("CorpNo_", handle.getCorpNo())
                .between("TBDate_", headIn.getDatetime("from"), headIn.getDatetime("to"))
                .in("TB_", List.of(TBType.BR.name(), TBType.BA.name(), TBType.BO.name(), TBType.BI.name()))
                .eq("Status_", 1).build();
        ds.add("group by 1 ");
        ds.add("order by 1 desc");
        ds.openReadonly();
        return ds;
    }

    /**
     * Monthly inbound counts for AA and AB documents. Unlike the daily getInA2H, it also requires
     * Final_ to be true, so the monthly and daily inbound figures can count different sets of
     * rows.
     */
    @Description("获取进库A2H：AA、AB单")
    private DataSet getInA2HByMonth(IHandle handle, DataRow headIn) {
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select date_format(TBDate_,'%%Y-%%m') as date_, count(*) as A2H_total_ from %s", "TranA2H");
        ds.addWhere().eq("CorpNo_", handle.getCorpNo())
                .between("TBDate_", headIn.getDatetime("from"), headIn.getDatetime("to"))
                .in("TB_", List.of(TBType.AA.name(), TBType.AB.name()))
                .eq("Status_", 1).eq("Final_", true).build();
        ds.add("group by 1 ");
        ds.add("order by 1 desc");
        ds.openReadonly();
        return ds;
    }

    /**
     * Monthly inbound counts for AG and AI documents in TranB2H, also limited to rows with Final_
     * true.
     */
    @Description("获取进库B2H：AG、AI单")
    private DataSet getInB2HByMonth(IHandle handle, DataRow headIn) {
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select date_format(TBDate_,'%%Y-%%m') as date_, count(*) as B2H_total_ from %s", "TranB2H");
        ds.addWhere().eq("CorpNo_", handle.getCorpNo())
                .between("TBDate_", headIn.getDatetime("from"), headIn.getDatetime("to"))
                .in("TB_", List.of(TBType.AG.name(), TBType.AI.name()))
                .eq("Status_", 1).eq("Final_", true).build();
        ds.add("group by 1 ");
        ds.add("order by 1 desc");
        ds.openReadonly();
        return ds;
    }

    /**
     * Monthly inbound counts for AD and AO documents in TranC2H, also limited to rows with Final_
     * true.
     */
    @Description("获取进库C2H：AD、AO单")
    private DataSet getInC2HByMonth(IHandle handle, DataRow headIn) {
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select date_format(TBDate_,'%%Y-%%m') as date_, count(*) as C2H_total_ from %s", "TranC2H");
        ds.addWhere().eq("CorpNo_", handle.getCorpNo())
                .between("TBDate_", headIn.getDatetime("from"), headIn.getDatetime("to"))
                .in("TB_", List.of(TBType.AD.name(), TBType.AO.name()))
                .eq("Status_", 1).eq("Final_", true).build();
        ds.add("group by 1 ");
        ds.add("order by 1 desc");
        ds.openReadonly();
        return ds;
    }

}
