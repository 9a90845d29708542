/*
 * Runs stock maintenance jobs for the session's company. calMrpNum holds a Redis lock and replays
 * the last six months of source documents through a ResetManager to rebuild MRP quantities and
 * available stock. When the safety-stock option is on, it then copies the month's safety limits
 * into PartStock. carryForwardStock and carryForwardDeptStock open the current month by copying
 * last month's StockNum and DeptStock rows. Both the part filter and the company number come from
 * the request head and session.
 */
package com.sytenix.stock.services;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.ServerConfig;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.dao.BatchScript;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.redis.Locker;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;

import com.sytenix.stock.entity.PurB;
import com.sytenix.stock.services.book.TranB2B;

import org.elasticsearch.common.collect.Set;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.accounting.services.book.ResetManager;
import site.diteng.common.admin.entity.HistoryLevel;
import site.diteng.common.admin.services.options.corp.SafetyStockSynPartStock;
import site.diteng.common.ord.services.book.OrdB;
import site.diteng.common.ord.services.book.TranB1B;
import site.diteng.common.ord.services.book.TranSourceOS;
import site.diteng.common.pur.services.book.TranSourceIS;
import site.diteng.common.stock.bo.TranC2B;
import site.diteng.common.stock.queue.QueueCheckStockNum;
import site.diteng.common.stock.queue.data.CheckStockData;
import site.diteng.common.stock.services.book.CsmMrpNumStockBook;
import site.diteng.common.stock.services.book.InBoundApply;
import site.diteng.common.stock.services.book.MakeListB;
import site.diteng.common.stock.services.book.MrpNumDetailBook;
import site.diteng.common.stock.services.book.MrpNumStockBook;
import site.diteng.common.stock.services.book.OutBoundApply;
import site.diteng.common.stock.utils.MRPAutoLocker;

@Component
@Scope("prototype")
public class TAppTaskPartStock extends CustomService {
    private static final Logger log = LoggerFactory.getLogger(TAppTaskPartStock.class);
    @Autowired
    private ServerConfig serverConfig;

    /**
     * Rebuilds MRP and available stock for one part, or for every part when PartCode_ is empty.
     * The lock keys are the company number plus "OD" and plus "DA", so another job holding either
     * key blocks this one. The lock timeout is 1000*60*30 = 1,800,000 ms, which is 30 minutes. If
     * the lock cannot be had, a DataValidateException carries the locker's message, and
     * try-with-resources releases the lock on every exit.
     */
    public boolean calMrpNum() throws Exception {
        String partCode = this.dataIn().head().getString("PartCode_");
        try (Locker locker = new Locker(MRPAutoLocker.class.getSimpleName(),
                Set.of(this.getCorpNo() + "OD", this.getCorpNo() + "DA"))) {
            locker.setTimeout(1000 * 60 * 30);
            if (locker.requestLock(String.format("%s进行MRP计算中", partCode), 3000)) {
                ResetManager bm = new ResetManager(this);
                if (!"".equals(partCode))
                    bm.setPartCode(partCode);
                // The range starts at the first day of the month six months back and ends now; a
                // run in July starts from the first of January.
                bm.setDateRange(new Datetime().inc(Datetime.DateType.Month, -6).toMonthBof(), new Datetime(), true);
                bm.addSource(new OrdB());
                bm.addSource(new PurB());
                bm.addSource(new TranB1B());
                bm.addSource(new TranB2B());
                bm.addSource(new TranC2B());
                //添加调拨
                bm.addSource(new TranA2B());
                //生产领料
                bm.addSource(new MakeListB());
                // Only the csm industry replays inbound and outbound applications and their
                // sources into CsmMrpNumStockBook.
                if ("csm".equals(serverConfig.getIndustry())) {
                    bm.addSource(new InBoundApply());
                    bm.addSource(new TranSourceIS());
                    bm.addSource(new OutBoundApply());
                    bm.addSource(new TranSourceOS());

                    bm.addBook(new CsmMrpNumStockBook());
                }

                //更新MRP
                bm.addBook(new MrpNumStockBook());
                bm.addBook(new MrpNumDetailBook());
                // The books are filled only here, so every source and book must be added before
                // execute.
                bm.execute();

                // Runs after execute, so PartStock receives the safety figures that were just
                // recalculated.
                if (SafetyStockSynPartStock.isOn(this)) {
                    updatePartStock();
                }

                String tempStr = String.format(Lang.as("%s 执行回算MRP参量与可用库存完成"), getSession().getUserName());
                HistoryLevel.Month3.append(this, tempStr);
            } else
                throw new DataValidateException(locker.message());
        }
        return true;
    }

    //更新PartStock 安全库存，及上限
    protected void updatePartStock() {
        // Sums SafeStock_ and UpSafeStock_ over all of the current month's StockNum rows for each
        // part, which merges rows from different warehouses. Those totals go into
        // PartStock.WarnNum_ and MaxStock_. Because of the inner join, a part with no StockNum row
        // this month keeps its old values.
        String partCode = this.dataIn().head().getString("PartCode_");
        String corpNo = this.getCorpNo();
        var f = new BuildQuery(this);
        f.byField("CorpNo_", corpNo);
        if (!"".equals(partCode)) {
            f.byField("PartCode_", partCode);
        }
        f.byField("YM_", new Datetime().getYearMonth());
        f.add("select CorpNo_,PartCode_,sum(SafeStock_) as SafeStock_,sum(UpSafeStock_) as UpSafeStock_ from %s", "StockNum");
        f.setOrderText("group by CorpNo_,PartCode_");
        f.setMaximum(-1);
        String tmpTable = f.getCommandText();
        var bs = new BatchScript(this);
        bs.add("update %s ps", "PartStock");
        bs.add("inner join (%s) t on ps.CorpNo_=t.CorpNo_ and ps.Code_=t.PartCode_", tmpTable);
        bs.add("set ps.WarnNum_=ifnull(t.SafeStock_,0),ps.MaxStock_=ifnull(t.UpSafeStock_,0)");
        bs.add("where ps.CorpNo_='%s'", corpNo);
        if (!"".equals(partCode)) {
            // The part code sits inside a quoted literal, so it is escaped first.
            bs.add("and ps.Code_='%s'", escapeSql(partCode));
        }
        bs.exec();
    }

    // 转义字符串字面量中的反斜杠与单引号
    private static String escapeSql(String value) {
        // Backslashes are doubled and single quotes are doubled, so A'1\ becomes A''1\\; a null
        // value comes back as null.
        return value == null ? null : value.replace("\\", "\\\\").replace("'", "''");
    }

    /**
     * Copies each part and warehouse row from last month into the current month, and both
     * InitStock_ and Stock_ take last month's Stock_. The not-exists check skips pairs that
     * already have a row, so running again adds no duplicates. A January run copies from December
     * of the year before.
     */
    public boolean carryForwardStock() {
        log.debug("正在处理corpNo: {}", this.getCorpNo());
        String proirMonth = new Datetime().inc(Datetime.DateType.Month, -1).getYearMonth();
        String yearMonth = new Datetime().getYearMonth();
        var bs = new BatchScript(this);
        bs.add("insert into %s(CorpNo_,YM_,PartCode_,CWCode_,CostUP_,InitStock_,Stock_,", "StockNum");
        bs.add("Surplus_,PickNum_,AvaiStock_,SafeStock_,UpSafeStock_,UpdateUser_,UpdateDate_)");
        bs.add("select CorpNo_, %s,PartCode_,CWCode_,CostUP_,Stock_,Stock_,Surplus_,PickNum_,AvaiStock_,", yearMonth);
        bs.add("SafeStock_,UpSafeStock_,UpdateUser_,UpdateDate_ from %s t", "StockNum");
        bs.add("where t.CorpNo_='%s' and t.YM_=%s ", this.getCorpNo(), proirMonth);
        bs.add("and not exists(select * from %s ", "StockNum");
        bs.add("where CorpNo_='%s' and PartCode_=t.PartCode_ and CWCode_=t.CWCode_ ", this.getCorpNo());
        bs.add("and YM_=%s)", yearMonth);
        bs.exec();
        //新增一条队列任务，用于检测库存报错的产品编号
        QueueCheckStockNum check = SpringBean.get(QueueCheckStockNum.class);
        check.appendToLocal(this, new CheckStockData(this.getCorpNo(), yearMonth, yearMonth));
        return true;
    }

    /**
     * Opens the month for department stock: Init_ and Stock_ take last month's Stock_, InNum_,
     * OutNum_ and SrcapNum_ start at zero, and UpdateDate_ is set to now(). As above, rows that
     * already exist are skipped.
     */
    public boolean carryForwardDeptStock() {
        log.debug("正在处理corpNo: {}", this.getCorpNo());
        String proirMonth = new Datetime().inc(Datetime.DateType.Month, -1).getYearMonth();
        String yearMonth = new Datetime().getYearMonth();
        var bs = new BatchScript(this);
        bs.add("insert into %s(CorpNo_,YM_,PartCode_,DeptCode_,Init_,InNum_,OutNum_,Stock_,SrcapNum_,UpdateDate_)", "DeptStock");
        bs.add("select CorpNo_,%s,PartCode_,DeptCode_,Stock_,0,0,Stock_,0,now() ", yearMonth);
        bs.add("from %s t", "DeptStock");
        bs.add("where t.CorpNo_='%s' and t.YM_=%s ", this.getCorpNo(), proirMonth);
        bs.add("and not exists(select * from %s ", "DeptStock");
        bs.add("where CorpNo_='%s' and PartCode_=t.PartCode_ and DeptCode_=t.DeptCode_ ", this.getCorpNo());
        bs.add("and YM_=%s)", yearMonth);
        bs.exec();
        return true;
    }

}
