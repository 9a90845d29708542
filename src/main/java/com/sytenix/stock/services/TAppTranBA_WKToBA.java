/*
 * Turns one or more dispatch orders into body lines of an existing draft material-requisition
 * document and posts the picked quantities to stock books, all inside one database transaction.
 * execute opens the document through TranBAStore, checks that it is still a draft, and then calls
 * appendBA once for each input row. For each dispatch order, appendBA finds the sales-order line
 * behind it and exports that product's BOM, scaled to the dispatched quantity. It then filters the
 * material list, applies part replacements and order material-list limits, and merges the lines
 * into the document body. The UpdateManager collects one MrpNumStockData entry per material line
 * and runs them only after every row has been handled, just before the store is saved and the
 * transaction is committed.
 */
package com.sytenix.stock.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.ISession;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.core.SqlText;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IService;
import cn.cerc.mis.plugins.PluginFactory;

import com.sytenix.stock.entity.WPProcDetailEntity;

import java.util.Optional;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.accounting.services.book.UpdateManager;
import site.diteng.common.admin.config.CustomerList;
import site.diteng.common.admin.services.options.corp.EnableMakelistbByIt;
import site.diteng.common.admin.services.options.corp.EnableScanWPQRCode;
import site.diteng.common.admin.services.options.corp.EnableTranDetailCW;
import site.diteng.common.admin.services.options.corp.EnableWorkToBA;
import site.diteng.common.admin.utils.DitengCommon;
import site.diteng.common.crm.entity.CusInfoEntity;
import site.diteng.common.make.form.CorpConfig;
import site.diteng.common.pdm.entity.BomProcessEntity;
import site.diteng.common.pdm.entity.PartinfoEntity;
import site.diteng.common.pdm.entity.PartreplaceLogEntity;
import site.diteng.common.pdm.other.PartNotFindException;
import site.diteng.common.sign.PdmServices;
import site.diteng.common.stock.bo.GetPartInfo;
import site.diteng.common.stock.bo.GetStockDetail;
import site.diteng.common.stock.bo.MrpNumStockData;
import site.diteng.common.stock.bo.StockDetailBook;
import site.diteng.common.stock.bo.StockTotalBook;

/**
 * Prototype scope makes each lookup return a new instance, so the session set through setSession
 * belongs to that one call.
 */
@Component
@Scope("prototype")
public class TAppTranBA_WKToBA implements IService, IHandle {
    /**
     * Session supplied by setSession and returned by getSession; execute hands it to the
     * TranBAStore so that the document is opened and saved in the same session.
     */
    private ISession session;

    @Override
    public ISession getSession() {
        return this.session;
    }

    public void setSession(ISession session) {
        this.session = session;
    }

    /**
     * Expects BANo_ in the head, with optional ProcCode_, ProcName_ and IsImportAll. Each body row
     * needs WKNo_ and may also carry PartCode_ and ProcCode_. The three option flags are read once
     * and passed to every appendBA call. Returns a DataSet with state 1 whose head carries
     * MsgInfo.
     */
    public DataSet execute(IHandle handle, DataSet dataIn) throws DataException {
        DataRow headIn = dataIn.head();

        // 表头字段：领料单号、制程编码、制程名称
        DataValidateException.stopRun(Lang.as("领料单号不能为空！"), !headIn.hasValue("BANo_"));
        String baNo = headIn.getString("BANo_");
        String procCode = headIn.getString("ProcCode_");
        String procName = headIn.getString("ProcName_");
        boolean isImportAll = headIn.getBoolean("IsImportAll");
        boolean cwCtrl = EnableTranDetailCW.isOn(this);
        boolean enableWorkToBA = EnableWorkToBA.isOn(this);
        boolean enableMakelistbByIt = EnableMakelistbByIt.isOn(this);

        // The commit is only reached after every row, the book update and store.save have all
        // succeeded, so any exception leaves this method before commit.
        try (Transaction tx = new Transaction(this)) {
            TranBAStore store = SpringBean.get(TranBAStore.class);
            store.setSession(this.getSession());
            store.open(baNo);

            // Query 0 of the store is the document header, and only a Status_ of 0 (draft) may
            // have lines added.
            if (store.getQuery(0).getInt("Status_") != 0)
                throw new DataValidateException(String.format(Lang.as("当前领料单 %s 不是草稿状态，不允许进行此操作！"), baNo));

            // 记录台账
            UpdateManager um = new UpdateManager(this);
            // The book month comes from the header date TBDate_, so the pick quantities are posted
            // to the requisition's own month.
            um.setBookMonth(store.getQuery(0).getFastDate("TBDate_").getYearMonth());
            um.addBook(new StockTotalBook());
            um.addBook(new StockDetailBook().setEnableCWAccessCheck(CorpConfig.enableWHAccess(this)));

            // Collects one HTML line for each product that was skipped because none of its BOM
            // materials matched the process; it is returned as MsgInfo.
            StringBuffer msg = new StringBuffer();

            dataIn.first();
            while (dataIn.fetch()) {
                // A row-level ProcCode_ is used only when the head has none. The chosen code and
                // name remain in effect for later rows that carry no ProcCode_. If no
                // BomProcessEntity matches, the previous procName is kept.
                if (Utils.isEmpty(headIn.getString("ProcCode_")) && Utils.isNotEmpty(dataIn.getString("ProcCode_"))) {
                    procCode = dataIn.getString("ProcCode_");
                    Optional<BomProcessEntity> procOptional = EntityQuery.findOne(handle, BomProcessEntity.class, procCode);
                    if (procOptional.isPresent()) {
                        procName = procOptional.get().getName_();
                    }
                }

                // 选择派工单号
                String workNo = dataIn.getString("WKNo_");
                String partCode = dataIn.getString("PartCode_");// 如果只导入某个料号
                DataValidateException.stopRun(Lang.as("派工单号不允许为空！"), "".equals(workNo));

                // 将单身转为多行数据
                appendBA(store, um, workNo, procCode, procName, partCode, isImportAll, msg, cwCtrl, enableWorkToBA,
                        enableMakelistbByIt);
            }

            DataSet dataOut = new DataSet();
            if (msg != null)
                dataOut.head().setValue("MsgInfo", msg.toString());

            // Runs only after every row has been appended, so the stock books receive all
            // MrpNumStockData entries from this call together, before the document is saved.
            um.execute();

            store.save();
            tx.commit();
            return dataOut.setState(1);
        }
    }

    /**
     * Adds the materials for one dispatch order to the open document. It reads the WorkPlan row,
     * the order line, replacement logs and the order material list (MakeListB). It then narrows
     * and adjusts the BOM rows, marks the dispatch order as converted and merges each remaining
     * row into the body, adding one stock entry to um per row.
     */
    private void appendBA(TranBAStore store, UpdateManager um, String workNo,
                          String procCode, String procName, String code, boolean isImportAll, StringBuffer msg,
                          boolean cwCtrl, boolean enableWorkToBA, boolean enableMakelistbByIt) throws PartNotFindException, DataValidateException, ServiceExecuteException {
        BuildQuery fPlan = new BuildQuery(this);
        fPlan.byField("CorpNo_", this.getCorpNo());
        fPlan.byField("TBNo_", workNo);
        fPlan.add("select * from %s", "WorkPlan");
        MysqlQuery dsPlan = fPlan.open();
        // Only the first matching WorkPlan row is used, and it supplies the order number, the
        // order item and the quantity used to scale the BOM.
        DataValidateException.stopRun(Lang.as("没有找到派工单号：") + workNo, dsPlan.eof());
        String ordNo = dsPlan.getString("OrdNo_");
        int ordIt = dsPlan.getInt("OrdIt_");
        double workNum = dsPlan.getDouble("Num_");

        // All MakeListB rows of the order, for every item. They are used later to compare NeedNum_
        // with TakeNum_ for each part code.
        MysqlQuery dsMake = new MysqlQuery(this);
        dsMake.add("select * from %s ", "MakeListB");
        dsMake.add("where CorpNo_='%s' and OrdNo_='%s' ", this.getCorpNo(), ordNo);
        dsMake.open();

        // Exactly one line from a final order (Final_=1) must match the order number and item:
        // none throws, more than one throws as a duplicate, and MKFinish_ 2 is rejected as closed.
        BuildQuery f = new BuildQuery(this);
        f.byField("h.CorpNo_", this.getCorpNo());
        f.byField("h.Final_", 1);
        f.byField("b.TBNo_", ordNo);
        f.byField("b.It_", ordIt);
        f.add("select h.CorpNo_,h.TBDate_,h.CusCode_,h.ManageNo_,b.Desc_,b.Spec_,b.TBNo_,b.It_,b.PartCode_,b.OutDate_,b.MKFinish_ ");
        f.add("from %s h", "OrdH");
        f.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_ ", "OrdB");
        MysqlQuery dsOrdB = f.open();
        if (dsOrdB.eof()) {
            throw new DataValidateException(String.format(Lang.as("没有找到指定的订单号: %s-%s"), ordNo, ordIt));
        } else if (dsOrdB.size() > 1) {
            throw new DataValidateException(String.format(Lang.as("订单%s序号%s重复！"), ordNo, ordIt));
        } else
            DataValidateException.stopRun(
                    String.format(Lang.as("订单 %s-%s 已经结案，不允许生成领料单！"), ordNo, ordIt),
                    dsOrdB.getInt("MKFinish_") == 2);

        // Sums the replaced quantity for each original/replacement part pair of purchase-type
        // replacements on this order. The sum is also limited to the order item when the per-item
        // material list option is on.
        MysqlQuery dsLog = new MysqlQuery(this);
        dsLog.add("select PartCode_,RePartCode_,sum(Num_) as Num_");
        dsLog.add("from %s", "t_part_replace_log");
        dsLog.add("where CorpNo_='%s' and OrdNo_='%s'", this.getCorpNo(), ordNo);
        dsLog.add("and ReplaceType_=%s", PartreplaceLogEntity.ReplaceType.采购.ordinal());
        if (enableMakelistbByIt) {
            dsLog.add("and OrdIt_=%s", ordIt);
        }
        dsLog.add("group by PartCode_,RePartCode_");
        dsLog.open();

        String descSpec = dsOrdB.getString("Desc_") + "，" + dsOrdB.getString("Spec_");
        String manageNo = dsOrdB.getString("ManageNo_");

        // 查找客户代码
        Optional<String> supCode = DitengCommon.checkDBSupCode(this, ordNo, dsOrdB.getString("PartCode_"));
        String cusCode = supCode.isEmpty() ? dsOrdB.getString("CusCode_") : supCode.get();
        DataSet dsDetail = PdmServices.SvrExportBOM.execute.callLocal(this, DataRow.of(
                "product", dsOrdB.getString("PartCode_"),
                "makeNum", workNum,
                "cusCode", cusCode
        )).elseThrow();
        // 184022 领料时，如未建立BOM，则按订单用料进行生成
        if ((dsDetail.size() == 0) && !"184022".equals(this.getCorpNo())) {
            throw new DataValidateException(String.format(Lang.as("此产品【%s】BOM表不存在，不允许自动生成领料单草稿单，待BOM完成后手工开立！"), descSpec));
        }

        // 如有指定制程，则只选择该制程之材料
        if (!"".equals(procCode)) {
            dsDetail.first();
            while (!dsDetail.eof()) {
                if (!procCode.equals(dsDetail.getString("ProcCode_"))) {
                    dsDetail.delete();
                    continue;
                }
                dsDetail.next();
            }
            dsDetail.first();
            if ((dsDetail.size() == 0) && !"184022".equals(this.getCorpNo())) {
                msg.append(String.format("产品【%s】BOM表材料中不存在相应制程 %s，未导入该产品材料！<br/>", descSpec, procName));
                return;
            }
        }

        // 184022 领料时，如未建立BOM，则按订单用料进行生成
        if ((dsDetail.size() == 0) && "184022".equals(this.getCorpNo())) {
            // Builds the rows from the order material list, using NeedNum_ as the quantity. These
            // rows carry no ProcCode_ or Remark_.
            dsDetail = getMakelistB(ordNo);
            if (dsDetail.size() == 0) {
                throw new DataValidateException(String.format(Lang.as("单号 %s 产品 【%s】 不存在订单用料表，不允许自动生成领料单草稿单！"), ordNo, descSpec));
            }
        }

        // 如有指定料号，则只选择该料号
        if (!"".equals(code)) {
            dsDetail.first();
            while (!dsDetail.eof()) {
                if (!code.equals(dsDetail.getString("PartCode_"))) {
                    dsDetail.delete();
                    continue;
                }
                dsDetail.next();
            }
        }

        // Moves replaced quantity from the original part to the replacement part. Example: X has
        // 10, log X→Y is 4: X becomes 6, and Y is appended with 4, copying X's process, warehouse
        // and remark. With a log of 15, X becomes 0 and Y gets 10. If Y is already a row, the full
        // logged quantity is added to it instead.
        if (!dsLog.eof()) {
            while (dsLog.fetch()) {
                String rePartCode = dsLog.getString("RePartCode_");
                String partCode = dsLog.getString("PartCode_");
                if (dsDetail.locate("PartCode_", partCode)) {
                    String reprocCode = dsDetail.getString("ProcCode_");
                    String cwCode = dsDetail.getString("CWCode_");
                    String remark = dsDetail.getString("Remark_");
                    double detailNum = dsDetail.getDouble("Num_");
                    double logNum = dsLog.getDouble("Num_");
                    if (detailNum - logNum <= 0) {
                        dsDetail.setValue("Num_", 0);
                    } else {
                        dsDetail.setValue("Num_", detailNum - logNum);
                    }
                    if (dsDetail.locate("PartCode_", rePartCode)) {
                        dsDetail.setValue("Num_", dsDetail.getDouble("Num_") + logNum);
                        continue;
                    }
                    dsDetail.append();
                    dsDetail.setValue("PartCode_", rePartCode);
                    dsDetail.setValue("Num_", detailNum > logNum ? logNum : detailNum);
                    dsDetail.setValue("ProcCode_", reprocCode);
                    dsDetail.setValue("CWCode_", cwCode);
                    dsDetail.setValue("Remark_", remark);
                }
            }
        }

        // 进行备料
        if (!dsMake.eof()) {
            dsDetail.first();
            while (dsDetail.fetch()) {
                if (dsMake.locate("PartCode_", dsDetail.getString("PartCode_"))) {
                    if ((dsMake.getDouble("TakeNum_") >= dsMake.getDouble("NeedNum_")) && isImportAll) {
                        dsDetail.delete();
                    } else if (!enableWorkToBA) {
                        dsDetail.setValue("Num_", dsMake.getDouble("NeedNum_") - dsMake.getDouble("TakeNum_"));
                    }
                }
            }
        }

        MysqlQuery cdsTranH = store.getQuery(0);
        MysqlQuery cdsTranB = store.getQuery(1);
        // Flags the dispatch order as converted. Products skipped at the process filter return
        // earlier and are therefore not flagged.
        dsPlan.edit();
        dsPlan.setValue("ToBA_", 1);
        dsPlan.post();

        // With QR scanning enabled, every WPProcDetail row of this dispatch order is set to the
        // picked status. When a process code is known, only rows for that process are updated.
        if (EnableScanWPQRCode.isOn(this)) {
            SqlWhere where = SqlWhere.create(this, WPProcDetailEntity.class, workNo);
            if (!Utils.isEmpty(procCode))
                where.eq("ProcCode_", procCode);

            // 更新派工二维码主表，标志变为已领料
            SqlText sql = where.build();
            EntityMany.open(this, WPProcDetailEntity.class, sql)
                    .updateAll(item -> item.setStatus_(WPProcDetailEntity.ProcStatusEnum.已领料));
        }
        BatchCache<CusInfoEntity> cl = EntityQuery.findBatch(this, CusInfoEntity.class);
        // The short name is looked up from the order's own customer code, even when a different
        // code was used for the BOM.
        String cusName = cl.getOrDefault(CusInfoEntity::getShortName_, dsOrdB.getString("CusCode_"));

        // 更新主档抬头的摘要
        cdsTranH.edit();
        if (!(cdsTranH.getString("Remark_")).contains(descSpec + "," + cusName))
            cdsTranH.setValue("Remark_", cdsTranH.getString("Remark_") + "," + descSpec + "," + cusName);
        if (cdsTranH.getString("Remark_").length() > 60)
            cdsTranH.setValue("Remark_", Utils.copy(cdsTranH.getString("Remark_"), 1, 57) + "...");
        // For the listed corp numbers and the CustomerWeiPaiList set, the header management number
        // is taken from the order, so the last dispatch order processed sets it.
        if ("184006".equals(this.getCorpNo())
                || "184022".equals(this.getCorpNo())
                || "184009".equals(this.getCorpNo())
                || "194005".equals(this.getCorpNo())
                || "204015".equals(this.getCorpNo())
                || "204017".equals(this.getCorpNo())
                || "214007".equals(this.getCorpNo())
                || CustomerList.CustomerWeiPaiList().contains(this.getCorpNo())
        ) {
            cdsTranH.setValue("ManageNo_", manageNo);
        }
        cdsTranH.post();

        // Every part code is prepared before the merge loop below calls lookup for the same codes.
        GetPartInfo partInfo = new GetPartInfo(this);
        for (DataRow rs : dsDetail) {
            partInfo.prepare(rs.getString("PartCode_"));
        }

        // The header warehouse is the default body warehouse and is also the warehouse given to
        // every stock entry below.
        String cwCode = cdsTranH.getString("WHCode_");
        for (DataRow rs : dsDetail) {
            String partCode = rs.getString("PartCode_");
            int point = DitengCommon.getPoint(this, rs.getString("Unit_"));
            // roundTo with a negative digit count rounds to decimals, as with -2 for amounts
            // below. A unit with 2 decimal places turns 3.456 into 3.46.
            double num = Utils.roundTo(rs.getDouble("Num_"), -point);
            // 领料数为小数时，则向上取整
            if ("204020".equals(this.getCorpNo()) || "204017".equals(this.getCorpNo())
                    || "222019".equals(this.getCorpNo())) {
                num = Utils.ceil(rs.getDouble("Num_"));
            }
            // 半成品领料数舍去小数
            if ("214007".equals(this.getCorpNo()) && Lang.as("半成品").equals(rs.getString("Class1_"))) {
                num = (int) rs.getDouble("Num_");
            }
            // Lines are merged on part plus order, and also on order item when the per-item option
            // is on. A match adds the quantity and refreshes stock and amount; otherwise a new
            // body line is created through the store.
            boolean isLocate;
            if (enableMakelistbByIt) {
                isLocate = cdsTranB.locate("PartCode_;OrdNo_;OrdIt_", partCode, ordNo, ordIt);
            } else {
                isLocate = cdsTranB.locate("PartCode_;OrdNo_", partCode, ordNo);
            }
            if (isLocate) {
                cdsTranB.edit();
                cdsTranB.setValue("Num_", cdsTranB.getDouble("Num_") + num);
                cdsTranB.setValue("CurStock_", GetStockDetail.getStockNum(this, partCode, cdsTranB.getString("CWCode_")));
                cdsTranB.setValue("OriAmount_", Utils.roundTo(cdsTranB.getDouble("OriUP_") * cdsTranB.getDouble("Num_"), -2));
            } else {
                store.appendBody();
                cdsTranB.edit();
                cdsTranB.setValue("PartCode_", partCode);
                cdsTranB.setValue("Num_", num);
                // With per-line warehouses enabled, the BOM row's warehouse is used; otherwise the
                // header warehouse is used.
                if (cwCtrl) {
                    cdsTranB.setValue("CWCode_", rs.getString("CWCode_"));
                } else {
                    cdsTranB.setValue("CWCode_", cwCode);
                }
                PartinfoEntity part = partInfo.lookup(partCode);
                cdsTranB.setValue("Desc_", part.getDesc_());
                cdsTranB.setValue("Spec_", part.getSpec_());
                cdsTranB.setValue("Unit_", part.getUnit_());
                // A box count of 0 is stored as 1, so the Num1_ division for a new line never
                // divides by zero.
                cdsTranB.setValue("Rate1_", part.getBoxNum_() == 0 ? 1 : part.getBoxNum_());
                cdsTranB.setValue("CostUP_", part.getCostUP_()); // 成本单价
                cdsTranB.setValue("OriUP_", part.getInUP_());
                cdsTranB.setValue("CurStock_", GetStockDetail.getStockNum(this, partCode, cdsTranB.getString("CWCode_")));
                cdsTranB.setValue("OriAmount_", Utils.roundTo(cdsTranB.getDouble("OriUP_") * cdsTranB.getDouble("Num_"), -2));
                cdsTranB.setValue("OrdNo_", ordNo);
                cdsTranB.setValue("OrdIt_", ordIt);
                cdsTranB.setValue("Remark_", rs.getString("Remark_"));
                if ("194005".equals(this.getCorpNo())) { // 领料摘要只写品名与规格
                    cdsTranB.setValue("Remark_", descSpec);
                }

                cdsTranB.setValue("WKNo_", workNo);
                cdsTranB.setValue("ProcCode_", rs.getString("ProcCode_"));

                // For this plugin, single weight = Num_/AxleNum_ rounded to 2 decimals, e.g. 10/4
                // = 2.5. Single length = ceil(2.5*1000/Volume_*1000), e.g. with volume 500 → 5000.
                if (PluginFactory.enabled(this, CustomerList.Customer_JiangShan.class)) {
                    cdsTranB.setValue("AxleNum_", rs.getDouble("AxleNum_"));
                    if (rs.getDouble("AxleNum_") != 0) {
                        cdsTranB.setValue("SingleWeight_", Utils.roundTo((cdsTranB.getDouble("Num_") / rs.getDouble("AxleNum_")), -2));
                        if (part.getVolume_() != null && part.getVolume_() != 0) {
                            cdsTranB.setValue("SingleLength_", Utils.ceil(((cdsTranB.getDouble("SingleWeight_") * 1000) / part.getVolume_()) * 1000));
                        }
                    }
                }
            }
            // Quantity in boxes, e.g. 24 pieces at 12 per box → 2.
            cdsTranB.setValue("Num1_", cdsTranB.getDouble("Num_") / cdsTranB.getDouble("Rate1_"));
            cdsTranB.post();

            // 自动领料时，领料数超过用料表数，则将数量改为需求数
            if (dsMake.locate("PartCode_", cdsTranB.getString("PartCode_"))) {
                double needNum = dsMake.getDouble("NeedNum_") - dsMake.getDouble("TakeNum_");
                if ((cdsTranB.getDouble("Num_") >= needNum) && !enableWorkToBA) {
                    cdsTranB.edit();
                    cdsTranB.setValue("Num_", needNum);
                    cdsTranB.setValue("Num1_", cdsTranB.getDouble("Num_") / cdsTranB.getDouble("Rate1_"));
                    cdsTranB.post();
                }
            }

            // One entry per material row, dated by the header and using the header warehouse with
            // the line's final quantity; um.execute in execute applies them to the stock books.
            MrpNumStockData data = um.add(new MrpNumStockData());
            data.setDate(cdsTranH.getFastDate("TBDate_"));
            data.setCwCode(cwCode);
            data.setPartCode(cdsTranB.getString("PartCode_"));
            data.setPickNum(cdsTranB.getDouble("Num_"));
        }
    }

    // 取订单用料表，按订单生成领料明细
    private DataSet getMakelistB(String ordNo) {
        DataSet dataSet = new DataSet();
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select ml.PartCode_,ml.NeedNum_,pi.Desc_,pi.Spec_,pi.Unit_,pi.InUP_,pi.CWCode_ from %s ml", "MakeListB");
        ds.add("inner join %s pi on pi.CorpNo_=ml.CorpNo_ and pi.Code_=ml.PartCode_", "PartInfo");
        ds.add("where ml.CorpNo_='%s' and ml.OrdNo_='%s'", this.getCorpNo(), ordNo);
        ds.open();
        while (ds.fetch()) {
            dataSet.append();
            dataSet.setValue("PartCode_", ds.getString("PartCode_"));
            dataSet.setValue("Desc_", ds.getString("Desc_"));
            dataSet.setValue("Spec_", ds.getString("Spec_"));
            dataSet.setValue("Unit_", ds.getString("Unit_"));
            dataSet.setValue("OriUP_", ds.getDouble("InUP_"));
            dataSet.setValue("Num_", ds.getDouble("NeedNum_"));
            dataSet.setValue("CWCode_", ds.getString("CWCode_"));
        }
        return dataSet;
    }
}
