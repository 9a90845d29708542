/*
 * For each row of an existing draft pick list's input, which names a work order and a quantity
 * being returned, the code adds that quantity to the work order's BackNum_. It then expands the
 * product BOM of the work order's order line for that quantity and merges the resulting part lines
 * into the pick list body. execute opens the pick list once, checks that it is a draft and loops
 * over the input rows, calling appendBA for each. The pick list store and one UpdateManager are
 * shared by all rows, and each line added or increased queues a negative pick entry. The ledger,
 * the pick list and the transaction are then finalized in that order.
 */
package com.sytenix.stock.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.ISession;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IService;

import java.util.Optional;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.accounting.services.book.UpdateManager;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.options.corp.EnableMakelistbByIt;
import site.diteng.common.admin.services.options.corp.EnableTranDetailCW;
import site.diteng.common.crm.entity.CusInfoEntity;
import site.diteng.common.make.entity.WorkplanEntity;
import site.diteng.common.make.form.CorpConfig;
import site.diteng.common.make.other.TranMKStore;
import site.diteng.common.pdm.entity.PartinfoEntity;
import site.diteng.common.pdm.other.PartNotFindException;
import site.diteng.common.sign.PdmServices;
import site.diteng.common.stock.bo.GetPartInfo;
import site.diteng.common.stock.bo.GetStockDetail;
import site.diteng.common.stock.bo.MrpNumStockData;
import site.diteng.common.stock.bo.StockDetailBook;
import site.diteng.common.stock.bo.StockTotalBook;

/**
 * Prototype scope gives each call its own instance, so the session set through setSession belongs
 * to that call alone.
 */
@Component
@Scope("prototype")
public class TAppTranBA_WKToBackBA implements IService, IHandle {
    private ISession session;

    @Override
    public ISession getSession() {
        return this.session;
    }

    public void setSession(ISession session) {
        this.session = session;

    }

    /**
     * The head must carry BANo_, the draft to extend. Each body row must carry a non-empty WKNo_
     * and a non-zero BackNum_. Any validation failure throws inside the transaction, so the
     * transaction is not committed.
     */
    public DataSet execute(IHandle handle, DataSet dataIn) throws DataException {
        DataRow headIn = dataIn.head();
        // 领料单号
        DataValidateException.stopRun(Lang.as("领料单号不能为空！"), !headIn.hasValue("BANo_"));
        String baNo = headIn.getString("BANo_");
        boolean cwCtrl = EnableTranDetailCW.isOn(this);
        boolean enableMakelistbByIt = EnableMakelistbByIt.isOn(this);
        // Every work plan update, pick list change and ledger update below commits together, or
        // none of it does.
        try (Transaction tx = new Transaction(this)) {
            TranBAStore store = SpringBean.get(TranBAStore.class);
            store.setSession(this.getSession());
            // Query 0 of the store is the pick list header and query 1 is its body; appendBA
            // relies on both.
            store.open(baNo);
            // 确认单据状态
            if (store.getQuery(0).getInt("Status_") != 0)
                throw new WorkingException(String.format(Lang.as("当前领料单 %s 不是草稿状态，不允许进行此操作！"), baNo));

            // 结存控制
            UpdateManager um = new UpdateManager(this);
            // The ledger month comes from the pick list date, not from today, so stock is booked
            // against the period of the document.
            um.setBookMonth(store.getQuery(0).getFastDate("TBDate_").getYearMonth());
            um.addBook(new StockTotalBook());
            um.addBook(new StockDetailBook().setEnableCWAccessCheck(CorpConfig.enableWHAccess(this)));

            // The batch cache is keyed by work order number and is used only to read the work
            // order's process code.
            BatchCache<WorkplanEntity> workBatch = EntityQuery.findBatch(handle, WorkplanEntity.class);
            StringBuffer msg = new StringBuffer();
            dataIn.first();
            while (dataIn.fetch()) {
                String workNo = dataIn.getString("WKNo_");
                double backNum = dataIn.getDouble("BackNum_");
                DataValidateException.stopRun(Lang.as("派工单号不允许为空！"), "".equals(workNo));
                DataValidateException.stopRun(Lang.as("退料数量不允许为0！"), backNum == 0);

                // When the work order is not in the cache, the empty process code makes appendBA
                // keep every BOM line instead of only one process's lines.
                String procCode = "";
                Optional<WorkplanEntity> op = workBatch.get(workNo);
                if (op.isPresent()) {
                    procCode = op.get().getProcCode_();
                }
                // 按派工单追加领料单身
                appendBA(store, um, workNo, procCode, backNum, msg, cwCtrl, enableMakelistbByIt);
            }

            // 处理错误信息
            DataSet dataOut = new DataSet();
            if (msg != null) {
                dataOut.head().setValue("MsgInfo", msg.toString());
            }
            // 库存更新与账期检查
            um.execute();
            store.save();
            tx.commit();
            return dataOut.setState(1);
        }
    }

    /**
     * Reads the work order, checks the return limit and the order line, and adds backNum to the
     * work order's BackNum_. It then expands the BOM for backNum and merges each part into the
     * shared pick list body, matching on part and order, plus order item when enableMakelistbByIt
     * is on. It adds one negative pick entry to um for each line.
     */
    private void appendBA(TranBAStore store, UpdateManager um, String workNo, String procCode, double backNum,
                          StringBuffer msg, boolean cwCtrl, boolean enableMakelistbByIt)
            throws PartNotFindException, DataValidateException, ServiceExecuteException {
        BuildQuery planQuery = new BuildQuery(this);
        planQuery.byField("CorpNo_", this.getCorpNo());
        planQuery.byField("TBNo_", workNo);
        planQuery.add("select * from %s", "WorkPlan");
        MysqlQuery dsPlan = planQuery.open();
        DataValidateException.stopRun(Lang.as("没有找到派工单号：") + workNo, dsPlan.eof());
        // The returned total may reach the dispatched quantity but not pass it: with Num_ 100 and
        // BackNum_ 90, a return of 10 is accepted and a return of 20 is rejected.
        if ((dsPlan.getDouble("BackNum_") + backNum) > dsPlan.getDouble("Num_"))
            throw new DataValidateException(Lang.as("退料数量不允许大于派工数量！"));

        String ordNo = dsPlan.getString("OrdNo_");
        int ordIt = dsPlan.getInt("OrdIt_");
        TranMKStore storeMK = SpringBean.get(TranMKStore.class);
        storeMK.setSession(this.getSession());
        // The order is opened through its store only to confirm that the header and the order item
        // named by the work order exist.
        storeMK.open(ordNo);
        MysqlQuery cdsOrdH = storeMK.getQuery(0);
        MysqlQuery cdsOrdB = storeMK.getQuery(1);
        DataValidateException.stopRun(Lang.as("派工单对应订单不存在！"), cdsOrdH.eof());
        if (!cdsOrdB.locate("It_", ordIt))
            throw new DataValidateException(Lang.as("订序不存在！"));

        // The new BackNum_ is posted to the work plan query before the BOM checks below, so a
        // later failure still relies on the transaction being rolled back.
        dsPlan.edit();
        dsPlan.setValue("BackNum_", dsPlan.getDouble("BackNum_") + backNum);
        dsPlan.post();
        // 取得订单资料
        BuildQuery f = new BuildQuery(this);
        f.byField("h.CorpNo_", this.getCorpNo());
        f.byField("h.Final_", 1);// 已经通知生产
        f.byField("b.TBNo_", ordNo);
        f.byField("b.It_", ordIt);
        f.add("select h.CorpNo_,h.TBDate_,h.CusCode_,h.ManageNo_,b.Desc_,b.Spec_,b.TBNo_,b.It_,b.PartCode_,b.OutDate_");
        f.add("from %s h", "OrdH");
        f.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_ ", "OrdB");
        // Only orders with Final_ 1 are found, and the item filter must match exactly one row: no
        // row and more than one row are both rejected.
        MysqlQuery dsOrdB = f.open();
        if (dsOrdB.eof())
            throw new DataValidateException(String.format(Lang.as("没有找到指定的订单号: %s-%s"), ordNo, ordIt));
        if (dsOrdB.size() > 1)
            throw new DataValidateException(String.format(Lang.as("订单%s序号%s重复！"), ordNo, ordIt));

        String descSpec = dsOrdB.getString("Desc_") + "，" + dsOrdB.getString("Spec_");
        String manageNo = dsOrdB.getString("ManageNo_");

        // 取得bom表机构
        DataSet dsDetail = PdmServices.SvrExportBOM.execute.callLocal(this, DataRow.of(
                "product", dsOrdB.getString("PartCode_"),
                "makeNum", backNum,
                "cusCode", dsOrdB.getString("CusCode_")
        )).elseThrow();
        if (dsDetail.size() == 0)
            throw new DataValidateException(String.format(Lang.as("此产品【%s】BOM表不存在，不允许自动生成领料单草稿单，待BOM完成后手工开立！"), descSpec));
        // delete moves the cursor, so next is called only when a row is kept. If no line matches
        // the process, this work order adds no body lines.
        if (!"".equals(procCode)) {
            dsDetail.first();
            while (!dsDetail.eof()) {
                // 非本工序的不处理
                if (!procCode.equals(dsDetail.getString("ProcCode_")))
                    dsDetail.delete();
                else
                    dsDetail.next();
            }
        }

        // 开始更新领料单
        MysqlQuery cdsTranH = store.getQuery(0);
        MysqlQuery cdsTranB = store.getQuery(1);
        // The customer short name joins descSpec in the header remark so the pick list shows which
        // orders it serves.
        BatchCache<CusInfoEntity> cl = EntityQuery.findBatch(this, CusInfoEntity.class);
        String cusName = cl.getOrDefault(CusInfoEntity::getShortName_, dsOrdB.getString("CusCode_"));
        cdsTranH.edit();
        // The containment check stops the same order and customer from being appended twice when
        // several work orders share an order.
        if (!cdsTranH.getString("Remark_").contains(descSpec + "," + cusName)) {
            cdsTranH.setValue("Remark_", cdsTranH.getString("Remark_") + "," + descSpec + "," + cusName);
        }
        // A remark longer than 60 characters is cut to a copy from position 1 with length 57, plus
        // "...".
        if (cdsTranH.getString("Remark_").length() > 60)
            cdsTranH.setValue("Remark_", Utils.copy(cdsTranH.getString("Remark_"), 1, 57) + "...");
        // 指定帐套写入管理编号
        if ("184006".equals(this.getCorpNo())
                || "184022".equals(this.getCorpNo())
                || "184009".equals(this.getCorpNo())
                || "194005".equals(this.getCorpNo())
                || "204015".equals(this.getCorpNo())
                || "204017".equals(this.getCorpNo())
                || "214007".equals(this.getCorpNo())
        )
            cdsTranH.setValue("ManageNo_", manageNo);
        // The header is posted before the body loop, which reads WHCode_ and TBDate_ from it.
        cdsTranH.post();
        // 插入
        GetPartInfo partInfo = new GetPartInfo(this);
        // All part codes are prepared first so that lookup in the loop can resolve each part from
        // the prepared batch.
        for (DataRow rs : dsDetail)
            partInfo.prepare(rs.getString("PartCode_"));
        // The header warehouse is the default body location when location control is off, and it
        // is always the warehouse on the ledger entry.
        String cwCode = cdsTranH.getString("WHCode_");
        for (DataRow rs : dsDetail) {
            String partCode = rs.getString("PartCode_");
            double num = rs.getDouble("Num_");
            // 指定帐套数量向上取整
            if ("204020".equals(this.getCorpNo()) || "204017".equals(this.getCorpNo()))
                num = Utils.ceil(rs.getDouble("Num_"));
            // 指定帐套半成品数量强制取整
            if ("214007".equals(this.getCorpNo()) && Lang.as("半成品").equals(rs.getString("Class1_")))
                num = (int) rs.getDouble("Num_");
            // 是否存在
            boolean isLocate = enableMakelistbByIt ?
                    cdsTranB.locate("PartCode_;OrdNo_;OrdIt_", partCode, ordNo, ordIt) :
                    cdsTranB.locate("PartCode_;OrdNo_", partCode, ordNo);
            // A matching line has num added to it and its stock and amount recomputed. Its
            // location and prices are left as they were.
            if (isLocate) {
                cdsTranB.edit();
                cdsTranB.setValue("Num_", cdsTranB.getDouble("Num_") + num);
                cdsTranB.setValue("CurStock_", GetStockDetail.getStockNum(this, partCode, cdsTranB.getString("CWCode_")));
                cdsTranB.setValue("OriAmount_", Utils.roundTo(cdsTranB.getDouble("OriUP_") * cdsTranB.getDouble("Num_"), -2));
            } else {
                // appendBody adds a new body row to the store, and the fields are then filled from
                // the BOM line and the part master.
                store.appendBody();

                cdsTranB.edit();
                cdsTranB.setValue("PartCode_", partCode);
                cdsTranB.setValue("Num_", num);
                // 是否启用库位控制
                if (cwCtrl) {
                    // With location control on, the location comes from the BOM line; otherwise
                    // every new line uses the header warehouse.
                    cdsTranB.setValue("CWCode_", rs.getString("CWCode_"));// 这里为了先从明细尝试取资料
                } else {
                    cdsTranB.setValue("CWCode_", cwCode);// [领料仓] 不从明细中直接读取
                }

                PartinfoEntity part = partInfo.lookup(partCode);
                cdsTranB.setValue("Desc_", part.getDesc_());
                cdsTranB.setValue("Spec_", part.getSpec_());
                cdsTranB.setValue("Unit_", part.getUnit_());
                // A BoxNum_ of 0 falls back to a rate of 1, so the Num1_ division below never
                // divides by zero.
                cdsTranB.setValue("Rate1_", part.getBoxNum_() == 0 ? 1.0 : part.getBoxNum_());
                cdsTranB.setValue("CostUP_", part.getCostUP_());
                cdsTranB.setValue("OriUP_", part.getInUP_());

                // 金额=单价*数量
                cdsTranB.setValue("CurStock_", GetStockDetail.getStockNum(this, partCode, cdsTranB.getString("CWCode_")));
                cdsTranB.setValue("OriAmount_", Utils.roundTo(cdsTranB.getDouble("OriUP_") * cdsTranB.getDouble("Num_"), -2));
                cdsTranB.setValue("OrdNo_", ordNo);
                cdsTranB.setValue("OrdIt_", ordIt);
                cdsTranB.setValue("Remark_", rs.getString("Remark_"));
                if ("194005".equals(this.getCorpNo()))
                    cdsTranB.setValue("Remark_", descSpec);
                cdsTranB.setValue("WKNo_", workNo);
            }
            // 单位转数问题
            cdsTranB.setValue("Num1_", cdsTranB.getDouble("Num_") / cdsTranB.getDouble("Rate1_"));
            // Num1_ is recomputed for both new and merged lines just before posting: Num_ 24 with
            // Rate1_ 12 gives 2.
            cdsTranB.post();// 提交
                            // 插入台账
            MrpNumStockData data = um.add(new MrpNumStockData());
            data.setDate(cdsTranH.getFastDate("TBDate_"));
            data.setCwCode(cwCode);// 始终只扣领料仓的库存
            data.setPartCode(cdsTranB.getString("PartCode_"));
            // Only this BOM line's num is booked, not the merged line total, and it is negated.
            data.setPickNum(num * -1);// 需求
        }

    }
}
