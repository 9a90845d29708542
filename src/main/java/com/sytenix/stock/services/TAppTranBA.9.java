package com.sytenix.stock.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.db.redis.Locker;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.plugins.Plugin;
import cn.cerc.mis.plugins.PluginFactory;
import com.sytenix.stock.forms.TAppTranAH;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.diteng.common.accounting.services.book.UpdateManager;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.exception.TBNoNotFindException;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.options.corp.EnableMakelistbByIt;
import site.diteng.common.make.form.CorpConfig;
import site.diteng.common.pdm.entity.PartinfoEntity;
import site.diteng.common.pdm.other.PartNotFindException;
import site.diteng.common.stock.bo.GetPartInfo;
import site.diteng.common.stock.bo.GetStockDetail;
import site.diteng.common.stock.bo.MrpNumStockData;
import site.diteng.common.stock.bo.StockDetailBook;
import site.diteng.common.stock.bo.StockTotalBook;
import site.diteng.common.stock.entity.LotNoDetailEntity;
import site.diteng.common.stock.entity.Tranc2hEntity;
import site.diteng.common.stock.lotNo.LotNoManager;

@Component
@Scope("prototype")
@Description("领料单")
public class TAppTranBA extends CustomService {

    public interface Plugin_TAppTranBA_searchNumber extends Plugin {

        void searchNumber_attachField(MysqlQuery ds);

        void searchNumber_attchTable(MysqlQuery ds);
    }

    public boolean createAH() throws DataException, PartNotFindException, TBNoNotFindException {
        DataRow curHead = this.dataIn().head();
        // 仓库编号
        String srcWHCode = curHead.getString("SrcWHCode_");
        DataValidateException.stopRun(Lang.as("调出仓为空，无法创建调拨单"), Utils.isEmpty(srcWHCode));
        String tarWHCode = curHead.getString("TarWHCode_");
        DataValidateException.stopRun(Lang.as("调入仓为空，无法创建调拨单"), Utils.isEmpty(tarWHCode));

        DataSet in = this.dataIn();

        // 创建调拨单头
        DataRow head = new DataRow();
        head.setValue("Status_", 0);
        head.setValue("SrcWHCode_", srcWHCode);
        head.setValue("TarWHCode_", tarWHCode);
        head.setValue("Remark_", curHead.getString("Remark_"));
        head.setValue("Final_", false);
        head.setValue("TBDate_", new FastDate());
        // 创建调拨单身
        DataSet body = new DataSet();
        GetPartInfo part = new GetPartInfo(this);
        while (in.fetch()) {
            // 料号
            String partCode = in.getString("PartCode_");
            String lotNo_ = in.getString("LotNo_");
            PartinfoEntity record = part.lookup(partCode);
            double num = in.getDouble("Num_");
            // 将相同的部分合单
            if (!body.locate("PartCode_", partCode) || !Utils.isEmpty(lotNo_)) {
                // 该料号不存在时，追加单身，合单 不存在 或者  批号不为空
                body.append();
                body.setValue("CorpNo_", getCorpNo());
                // 料号代码
                body.setValue("PartCode_", partCode);
                // It_ is the body row's position in the body set, which gives a sequence number
                // starting from the first appended row.
                body.setValue("It_", body.recNo());
                // 品名
                body.setValue("Desc_", record.getDesc_());
                // 描述
                body.setValue("Spec_", record.getSpec_());
                // 单位
                body.setValue("Unit_", record.getUnit_());
                // 小包装单位
                body.setValue("Unit1_", record.getBoxUnit_());
                // 单位倍率
                body.setValue("Rate1_", record.getBoxNum_());
                // 出库仓库
                body.setValue("SrcCWCode_", srcWHCode);
                // 入仓仓库
                body.setValue("TarCWCode_", tarWHCode);
                // 备注/ 无
                body.setValue("Remark_", "");
                // 记录是否生效
                body.setValue("Final_", false);
                // 数量
                body.setValue("Num_", num);
                // 库存
                body.setValue("Stock_",
                        GetStockDetail.getStockNum(this, partCode, srcWHCode));
                // 将调出仓的批号带出
                if (!Utils.isEmpty(lotNo_)) {
                    MysqlQuery ds = new MysqlQuery(this);
                    // The PostCode_ is taken from a finalized TranC2H AD document whose ManageNo_
                    // equals the request's Remark_. If no such document exists, the creation
                    // stops.
                    ds.add("select TBNo_ from %s", "TranC2H");
                    ds.addWhere()
                            .eq("CorpNo_", this.getCorpNo())
                            .eq("TB_", TBType.AD.name())
                            .eq("ManageNo_", curHead.getString("Remark_"))
                            .eq("Status_", 1)
                            .eq("Final_", 1)
                            .build();
                    ds.openReadonly();
                    DataValidateException.stopRun(
                            Lang.as("请先生效报工单，自动生成完工入库单后进行生成调拨单"), ds.eof());
                    body.setValue("PostCode_", ds.getString("TBNo_"));
                    body.setValue("LotNo_", in.getString("LotNo_"));
                }
            } else {
                // 该料号已存在且无批号时，累加数量
                body.setValue("Num_", body.getDouble("Num_") + num);
            }
            // A zero pack rate would make Num1_ a division by zero, so it falls back to 1. This
            // check runs for merged rows as well.
            if (body.getDouble("Rate1_") == 0) {
                body.setValue("Rate1_", 1);
            }
            // 箱数（小包装单位数量）
            body.setValue("Num1_", body.getDouble("Num_") / body.getDouble("Rate1_"));
        }
        // 直接执行创建
        TAppTranAH obj = (TAppTranAH) Application.getBean(this, TAppTranAH.class);
        // The transfer document is created through TAppTranAH.append. Only the document number it
        // returns is passed back to the caller.
        obj.dataIn().head().copyValues(head);
        obj.dataIn().appendDataSet(body);
        obj.append();
        String tbNo = obj.dataOut().head().getString("TBNo_");
        this.dataOut().head().setValue("TBNo_", tbNo);
        return true;
    }

    /**
     * 领料单退料：将已生效领料单的明细数量退回到草稿状态的领料单
     *
     * @param dataIn 单头 BANo_ 为草稿领料单号，单身含 TBNo_、It_、BackNum_
     * @return 状态为成功的空数据集
     * @throws DataException 执行操作
     */
    public DataSet BAToBackBA(IHandle handle, DataSet dataIn) throws DataException {
        DataRow headIn = dataIn.head();
        // 领料单号不能为空
        DataValidateException.stopRun(Lang.as("领料单号不能为空！"),
                !headIn.hasValue("BANo_"));
        String baNo = headIn.getString("BANo_");
        try (Transaction tx = new Transaction(this)) {
            // 初始化该阶数据
            var store = SpringBean.get(TranBAStore.class);
            store.setSession(getSession());
            store.open(baNo);
            // 判断当前领料单状态是否为草稿
            if (store.getQuery(0).getInt("Status_") != 0) {
                var err = new DataValidateException(
                        String.format(Lang.as("当前领料单 %s 不是草稿状态，不允许进行此操作！"), baNo));
                throw err;
            }
            boolean enableMakelistbByIt = EnableMakelistbByIt.isOn(this);
            var um = new UpdateManager(this);
            // Stock books are posted in the month of the document date, not the current month.
            um.setBookMonth(store.getQuery(0).getFastDate("TBDate_").getYearMonth());
            um.addBook(new StockTotalBook());
            um.addBook(new StockDetailBook() //
                    .setEnableCWAccessCheck(CorpConfig.enableWHAccess(this)));
            // 单身集合
            dataIn.first();
            while (dataIn.fetch()) {
                // 领料单号
                String tbNo = dataIn.getString("TBNo_");
                // tranB 的 It_
                String it = dataIn.getString("It_");
                // 退回量
                double backNum = dataIn.getDouble("BackNum_");
                // 领料单号不能为空
                DataValidateException.stopRun(Lang.as("已生效的领料单号不允许为空！"), "".equals(tbNo));
                // 退回量不能为0
                DataValidateException.stopRun(Lang.as("退料数量不允许为0！"), backNum == 0);
                // Each body line updates the draft document and queues a stock change. um.execute
                // runs the queued changes and store.save writes the document, and both happen
                // inside one transaction. A failed check on any line rolls back everything.
                appendBA(store, um, tbNo, it, backNum, enableMakelistbByIt);
            }
            DataSet dataOut = new DataSet();
            um.execute();
            store.save();
            tx.commit();
            return dataOut.setState(1);
        }
    }

    private void appendBA(TranBAStore store, UpdateManager um, String tbNo, String it, double backNum,
                          boolean enableMakelistbByIt) throws DataException {
        // 查询领料单 TBNo_ 和 It_
        var dsPlan = new MysqlQuery(this);
        dsPlan.add("select OrdNo_,OrdIt_,Num_,PartCode_,CWCode_,Remark_,LotNo_ from %s", "TranC2B");
        dsPlan.addWhere().eq("CorpNo_", getCorpNo()).eq("TBNo_", tbNo).eq("It_", it).build();
        dsPlan.open();
        // 如果未找到领料单号，提示
        DataValidateException.stopRun(Lang.as("没有找到领料单号：") + tbNo, dsPlan.eof());
        // 退料量不能大于领料量
        if (backNum > dsPlan.getDouble("Num_")) {
            var err = new DataValidateException(Lang.as("退料数量不允许大于领料数量！"));
            throw err;
        }
        var cdsTranH = store.getQuery(0);
        var cdsTranB = store.getQuery(1);
        var partInfo = new GetPartInfo(this);
        partInfo.prepare(dsPlan.getString("PartCode_"));
        String cwCode = dsPlan.getString("CWCode_");
        String partCode = dsPlan.getString("PartCode_");
        String lotNo = dsPlan.getString("LotNo_");
        // With the option on, rows are matched by order line (OrdIt_) as well. Otherwise all lines
        // of the same order, part and lot merge into one row.
        if (enableMakelistbByIt ? cdsTranB.locate("PartCode_;OrdNo_;OrdIt_;LotNo_", partCode,
                dsPlan.getString("OrdNo_"), dsPlan.getString("OrdIt_"), lotNo)
                : cdsTranB.locate("PartCode_;OrdNo_;LotNo_", partCode,
                dsPlan.getString("OrdNo_"), lotNo)) {
            // 如果当前记录已存在，直接将领料的数量累加到当前数量
            cdsTranB.edit();
            cdsTranB.setValue("Num_", cdsTranB.getDouble("Num_") + backNum);
            cdsTranB.setValue("LotNo_", lotNo);
        } else {
            // 否则新建记录，并从 领料单 中获取相关的信息
            store.appendBody();
            cdsTranB.edit();
            // 料号代号
            cdsTranB.setValue("PartCode_", partCode);
            // 数量
            cdsTranB.setValue("Num_", backNum);
            // 仓别
            cdsTranB.setValue("CWCode_", cwCode);
            // 品名描述
            PartinfoEntity part = partInfo.lookup(partCode);
            cdsTranB.setValue("Desc_", part.getDesc_());
            cdsTranB.setValue("Spec_", part.getSpec_());
            // 单位
            cdsTranB.setValue("Unit_", part.getUnit_());
            // A pack count of 0 is stored as rate 1, so the Num1_ division below stays finite.
            cdsTranB.setValue("Rate1_", part.getBoxNum_() == 0 ? 1 : part.getBoxNum_());
            cdsTranB.setValue("CostUP_", part.getCostUP_());
            cdsTranB.setValue("OriUP_", part.getInUP_());
            // 当前仓号的库存量
            cdsTranB.setValue("CurStock_", GetStockDetail.getStockNum(this, partCode, cdsTranB.getString("CWCode_")));
            // 来源订单
            cdsTranB.setValue("OrdNo_", dsPlan.getString("OrdNo_"));
            cdsTranB.setValue("OrdIt_", dsPlan.getInt("OrdIt_"));
            cdsTranB.setValue("WKNo_", dsPlan.getString("WKNo_"));
            cdsTranB.setValue("Remark_", Utils.isEmpty(dsPlan.getString("Remark_")) ? tbNo : dsPlan.getString("Remark_") + "/" + tbNo);
            cdsTranB.setValue("LotNo_", lotNo);
        }
        // The amount is recalculated from the merged quantity, rounded to 2 decimals, on both the
        // merge path and the new-row path.
        cdsTranB.setValue("OriAmount_", Utils.roundTo(cdsTranB.getDouble("OriUP_") * cdsTranB.getDouble("Num_"), -2));
        // 箱数（小包装单位数量）
        cdsTranB.setValue("Num1_", cdsTranB.getDouble("Num_") / cdsTranB.getDouble("Rate1_"));
        cdsTranB.post();

        // 处理批号详情及生产记录表中结余数量的更改
        if (!Utils.isEmpty(lotNo)) {
            var entityMany = EntityMany.open(this, LotNoDetailEntity.class, (Consumer<SqlWhere>) where -> {
                where.eq("PartCode_", partCode);
                where.eq("TBNo_", tbNo);
                where.eq("CWCode_", cwCode);
                where.eq("Final_", true);
            });
            // For each finalized lot detail of the source line, a zero-quantity entry is recorded
            // against the draft document's number and date.
            var bean = (LotNoManager) Application.getBean(this, "lotNo_" + TBType.AM.name());
            for (var item : entityMany) {
                bean.save(cdsTranH.getString("TBNo_"), item.getLotNo_(), cdsTranH.getFastDate("TBDate_"), partCode, 0.0,
                        cwCode, item.getSrcNo_());
            }
        }
        MrpNumStockData data = ((MrpNumStockData) um.add(new MrpNumStockData()));
        data.setDate(cdsTranH.getFastDate("TBDate_"));
        data.setCwCode(cwCode);
        data.setPartCode(cdsTranB.getString("PartCode_"));
        // The pick quantity is the negated quantity of the whole row. For a merged row that is the
        // total, not just this return.
        data.setPickNum(cdsTranB.getDouble("Num_") * -1);
    }

    public DataSet searchNumber(IHandle handle, DataRow dataIn) throws DataException {
        List<Plugin_TAppTranBA_searchNumber> pluginsList = PluginFactory.getPlugins(this,
                Plugin_TAppTranBA_searchNumber.class);
        MysqlQuery dsPlan = new MysqlQuery(this);
        String tbNo = dataIn.getString("TBNo_");
        DataValidateException.stopRun(Lang.as("领料单号不能为空"), tbNo.isEmpty());
        // Lines are grouped by part, so Num_ and Num1_ are totals per part. Rate1_ and the text
        // columns come from one of the grouped rows.
        dsPlan.add("select sum(b.Num_) as Num_,sum(b.Num1_) as Num1_,");
        dsPlan.add("b.Rate1_,b.PartCode_,b.Desc_,b.Spec_,b.Unit_,s.Stock_,");
        // Remarks are concatenated with no separator.
        dsPlan.add("group_concat(distinct b.Remark_ separator \"\") as Remark_");
        pluginsList.forEach(item -> item.searchNumber_attachField(dsPlan));
        dsPlan.add("from %s b", "TranC2B");
        dsPlan.add(
                "inner join %s s on s.CorpNo_=b.CorpNo_ and s.PartCode_=b.PartCode_ and s.CWCode_=b.CWCode_",
                "StockNum");
        pluginsList.forEach(item -> item.searchNumber_attchTable(dsPlan));
        dsPlan.addWhere()
                .eq("b.CorpNo_", getCorpNo())
                .eq("b.TBNo_", tbNo)
                .eq("s.YM_", new Datetime().getYearMonth())
                .build();
        dsPlan.add("group by b.PartCode_");
        dsPlan.add("order by b.PartCode_");
        dsPlan.open();
        return dsPlan.setState(1);
    }

    public DataSet updateNumber(IHandle handle, DataSet dataIn) throws DataException {
        String tbNo = dataIn.head().getString("TBNo_");
        // A document number that does not start with the BA type prefix is treated as a return
        // document. The word chosen here appears only in the error messages.
        String text = tbNo.startsWith(TBType.BA.name()) ? Lang.as("领料") : Lang.as("退料");
        DataValidateException.stopRun(String.format(Lang.as("%s单号不能为空"), text), Utils.isEmpty(tbNo));
        List<String> partList = dataIn.records().stream().map(item -> item.getString("PartCode_")).distinct()
                .collect(Collectors.toList());
        // The per-part count and sum are read before the lock and drive the share calculation
        // below.
        var dsPlan = new MysqlQuery(handle);
        dsPlan.add("select PartCode_,count(*) as Count_,sum(Num_) as Num_ from %s", "TranC2B");
        dsPlan.addWhere().eq("CorpNo_", handle.getCorpNo()) //
                .eq("TBNo_", tbNo).in("PartCode_", partList).build();
        dsPlan.add("group by PartCode_");
        dsPlan.openReadonly();
        // The key is built with String.join; for example, company 001 and document BA001 give
        // 001.BA001.
        String key = String.join(".", handle.getCorpNo(), tbNo);
        // The lock key is company plus document number, so two edits of the same document are
        // serialized. Different documents still run in parallel.
        try (var lock = new Locker(Tranc2hEntity.class.getSimpleName(), key)) {
            try (Transaction tx = new Transaction(handle)) {
                // 先上锁，再判断当前状态是否合法
                if (!lock.requestLock("advanceRollback", 3000)) {
                    throw new WorkingException("网络异常，请重新操作");
                }
                MysqlQuery query = new MysqlQuery(handle);
                query.add("select * from %s", "TranC2B");
                query.addWhere().eq("CorpNo_", handle.getCorpNo()) //
                        .eq("TBNo_", tbNo).in("PartCode_", partList).build();
                query.open();
                while (dataIn.fetch()) {
                    String partCode = dataIn.getString("PartCode_");
                    DataValidateException.stopRun(String.format(Lang.as("找不到%s单号为%s 料号%s 的数据"), text, tbNo, partCode),
                            !dsPlan.locate("PartCode_", partCode));
                    double till = 0;
                    double newNum = 0;
                    // Each part's TranC2B rows share the new total in proportion to their old
                    // quantities. seqNo counts the rows handled so far, so the last row can take
                    // whatever is left.
                    int seqNo = 1;
                    query.first();
                    // 按原数量占比分摊新数量，最后一笔取剩余数量
                    while (query.fetch()) {
                        if (!partCode.equals(query.getString("PartCode_"))) {
                            continue;
                        }
                        if (query.getBoolean("Final_")) {
                            var err = new DataValidateException(
                                    String.format(Lang.as("当前领料单 %s 已生效，不允许进行此操作！"), tbNo));
                            throw err;
                        }
                        query.edit();
                        // A zero stored total would divide by zero, so newNum keeps its previous
                        // value. For the first row that value is 0.
                        if (dsPlan.getDouble("Num_") != 0) {
                            newNum = Utils.roundTo(query.getDouble("Num_")
                                    / dsPlan.getDouble("Num_") * dataIn.getDouble("Num_"), -2);
                        }
                        // The running total is rounded to 4 places so that rounding noise cannot
                        // push it past the requested quantity. Example: old rows 30 and 70 (sum
                        // 100, Count_ 2) with a new total of 50 give 15 for the first row. The
                        // last row then gets 50 - 15 = 35.
                        double lastNum = Utils.roundTo(till + newNum, -4);
                        // Once the running total reaches the requested quantity, this row takes
                        // the remainder, even if it is not the last row. Any later rows of the
                        // same part then get the requested quantity minus itself, which is 0.
                        if (seqNo < dsPlan.getInt("Count_") && lastNum < dataIn.getDouble("Num_")) {
                            query.setValue("Num_", newNum);
                            till = lastNum;
                            seqNo++;
                        } else {
                            // The remainder is taken from the requested quantity rather than
                            // recalculated, so the rows always add up exactly to the new total
                            // despite the 2-place rounding.
                            query.setValue("Num_", dataIn.getDouble("Num_") - till);
                            till = dataIn.getDouble("Num_");
                        }
                        query.setValue("Num1_", query.getDouble("Num_") / query.getDouble("Rate1_"));
                        query.setValue("OriAmount_",
                                Utils.roundTo(query.getDouble("OriUP_") * query.getDouble("Num_"), -2));
                        query.setValue("Remark_", dataIn.getString("Remark_"));
                        query.post();
                    }
                }
                tx.commit();
            }
        }
        return new DataSet().setState(1);
    }

    public DataSet updateCWCode(IHandle handle, DataSet dataIn) throws DataException {
        try (Transaction tx = new Transaction(handle)) {
            String newCWcode = dataIn.head().getString("newCWCode");
            DataValidateException.stopRun(Lang.as("修改的仓别不能为空"), Utils.isEmpty(newCWcode));
            var stock = new MysqlQuery(handle);
            stock.add("select Stock_,PartCode_ from %s", "StockNum");
            stock.addWhere()
                    .eq("CorpNo_", handle.getCorpNo())
                    .eq("YM_", new Datetime().getYearMonth())
                    .eq("CWCode_", newCWcode)
                    .build();
            stock.openReadonly();
            var cdsTranH = new MysqlQuery(handle);
            var cdsTranB = new MysqlQuery(handle);
            while (dataIn.fetch()) {
                String tbNo = dataIn.getString("TBNo_");
                // Each listed document's header and all its body rows are moved to the new
                // warehouse inside one transaction.
                OpenTranDetail(cdsTranH, cdsTranB, tbNo, false);
                cdsTranH.edit();
                cdsTranH.setValue("WHCode_", newCWcode);
                cdsTranH.post();
                while (cdsTranB.fetch()) {
                    cdsTranB.edit();
                    // Parts with no current-month stock row in the new warehouse are shown with
                    // stock 0.
                    if (stock.locate("PartCode_", cdsTranB.getString("PartCode_"))) {
                        cdsTranB.setValue("CurStock_", stock.getDouble("Stock_"));
                    } else {
                        cdsTranB.setValue("CurStock_", 0);
                    }
                    cdsTranB.setValue("CWCode_", newCWcode);
                    cdsTranB.post();
                }
            }
            tx.commit();
        }
        return new DataSet().setState(1);
    }
}
