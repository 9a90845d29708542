/*
 * Serves the sections of the stock dashboard from one per-corporation Redis hash. Each getter
 * builds the same key, reads its own field from the hash and parses the JSON into a DataSet. When
 * that DataSet has no rows, it queues a statistics job for the corporation through QueueStockPanel
 * and returns the empty set. Nothing is computed here. A call that finds the cache empty still
 * answers with an empty, OK DataSet, and only a later call can see the data the queued job
 * produces. Every getter returns setOk whatever it read.
 */
package com.sytenix.stock.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.core.Utils;
import cn.cerc.db.redis.JedisFactory;
import cn.cerc.mis.core.IService;
import cn.cerc.mis.other.MemoryBuffer;

import com.sytenix.stock.task.QueueStockPanel;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import redis.clients.jedis.Jedis;

import site.diteng.common.admin.config.kanban.KanbanConfig;
import site.diteng.common.admin.config.kanban.KanbanQueueData;
import site.diteng.common.admin.services.cache.BufferType;

@Component
@Scope("prototype")
@Description("库存看板数据汇总读取器")
public class SvrStockPanel implements IService {

    @Description("顶部数据(库存金额、呆滞库存金额、报废报损金额)")
    public DataSet getTopData(IHandle handle, DataRow headIn) {
        // Each getter first calls KanbanConfig.extend with the class simple name and the
        // corporation, which is the same pair that is joined into the cache key below.
        KanbanConfig.extend(SvrStockPanel.class.getSimpleName(), handle.getCorpNo());
        // The key is built from BufferType.getKanBan, the segment "<class simple name>.<corpNo>"
        // and the string from Utils.intToStr(10). For corporation 12345 the segment is
        // "SvrStockPanel.12345". All seven getters build this key the same way, so a change to it
        // must be made in every method.
        String key = MemoryBuffer.buildKey(BufferType.getKanBan,
                new String[]{String.join(".", SvrStockPanel.class.getSimpleName(), handle.getCorpNo()),
                        Utils.intToStr(10)});
        String json;
        // try-with-resources hands the Jedis connection back as soon as the single hget finishes,
        // before any parsing or queuing takes place.
        try (Jedis redis = JedisFactory.getJedis()) {
            // Jedis returns null when the hash or this field does not exist.
            json = redis.hget(key, "top_data_");
        }
        DataSet dataSet = new DataSet().setJson(json);
        // eof is true when the parsed DataSet has no rows, that is, when the field is missing or
        // holds no records. The job is queued only in that case.
        if (dataSet.eof()) {
            QueueStockPanel queue = SpringBean.get(QueueStockPanel.class);
            // 缓存无数据时加入统计队列
            queue.appendToLocal(handle, new KanbanQueueData(handle.getCorpNo()));
        }
        // setOk is applied whether or not data was found, so callers detect a cold cache by an
        // empty result and not by an error state.
        return dataSet.setOk();
    }

    @Description("中间数据(生产领料单、完工入库单、库存报损单、库存盘点单)")
    public DataSet getCenterData(IHandle handle, DataRow headIn) {
        KanbanConfig.extend(SvrStockPanel.class.getSimpleName(), handle.getCorpNo());
        String key = MemoryBuffer.buildKey(BufferType.getKanBan,
                new String[]{String.join(".", SvrStockPanel.class.getSimpleName(), handle.getCorpNo()),
                        Utils.intToStr(10)});
        String json;
        try (Jedis redis = JedisFactory.getJedis()) {
            json = redis.hget(key, "center_data_");
        }
        DataSet dataSet = new DataSet().setJson(json);
        // A cold cache here queues the same corporation-wide job as the other getters, so one job
        // may be queued several times when a dashboard asks for many empty sections.
        if (dataSet.eof()) {
            QueueStockPanel queue = SpringBean.get(QueueStockPanel.class);
            // 缓存无数据时加入统计队列
            queue.appendToLocal(handle, new KanbanQueueData(handle.getCorpNo()));
        }
        return dataSet.setOk();
    }

    @Description("分类库存预警统计")
    public DataSet getStockWarnStatis(IHandle handle, DataRow headIn) {
        KanbanConfig.extend(SvrStockPanel.class.getSimpleName(), handle.getCorpNo());
        String key = MemoryBuffer.buildKey(BufferType.getKanBan,
                new String[]{String.join(".", SvrStockPanel.class.getSimpleName(), handle.getCorpNo()),
                        Utils.intToStr(10)});
        String json;
        try (Jedis redis = JedisFactory.getJedis()) {
            json = redis.hget(key, "stock_warn_statis_");
        }
        DataSet dataSet = new DataSet().setJson(json);
        if (dataSet.eof()) {
            QueueStockPanel queue = SpringBean.get(QueueStockPanel.class);
            // 缓存无数据时加入统计队列
            queue.appendToLocal(handle, new KanbanQueueData(handle.getCorpNo()));
        }
        return dataSet.setOk();
    }

    @Description("库存呆滞占比(按类别)")
    public DataSet getDullStockRate(IHandle handle, DataRow headIn) {
        KanbanConfig.extend(SvrStockPanel.class.getSimpleName(), handle.getCorpNo());
        String key = MemoryBuffer.buildKey(BufferType.getKanBan,
                new String[]{String.join(".", SvrStockPanel.class.getSimpleName(), handle.getCorpNo()),
                        Utils.intToStr(10)});
        String json;
        try (Jedis redis = JedisFactory.getJedis()) {
            json = redis.hget(key, "dull_stock_rate_");
        }
        DataSet dataSet = new DataSet().setJson(json);
        if (dataSet.eof()) {
            QueueStockPanel queue = SpringBean.get(QueueStockPanel.class);
            // 缓存无数据时加入统计队列
            queue.appendToLocal(handle, new KanbanQueueData(handle.getCorpNo()));
        }
        return dataSet.setOk();
    }

    @Description("库存金额占比(按分类)")
    public DataSet getStockAmountRate(IHandle handle, DataRow headIn) {
        KanbanConfig.extend(SvrStockPanel.class.getSimpleName(), handle.getCorpNo());
        String key = MemoryBuffer.buildKey(BufferType.getKanBan,
                new String[]{String.join(".", SvrStockPanel.class.getSimpleName(), handle.getCorpNo()),
                        Utils.intToStr(10)});
        String json;
        try (Jedis redis = JedisFactory.getJedis()) {
            json = redis.hget(key, "stock_amount_rate_");
        }
        DataSet dataSet = new DataSet().setJson(json);
        if (dataSet.eof()) {
            QueueStockPanel queue = SpringBean.get(QueueStockPanel.class);
            // 缓存无数据时加入统计队列
            queue.appendToLocal(handle, new KanbanQueueData(handle.getCorpNo()));
        }
        return dataSet.setOk();
    }

    @Description("库存供需分析")
    public DataSet getSupplyDemandAnalysis(IHandle handle, DataRow headIn) {
        KanbanConfig.extend(SvrStockPanel.class.getSimpleName(), handle.getCorpNo());
        String key = MemoryBuffer.buildKey(BufferType.getKanBan,
                new String[]{String.join(".", SvrStockPanel.class.getSimpleName(), handle.getCorpNo()),
                        Utils.intToStr(10)});
        String json;
        try (Jedis redis = JedisFactory.getJedis()) {
            // Unlike the other fields, this field name has no trailing underscore, and it must be
            // spelled exactly as written here for the read to find it.
            json = redis.hget(key, "supply_demand_analysis");
        }
        DataSet dataSet = new DataSet().setJson(json);
        if (dataSet.eof()) {
            QueueStockPanel queue = SpringBean.get(QueueStockPanel.class);
            // 缓存无数据时加入统计队列
            queue.appendToLocal(handle, new KanbanQueueData(handle.getCorpNo()));
        }
        return dataSet.setOk();
    }

    @Description("进出库金额汇总")
    public DataSet getInOutStock(IHandle handle, DataRow headIn) {
        KanbanConfig.extend(SvrStockPanel.class.getSimpleName(), handle.getCorpNo());
        String key = MemoryBuffer.buildKey(BufferType.getKanBan,
                new String[]{String.join(".", SvrStockPanel.class.getSimpleName(), handle.getCorpNo()),
                        Utils.intToStr(10)});
        String json;
        try (Jedis redis = JedisFactory.getJedis()) {
            // Reads the inout_stock_ field; an empty result queues the statistics job as in the
            // other getters.
            json = redis.hget(key, "inout_stock_");
        }
        DataSet dataSet = new DataSet().setJson(json);
        if (dataSet.eof()) {
            QueueStockPanel queue = SpringBean.get(QueueStockPanel.class);
            // 缓存无数据时加入统计队列
            queue.appendToLocal(handle, new KanbanQueueData(handle.getCorpNo()));
        }
        return dataSet.setOk();
    }
}
