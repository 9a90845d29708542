/*
 * Turns a list of work orders into draft material-requisition documents inside one database
 * transaction. For each work order, execute calls downloadBom, which loads the work plan, rejects
 * duplicate requisitions, and exports the product BOM for the planned quantity. It then applies
 * part substitutions, fills in part master data and stock, and marks the plan as requisitioned.
 * createBA or createBA_Merge then sort the rows by warehouse and open a new TranBAStore document
 * whenever the warehouse changes; appendHead and appendBody fill each document. All database work
 * goes through this object as the IHandle, so its session must be set before execute runs.
 */
package com.sytenix.stock.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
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
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IService;
import cn.cerc.mis.plugins.PluginFactory;

import com.sytenix.stock.entity.WPProcDetailEntity;

import java.util.Optional;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.config.CustomerList;
import site.diteng.common.admin.services.options.corp.DefaultCWCode;
import site.diteng.common.admin.services.options.corp.EnableMakelistbByIt;
import site.diteng.common.admin.services.options.corp.EnableScanWPQRCode;
import site.diteng.common.admin.utils.DitengCommon;
import site.diteng.common.crm.entity.CusInfoEntity;
import site.diteng.common.make.form.CorpConfig;
import site.diteng.common.pdm.entity.PartinfoEntity;
import site.diteng.common.pdm.entity.PartreplaceLogEntity;
import site.diteng.common.pdm.other.PartNotFindException;
import site.diteng.common.sign.PdmServices;
import site.diteng.common.stock.bo.GetPartInfo;
import site.diteng.common.stock.bo.GetStockDetail;

@Component
@Scope("prototype")
public class TAppTranBA_batchAppendNoCWCode implements IService, IHandle {
    /**
     * Returned by getSession and handed to every TranBAStore this class creates; every query built
     * with `this` depends on it.
     */
    private ISession session;

    @Override
    public ISession getSession() {
        return session;
    }

    public void setSession(ISession session) {
        this.session = session;
    }

    /**
     * dataIn rows carry WKNo_, and its head may carry ProcCode_, ProcName_, Remark_ and DeptCode_.
     * Only the plugin check uses the passed handle; everything else uses `this`. The result holds
     * one TBNo_ row per requisition document created.
     */
    public DataSet execute(IHandle handle, DataSet dataIn) throws DataValidateException {
        // dataIn 传入的是工作单号列表
        DataRow headIn = dataIn.head();
        // Read once before the transaction and used to fill any BOM row that has an empty
        // warehouse.
        String defaultCWCode = DefaultCWCode.getString(this);

        // 开始运行主事务
        try (Transaction tx = new Transaction(this)) {
            StringBuilder msg = new StringBuilder();
            DataSet dataOut = new DataSet();
            // Any exception from either builder is turned into text here so that it can be raised
            // below as a single DataValidateException.
            try {
                // The plugin switches from one requisition set per work order to one set for all
                // the selected work orders combined.
                if (PluginFactory.enabled(handle, CorpConfig.BatchAppendBANoCWCode_Merge.class)) {
                    createBA_Merge(dataIn, dataOut, headIn, defaultCWCode);
                } else {
                    createBA(dataIn, dataOut, headIn, defaultCWCode);
                }
            } catch (Exception e) {
                msg.append(e.getMessage()).append("<br/>");
            }

            // 若还有异常存在则抛出
            DataValidateException.stopRun(msg.toString(), !"".equals(msg.toString()));

            // 提交事务
            tx.commit();

            // 返回生成的单号
            return dataOut.setState(1);
        }
    }

    /**
     * 合并领料
     */
    private void createBA_Merge(DataSet dataIn, DataSet dataOut, DataRow headIn, String defaultCWCode)
            throws DataValidateException, PartNotFindException, ServiceExecuteException, DataQueryException {
        // Accumulates BOM rows from every work order, keyed by part and order (plus order line
        // when enabled), before any document is written.
        DataSet dataTotal = new DataSet();
        boolean scanQrcode = EnableScanWPQRCode.isOn(this);
        boolean enableMakelistbByIt = EnableMakelistbByIt.isOn(this);

        // Declared outside the loops so the last open document can still be saved after the final
        // row.
        TranBAStore store = null;
        dataIn.first();
        while (dataIn.fetch()) {
            // 生成某一个工单领料的信息
            String workNo = dataIn.getString("WKNo_");
            DataValidateException.stopRun(Lang.as("派工单号不允许为空！"), "".equals(workNo));

            // 获取 bom 资料
            DataSet dataBom = this.downloadBom(workNo, headIn, scanQrcode, enableMakelistbByIt);
            dataBom.first();
            while (dataBom.fetch()) {
                // An empty default still leaves the field empty, and the check in the document
                // loop below then rejects that row.
                if ("".equals(dataBom.getString("CWCode_"))) {
                    dataBom.setValue("CWCode_", defaultCWCode);
                }

                // Example: part P on order O appears with Num_ 3 in one work order and 5 in
                // another, giving one row with Num_ 8. The first row copied keeps its own CWCode_,
                // WKNo_ and other columns, and later rows only add to Num_.
                boolean isLocate = enableMakelistbByIt ? dataTotal.locate("PartCode_;OrdNo_;OrdIt_", dataBom.getString("PartCode_"), dataBom.getString("OrdNo_"), dataBom.getInt("OrdIt_")) : dataTotal.locate("PartCode_;OrdNo_", dataBom.getString("PartCode_"), dataBom.getString("OrdNo_"));
                if (isLocate) {
                    dataTotal.edit();
                    dataTotal.setValue("Num_", dataTotal.getDouble("Num_") + dataBom.getDouble("Num_"));
                } else {
                    dataTotal.append();
                    dataTotal.copyRecord(dataBom.current());
                }
            }
            // 记录头信息
            if (dataIn.recNo() == 1) {
                dataTotal.head().copyValues(dataBom.head());
            }
        }

        // Sorting by warehouse groups rows so that each warehouse change below starts exactly one
        // document.
        dataTotal.setSort("CWCode_");

        String manageNo = dataTotal.head().getString("ManageNo_");
        String deptCode = dataTotal.head().getString("DeptCode_");
        String baRemark = dataTotal.head().getString("Remark_");
        String lastCWCode = "";
        String tbNo = "";

        // 除 OEM_214021 外，领料明细不得超过500笔
        if (!PluginFactory.enabled(this, CustomerList.OEM_214021.class)) {
            // Counts merged rows, not work orders, and runs before any document is written.
            DataValidateException.stopRun(Lang.as("您勾选的派工单生成领料明细超过500笔，请您分多次勾选生成领料单"), dataTotal.size() > 500);
        }
        dataTotal.first();
        while (dataTotal.fetch()) {
            String partCode = dataTotal.getString("PartCode_");
            String cwCode = dataTotal.getString("CWCode_");
            if ("".equals(cwCode)) {
                throw new DataValidateException(String.format(Lang.as("材料 %s 仓别为空，请核查！"), partCode));
            }

            // 如果仓别发生变化，则重建领料单
            if (!lastCWCode.equals(cwCode)) {
                // 遇到新仓别保存当前领料单
                if (store != null) {
                    store.save();
                }

                // Each warehouse gets a fresh store instance. appendHead returns the new document
                // number, which is recorded in dataOut below.
                store = SpringBean.get(TranBAStore.class);
                store.setSession(this.getSession());
                tbNo = store.appendHead();

                MysqlQuery cdsTranH = store.getQuery(0);
                appendHead(baRemark, cwCode, manageNo, deptCode, cdsTranH);
            }

            lastCWCode = cwCode;

            MysqlQuery cdsTranB = store.getQuery(1);
            appendBody(dataTotal, store, cwCode, partCode, cdsTranB);

            // 记录单号
            if (!dataOut.locate("TBNo_", tbNo)) {
                dataOut.append();
                dataOut.setValue("TBNo_", tbNo);
            }
        }

        // dataOut is non-empty only if at least one document was opened, which guarantees store is
        // not null here.
        if (dataOut.size() > 0) {
            store.save();
        }
    }

    /**
     * Unlike the merge variant, each work order is sorted and split on its own. lastCWCode resets
     * for every work order, so two work orders that use the same warehouse still produce separate
     * documents. Example: rows in warehouses W1, W1, W2 yield two documents.
     */
    private void createBA(DataSet dataIn, DataSet dataOut, DataRow headIn, String defaultCWCode)
            throws DataValidateException, PartNotFindException, ServiceExecuteException, DataQueryException {
        // Shared across work orders: the previous work order's last document is saved when the
        // next one opens its first document.
        TranBAStore store = null;
        boolean scanQrcode = EnableScanWPQRCode.isOn(this);
        boolean enableMakelistbByIt = EnableMakelistbByIt.isOn(this);

        dataIn.first();
        while (dataIn.fetch()) {
            // 生成某一个工单领料的信息
            String workNo = dataIn.getString("WKNo_");
            DataValidateException.stopRun(Lang.as("派工单号不允许为空！"), "".equals(workNo));

            // 获取 bom 资料
            DataSet dataBom = this.downloadBom(workNo, headIn, scanQrcode, enableMakelistbByIt);
            dataBom.first();
            while (dataBom.fetch()) {
                // 仓别默认值
                if ("".equals(dataBom.getString("CWCode_"))) {
                    dataBom.setValue("CWCode_", defaultCWCode);
                }
            }

            // 调整明细排序，以方便形成单据
            dataBom.setSort("CWCode_");
            String manageNo = dataBom.head().getString("ManageNo_");
            String deptCode = dataBom.head().getString("DeptCode_");
            String baRemark = dataBom.head().getString("Remark_");

            String lastCWCode = "";
            String tbNo = "";
            dataBom.first();
            while (dataBom.fetch()) {
                String partCode = dataBom.getString("PartCode_");
                String cwCode = dataBom.getString("CWCode_");
                if ("".equals(cwCode)) {
                    throw new DataValidateException(String.format(Lang.as("材料 %s 仓别为空，请核查！"), partCode));
                }

                // 如果仓别发生变化，则重建领料单
                if (!lastCWCode.equals(cwCode)) {
                    // 遇到新仓别保存当前领料单
                    if (store != null) {
                        store.save();
                    }

                    store = SpringBean.get(TranBAStore.class);
                    store.setSession(this.getSession());
                    tbNo = store.appendHead();

                    MysqlQuery cdsTranH = store.getQuery(0);
                    appendHead(baRemark, cwCode, manageNo, deptCode, cdsTranH);
                }

                lastCWCode = cwCode;

                MysqlQuery cdsTranB = store.getQuery(1);
                appendBody(dataBom, store, cwCode, partCode, cdsTranB);

                // 记录单号
                if (!dataOut.locate("TBNo_", tbNo)) {
                    dataOut.append();
                    dataOut.setValue("TBNo_", tbNo);
                }
            }
        }

        // The final document of the last work order is saved only here.
        if (dataOut.size() > 0) {
            store.save();
        }
    }

    // 从 PDM 中下载物料 BOM 表
    private DataSet downloadBom(String workNo, DataRow headIn, boolean scanQrcode, boolean enableMakelistbByIt)
            throws DataValidateException, PartNotFindException, ServiceExecuteException, DataQueryException {
        String procCode = headIn.getString("ProcCode_");
        String procName = headIn.getString("ProcName_");
        String remark = headIn.getString("Remark_");

        BuildQuery planQuery = new BuildQuery(this);
        planQuery.byField("CorpNo_", getCorpNo());
        planQuery.byField("TBNo_", workNo);
        planQuery.add("select * from %s", "WorkPlan");
        MysqlQuery dsPlan = planQuery.open();
        // Also fails when WKNo_ names a work order of another corp, because the query filters on
        // CorpNo_.
        DataValidateException.stopRun(Lang.as("没有找到派工单号：") + workNo, dsPlan.eof());

        // 物料批量扫码控制
        if (!scanQrcode) {
            // 物料批量扫码未控制时，校验是否重复生成领料单
            DataValidateException.stopRun(String.format(Lang.as("派工单号：%s 已生成领料单，不允许重复生成领料单。"), workNo), dsPlan.getInt("ToBA_") == 1);
        } else if (!"".equals(procCode)) {
            // 物料批量扫码控制，校验制程是否重复生成领料单
            EntityOne<WPProcDetailEntity> entity = EntityOne.open(this, WPProcDetailEntity.class, workNo, procCode);
            if (entity.isPresent() && entity.get().getStatus_() == WPProcDetailEntity.ProcStatusEnum.已领料) {
                throw new DataQueryException(String.format(Lang.as("派工单号：%s，制程 %s 已生成领料单，不允许重复生成领料单。"), workNo, procName));
            }
        } else {
            // 未传入制程代码时，校验是否重复生成领料单
            DataValidateException.stopRun(String.format(Lang.as("派工单号：%s 已生成领料单，不允许重复生成领料单。"), workNo), dsPlan.getInt("ToBA_") == 1);
        }

        // These three plan values decide which order line and BOM quantity are used.
        String ordNo = dsPlan.getString("OrdNo_");
        int ordIt = dsPlan.getInt("OrdIt_");
        double workNum = dsPlan.getDouble("Num_");

        // Order material list for the whole order; it is used further down only to drop zero-need
        // rows for the JiangShan customer.
        MysqlQuery dsMake = new MysqlQuery(this);
        dsMake.add("select * from %s ", "MakeListB");
        dsMake.add("where CorpNo_='%s' and OrdNo_='%s'", getCorpNo(), ordNo);
        dsMake.open();

        // Only finalized orders (Final_ = 1) count. Exactly one order line must match, otherwise
        // one of the two exceptions below is thrown.
        BuildQuery f = new BuildQuery(this);
        f.byField("h.CorpNo_", getCorpNo());
        f.byField("h.Final_", 1);
        f.byField("b.TBNo_", ordNo);
        f.byField("b.It_", ordIt);
        f.add("select h.CorpNo_,h.TBDate_,h.CusCode_,h.ManageNo_,b.Desc_,b.Spec_,b.TBNo_,b.It_,b.PartCode_,b.OutDate_ ");
        f.add("from %s h", "OrdH");
        f.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_ ", "OrdB");
        MysqlQuery dsOrdB = f.open();
        if (dsOrdB.eof()) {
            throw new DataQueryException(String.format(Lang.as("没有找到指定的订单号: %s-%s"), ordNo, ordIt));
        }
        if (dsOrdB.size() > 1) {
            throw new DataQueryException(String.format(Lang.as("订单%s序号%s重复！"), ordNo, ordIt));
        }
        // 材料替换明细
        MysqlQuery dsLog = new MysqlQuery(this);
        dsLog.add("select PartCode_,RePartCode_,sum(Num_) as Num_");
        dsLog.add("from %s", "t_part_replace_log");
        dsLog.add("where CorpNo_='%s' and OrdNo_='%s'", getCorpNo(), ordNo);
        dsLog.add("and ReplaceType_=%s", PartreplaceLogEntity.ReplaceType.采购.ordinal());
        if (enableMakelistbByIt) {
            dsLog.add("and OrdIt_=%s", ordIt);
        }
        dsLog.add("group by PartCode_,RePartCode_");
        dsLog.open();

        String descSpec = dsOrdB.getString("Desc_") + "，" + dsOrdB.getString("Spec_");
        String manageNo = dsOrdB.getString("ManageNo_");
        BatchCache<CusInfoEntity> cl = EntityQuery.findBatch(this, CusInfoEntity.class);
        String cusName = cl.getOrDefault(CusInfoEntity::getShortName_, dsOrdB.getString("CusCode_"));

        // A supplier code found for this order and product replaces the order's customer code when
        // the BOM is exported.
        Optional<String> supCode = DitengCommon.checkDBSupCode(this, ordNo, dsOrdB.getString("PartCode_"));
        String cusCode = supCode.isEmpty() ? dsOrdB.getString("CusCode_") : supCode.get();
        // The BOM is requested for the order line's product, scaled by the work plan quantity;
        // elseThrow raises when the call does not succeed.
        DataSet dsDetail = PdmServices.SvrExportBOM.execute
                .callLocal(this, DataRow.of("product", dsOrdB.getString("PartCode_"), "makeNum", workNum, "cusCode", cusCode))
                .elseThrow();

        // An empty BOM for other corps stops here; for 184022 it is replaced from the order
        // material list further down.
        if (dsDetail.size() == 0 && !"184022".equals(getCorpNo())) {
            // 184022 使用本地订单用料表，不需要校验PDM中的BOM表
            String msg = String.format(Lang.as("单号 %s 产品 【%s】 BOM表不存在，不允许自动生成领料单草稿单，待BOM完成后手工开立！"), ordNo, descSpec);
            throw new DataQueryException(msg);
        }

        // 修改为 ManageNo_
        dsDetail.head().setValue("ManageNo_", ordNo);
        // By default ManageNo_ holds the order number; this plugin replaces it with the order
        // header's ManageNo_.
        if (PluginFactory.enabled(this, CorpConfig.WorkPlanToBA_ManageNo.class)) {
            dsDetail.head().setValue("ManageNo_", manageNo);
        }
        // 把生产部门更新成派工单上的部门别(转由外部指定)
        dsDetail.head().setValue("DeptCode_", headIn.hasValue("DeptCode_") ? headIn.getString("DeptCode_") : dsPlan.getString("DeptCode_"));
        // 补充备注
        StringBuilder sb = new StringBuilder(dsPlan.getString("Remark_"));
        if (!"".equals(remark)) {
            sb.append(",").append(remark);
        }
        // The plan remark and the request remark are clipped with Utils.copy(…, 1, 50) before the
        // product description/spec and the customer short name are added. The length check below
        // then bounds the whole remark.
        dsDetail.head().setValue("Remark_", Utils.copy(sb.toString(), 1, 50) + "," + descSpec + "," + cusName);
        if (dsDetail.head().getString("Remark_").length() > 60) {
            dsDetail.head().setValue("Remark_", Utils.copy(dsDetail.head().getString("Remark_"), 1, 57) + "...");
        }

        // 根据制程单的需要，删除不产需要的资料
        if (!"".equals(procCode)) {
            dsDetail.first();
            // Uses eof/next rather than fetch because delete removes the current row. The cursor
            // moves forward only when a row is kept, so no row is skipped.
            while (!dsDetail.eof()) {
                if (!procCode.equals(dsDetail.getString("ProcCode_"))) {
                    dsDetail.delete();
                } else {
                    dsDetail.next();
                }
            }

            dsDetail.first();
            // Corp 204017, 184022 and the two customer plugins may end up with no rows for the
            // chosen process; every other corp must have at least one.
            if (dsDetail.size() == 0 && !"184022".equals(getCorpNo()) && !"204017".equals(getCorpNo())
                    && !PluginFactory.enabled(this, CustomerList.OEM_214021.class)
                    && !PluginFactory.enabled(this, CustomerList.Customer_JiangShan.class)) {
                String msg = String.format(Lang.as("单号 %s 产品【%s】BOM表材料中不存在相应制程 %s，请您重新选择制程！"), ordNo, descSpec, procName);
                throw new DataQueryException(msg);
            }
        }

        // 以下帐套及客户允许领料明细为空，直接返回
        if (dsDetail.size() == 0 && ("204017".equals(getCorpNo())
                || PluginFactory.enabled(this, CustomerList.OEM_214021.class)
                || PluginFactory.enabled(this, CustomerList.Customer_JiangShan.class)
        )) {
            return dsDetail;
        }

        // 184022 无BOM时改用订单用料表
        if (dsDetail.size() == 0 && "184022".equals(getCorpNo())) {
            dsDetail = getMakelistB(ordNo);
            if (dsDetail.size() == 0) {
                throw new DataQueryException(String.format(Lang.as("单号 %s 产品 【%s】 不存在订单用料表，不允许自动生成领料单草稿单！"), ordNo, descSpec));
            }
        }

        // 替代料的处理
        if (!dsLog.eof()) {
            while (dsLog.fetch()) {
                String rePartCode = dsLog.getString("RePartCode_");
                String partCode = dsLog.getString("PartCode_");
                // locate finds only the first row for the part, so a part listed under several
                // processes is adjusted once.
                if (dsDetail.locate("PartCode_", partCode)) {
                    String reprocCode = dsDetail.getString("ProcCode_");
                    String cwCode = dsDetail.getString("CWCode_");
                    String remark1 = dsDetail.getString("Remark_");

                    double detailNum = dsDetail.getDouble("Num_");
                    double logNum = dsLog.getDouble("Num_");

                    if (detailNum - logNum <= 0) {
                        dsDetail.setValue("Num_", 0);
                    } else {
                        dsDetail.setValue("Num_", detailNum - logNum);
                    }
                    // 查询新物料，如果此物料已经在明细中，则需叠加
                    if (dsDetail.locate("PartCode_", rePartCode)) {
                        dsDetail.setValue("Num_", dsDetail.getDouble("Num_") + logNum);
                    } else {
                        dsDetail.append();
                        dsDetail.setValue("PartCode_", rePartCode);
                        dsDetail.setValue("Num_", detailNum > logNum ? logNum : detailNum);
                        dsDetail.setValue("ProcCode_", reprocCode);
                        dsDetail.setValue("CWCode_", cwCode);
                        dsDetail.setValue("Remark_", remark1);
                    }
                }
            }
        }

        // 删除订单用料表中需求数量为0的材料
        if (!dsMake.eof() && PluginFactory.enabled(this, CustomerList.Customer_JiangShan.class)) {
            dsMake.first();
            dsDetail.first();
            while (dsDetail.fetch()) {
                if (dsMake.locate("PartCode_", dsDetail.getString("PartCode_"))) {
                    if (dsMake.getDouble("NeedNum_") == 0) {
                        dsDetail.delete();
                    }
                }
            }
        }

        // 写入领料明细相关的信息
        GetPartInfo partInfo = new GetPartInfo(this);
        for (DataRow rs : dsDetail) {
            partInfo.prepare(rs.getString("PartCode_"));
        }
        dsDetail.first();
        while (dsDetail.fetch()) {
            String partCode = dsDetail.getString("PartCode_");
            PartinfoEntity part = partInfo.lookup(partCode);

            dsDetail.setValue("Desc_", part.getDesc_());
            dsDetail.setValue("Spec_", part.getSpec_());
            dsDetail.setValue("Unit_", part.getUnit_());
            // A zero box count becomes 1, so Rate1_ is never zero when appendBody divides by it.
            dsDetail.setValue("Rate1_", part.getBoxNum_() == 0 ? 1 : part.getBoxNum_()); // 包装比率
            dsDetail.setValue("CostUP_", part.getCostUP_());
            dsDetail.setValue("OriUP_", part.getInUP_());
            // Stock is read with the row's warehouse as exported, before the callers replace an
            // empty CWCode_ with the default.
            dsDetail.setValue("CurStock_", GetStockDetail.getStockNum(this, partCode, dsDetail.getString("CWCode_")));
            dsDetail.setValue("OrdNo_", dsPlan.getString("OrdNo_"));
            dsDetail.setValue("OrdIt_", dsPlan.getInt("OrdIt_"));
            dsDetail.setValue("WKNo_", workNo);

            // 214007：半成品的领料数量取整
            if ("214007".equals(getCorpNo()) && "半成品".equals(dsDetail.getString("Class1_"))) {
                // The cast truncates toward zero, e.g. 7.8 becomes 7.
                dsDetail.setValue("Num_", (int) dsDetail.getDouble("Num_"));
            }

            // 将领料明细对应的轴数、整轴重量、整轴计米关联上物料资料
            if (PluginFactory.enabled(this, CustomerList.Customer_JiangShan.class)) {
                // Example: Num_ 20 over AxleNum_ 4 gives SingleWeight_ 5. With Volume_ 250, the
                // length is 5 × 1000 / 250 × 1000 = 20000, then rounded up with Utils.ceil.
                if (dsDetail.getDouble("AxleNum_") != 0) {
                    dsDetail.setValue("SingleWeight_", Utils.roundTo(dsDetail.getDouble("Num_") / dsDetail.getDouble("AxleNum_"), -2));

                    if (part.getVolume_() != null && part.getVolume_() != 0) {
                        double a = dsDetail.getDouble("SingleWeight_") * 1000 / part.getVolume_() * 1000;//转成米
                        dsDetail.setValue("SingleLength_", Utils.ceil(a));
                    }
                }
            }
        }

        // 标识已生成领料单
        dsPlan.edit();
        dsPlan.setValue("ToBA_", 1);
        dsPlan.post();

        // 是否车间物料批量扫码
        if (scanQrcode) {
            // 更新派工单制程的状态
            SqlWhere where = SqlWhere.create(this, WPProcDetailEntity.class, workNo);
            if (!Utils.isEmpty(procCode)) {
                where.eq("ProcCode_", procCode);
            }
            SqlText sql = where.build();
            EntityMany.open(this, WPProcDetailEntity.class, sql).updateAll(item -> item.setStatus_(WPProcDetailEntity.ProcStatusEnum.已领料));
        }
        return dsDetail;
    }

    /**
     * The ordNo parameter is stored as ManageNo_, and both callers pass the BOM head's ManageNo_
     * into it.
     */
    private void appendHead(String remark, String cwCode, String ordNo, String deptCode, MysqlQuery cdsTranH) {
        // 头部信息 -- begin
        cdsTranH.edit();
        // 单据日期
        cdsTranH.setValue("TBDate_", new FastDate());
        // 管理编号
        cdsTranH.setValue("ManageNo_", ordNo);
        // 生产部门
        cdsTranH.setValue("DeptCode_", deptCode);
        // 备注
        cdsTranH.setValue("Remark_", remark);
        // 仓别
        cdsTranH.setValue("WHCode_", cwCode);
        cdsTranH.post();
        // 头部信息 -- end
    }

    /**
     * store.appendBody() must run before edit, so the values below go to the new body row rather
     * than overwrite the previous one. dataSet must be positioned on the source row.
     */
    private void appendBody(DataSet dataSet, TranBAStore store, String cwCode, String partCode, MysqlQuery cdsTranB) {
        // 明细信息 -- begin
        store.appendBody();
        cdsTranB.edit();
        // 产品代码
        cdsTranB.setValue("PartCode_", partCode);
        // 数量
        int point = DitengCommon.getPoint(this, dataSet.getString("Unit_"));
        // Decimal places come from the unit through DitengCommon.getPoint and are passed negated
        // to Utils.roundTo, as with the fixed -2 used below.
        cdsTranB.setValue("Num_", Utils.roundTo(dataSet.getDouble("Num_"), -point));

        if ("204020".equals(getCorpNo()) || "204017".equals(getCorpNo()) || "222019".equals(getCorpNo())) {
            // For these corps the rounded value is replaced by the raw quantity rounded up, e.g.
            // 2.1 becomes 3.
            cdsTranB.setValue("Num_", Utils.ceil(dataSet.getDouble("Num_")));
        }
        // 规格
        cdsTranB.setValue("Desc_", dataSet.getString("Desc_"));
        cdsTranB.setValue("Spec_", dataSet.getString("Spec_"));
        cdsTranB.setValue("Unit_", dataSet.getString("Unit_"));

        cdsTranB.setValue("Rate1_", dataSet.getDouble("Rate1_"));
        // Computed from the already rounded Num_, e.g. Num_ 24 with Rate1_ 12 gives Num1_ 2.
        cdsTranB.setValue("Num1_", cdsTranB.getDouble("Num_") / cdsTranB.getDouble("Rate1_"));

        // 金额
        cdsTranB.setValue("CostUP_", dataSet.getDouble("CostUP_"));
        // The price is read from OriUP_, where downloadBom stores the part's inbound price.
        cdsTranB.setValue("OriUP_", dataSet.getDouble("OriUP_"));
        cdsTranB.setValue("CurStock_", dataSet.getDouble("CurStock_"));
        // Uses the stored price and the final Num_, so the ceiling applied above also raises the
        // amount.
        cdsTranB.setValue("OriAmount_", Utils.roundTo(cdsTranB.getDouble("OriUP_") * cdsTranB.getDouble("Num_"), -2));
        // 订单号码
        cdsTranB.setValue("OrdNo_", dataSet.getString("OrdNo_"));
        cdsTranB.setValue("OrdIt_", dataSet.getInt("OrdIt_"));
        cdsTranB.setValue("CWCode_", cwCode);

        // 工序
        cdsTranB.setValue("WKNo_", dataSet.getString("WKNo_"));
        cdsTranB.setValue("ProcCode_", dataSet.getString("ProcCode_"));
        cdsTranB.setValue("Remark_", dataSet.getString("Remark_"));

        // 将领料明细对应的轴数、整轴重量、整轴计米赋值
        if (PluginFactory.enabled(this, CustomerList.Customer_JiangShan.class)) {
            // These three values exist only on rows that downloadBom enriched for the JiangShan
            // customer.
            cdsTranB.setValue("AxleNum_", dataSet.getDouble("AxleNum_"));
            cdsTranB.setValue("SingleWeight_", dataSet.getDouble("SingleWeight_"));
            cdsTranB.setValue("SingleLength_", dataSet.getDouble("SingleLength_"));
        }
        cdsTranB.post();
        // 明细信息 -- end
    }

    /**
     * Used only for corp 184022 when the exported BOM is empty. NeedNum_ becomes Num_, the part's
     * inbound price becomes OriUP_, and the warehouse comes from the part master. The inner join
     * drops order materials that have no PartInfo row.
     */
    private DataSet getMakelistB(String ordNo) {
        DataSet dataSet = new DataSet();
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select ml.PartCode_,ml.NeedNum_,pi.Desc_,pi.Spec_,pi.Unit_,pi.InUP_,pi.CWCode_ from %s ml", "MakeListB");
        ds.add("inner join %s pi on pi.CorpNo_=ml.CorpNo_ and pi.Code_=ml.PartCode_", "PartInfo");
        ds.add("where ml.CorpNo_='%s' and ml.OrdNo_='%s'", getCorpNo(), ordNo);
        ds.open();
        // ProcCode_ is not set here. With a process code in the request, the process filter in
        // downloadBom has already run, so these rows are not filtered by process.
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
