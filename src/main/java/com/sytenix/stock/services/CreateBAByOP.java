/*
 * Builds one "other outbound" stock document (TranBA) from a set of production-plan or order rows
 * held in dsOP. For each row it explodes the product's bill of materials into material needs.
 * createBA queries BOM tables directly. createBA_JiangShan calls the BOM export service and then
 * adjusts the result for purchase-type part replacements and already-prepared materials. Needs are
 * merged in dataOut by part and order (and order item when that option is on), then written as the
 * document head and body through TranBAStore, saved and optionally posted. init, setDsOP and the
 * other setters must be called before either create method.
 */
package com.sytenix.stock.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.DataValidateException;

import site.diteng.common.admin.services.options.corp.DefaultCWCode;
import site.diteng.common.admin.services.options.corp.EnableMakelistbByIt;
import site.diteng.common.admin.services.options.corp.EnableTranDetailCW;
import site.diteng.common.admin.services.options.user.LocalDefaultWHOut;
import site.diteng.common.admin.utils.DitengCommon;
import site.diteng.common.pdm.entity.BomProcessEntity;
import site.diteng.common.pdm.entity.PartinfoEntity;
import site.diteng.common.pdm.entity.PartreplaceLogEntity;
import site.diteng.common.pdm.other.PartNotFindException;
import site.diteng.common.sign.PdmServices;
import site.diteng.common.stock.bo.GetPartInfo;
import site.diteng.common.stock.bo.GetStockDetail;

public class CreateBAByOP {
    /**
     * Session context used for every query, option lookup and store call; set only by init, so
     * init must run before anything else.
     */
    private IHandle handle;
    // 流程号
    private String opNo;
    // 大类编号
    private String class1;
    // 出库部门
    private String deptCode;
    // 制程代码
    private String procCode;
    // WH-出库仓
    private String whCode;
    // WH-出库仓
    private String cwCode;
    // 产品名称规格
    private String descSpec = "";
    // 是否根据仓别管理
    private boolean cwctrl;
    // 生产计划或订单数据集
    private MysqlQuery dsOP;
    // Bom资料集
    private MysqlQuery dsBom;
    // 单据
    private DataSet dataOut = new DataSet();
    /**
     * Replacement-usage ledger shared across all dsOP rows handled by downloadBom. Each row is
     * keyed by order, part and replacement part, plus order item when item-level detail is on. It
     * holds the logged quantity and how much of it has already been applied, so a later row of the
     * same order only gets the remainder.
     */
    private DataSet data = new DataSet();
    // 批量生成其它出库单号
    private String baNo;
    // 是否直接过账
    private boolean toFinal;
    // 单据日期
    private FastDate tbDate;
    // 是否启用领料单详细
    private boolean enableMakelistbByIt;

    /**
     * Reads the per-company defaults and switches once; the create methods rely on whCode, cwCode,
     * cwctrl, enableMakelistbByIt and dsBom being ready.
     */
    public void init(IHandle handle) {
        this.handle = handle;

        dsBom = new MysqlQuery(handle);

        // whCode comes from the DefaultCWCode option and is the fallback warehouse for head and
        // body rows.
        whCode = Application.getBean(DefaultCWCode.class).getValue(handle);

        // cwCode comes from the LocalDefaultWHOut option. When non-empty, createBA_JiangShan and
        // downloadBom prefer it over whCode and over each part's own warehouse.
        cwCode = Application.getBean(LocalDefaultWHOut.class).getValue(handle);

        // 检查是否启用仓别管理
        this.cwctrl = EnableTranDetailCW.isOn(handle);

        // 是否启用领料单详细
        this.enableMakelistbByIt = EnableMakelistbByIt.isOn(handle);
    }

    // 依据dsOP展BOM汇总需求数量，生成其它出库单
    public void createBA() throws DataException {
        // Rewind dsOP so every plan row is read even if the caller left the cursor elsewhere.
        dsOP.first();
        while (dsOP.fetch()) {
            String partCode = dsOP.getString("PartCode_");
            String ordNo = dsOP.getString("OrdNo_");
            String ordIt = dsOP.getString("OrdIt_");
            // OutNum_ is the product quantity that the BOM explosion multiplies.
            double makeNum = dsOP.getDouble("OutNum_");

            // 展BOM
            DataSet dataSet = this.expendBom(partCode, makeNum, class1, dsBom, procCode);
            while (dataSet.fetch()) {
                boolean isNotLocate;
                // The merge key decides how rows combine: with item-level detail, the same part on
                // different items of one order stays separate; without it, those needs are summed
                // into one line per part and order.
                if (enableMakelistbByIt) {
                    isNotLocate = !dataOut.locate("PartCode_;OrdNo_;OrdIt_", dataSet.getString("PartCode_"), ordNo, ordIt);
                } else {
                    isNotLocate = !dataOut.locate("PartCode_;OrdNo_", dataSet.getString("PartCode_"), ordNo);
                }
                if (isNotLocate) {
                    dataOut.append();
                    dataOut.setValue("PartCode_", dataSet.getString("PartCode_"));
                    dataOut.setValue("Desc_", dataSet.getString("Desc_"));
                    dataOut.setValue("Spec_", dataSet.getString("Spec_"));
                    dataOut.setValue("Unit_", dataSet.getString("Unit_"));
                    dataOut.setValue("NeedNum_", dataSet.getDouble("Num_"));
                    dataOut.setValue("Stock_", dataSet.getDouble("Stock_"));
                    dataOut.setValue("CostUP_", dataSet.getDouble("CostUP_"));
                    dataOut.setValue("InUP_", dataSet.getDouble("InUP_"));
                    dataOut.setValue("BoxNum_", dataSet.getDouble("BoxNum_"));
                    // 增加仓别字段
                    dataOut.setValue("CWCode_", dataSet.getString("CWCode_"));
                    dataOut.setValue("OrdNo_", ordNo);
                    dataOut.setValue("OrdIt_", ordIt);
                    // Desc and spec of each newly added material are concatenated with no
                    // separator between materials; the head later truncates the result.
                    descSpec += dataSet.getString("Desc_") + "," + dataSet.getString("Spec_");
                } else {
                    // An existing line only has its need increased; desc, price, stock and
                    // warehouse stay as first recorded.
                    dataOut.setValue("NeedNum_", dataOut.getDouble("NeedNum_") + dataSet.getDouble("Num_"));
                }
            }
        }

        // 开始生成其它出库单
        {
            TranBAStore store = SpringBean.get(TranBAStore.class);
            store.setSession(handle.getSession());
            // appendHead creates the new head record and returns its document number, which ends
            // up in baNo after saving.
            String tbNo = store.appendHead();

            MysqlQuery cdsTranH = store.getQuery(0);
            MysqlQuery cdsTranB = store.getQuery(1);

            // 单头
            cdsTranH.edit();
            // createBA always dates the document with the current date; tbDate is used only by
            // createBA_JiangShan.
            cdsTranH.setValue("TBDate_", new FastDate()); // 时间
            cdsTranH.setValue("ManageNo_", opNo); // 流程号
            cdsTranH.setValue("DeptCode_", deptCode); // 领料部门
            cdsTranH.setValue("WHCode_", whCode); // 默认仓别
            cdsTranH.setValue("Remark_", descSpec); // 名称规格
            // Remarks longer than 60 characters are cut with Utils.copy and given a trailing
            // "...", so a long run of desc/spec text fits the head remark.
            if (cdsTranH.getString("Remark_").length() > 60) {
                cdsTranH.setValue("Remark_", Utils.copy(cdsTranH.getString("Remark_"), 1, 57) + "...");
            }
            cdsTranH.post();

            // 单身
            for (DataRow rs : dataOut) {
                String partCode = rs.getString("PartCode_");

                // 处理数量小数点
                int point = DitengCommon.getPoint(handle, rs.getString("Unit_"));
                double num = Utils.roundTo(rs.getDouble("NeedNum_"), -point); // 需求量

                // appendBody adds a body row to cdsTranB, and the edit/post pair below fills that
                // row.
                store.appendBody();
                cdsTranB.edit();
                cdsTranB.setValue("PartCode_", partCode); // 料品代码
                cdsTranB.setValue("Num_", num);
                // With warehouse-level control, the material's own warehouse from the BOM query is
                // kept; otherwise every line goes to the default whCode.
                if (cwctrl) {
                    cdsTranB.setValue("CWCode_", rs.getString("CWCode_"));
                } else {
                    cdsTranB.setValue("CWCode_", whCode);
                }
                cdsTranB.setValue("Desc_", rs.getString("Desc_"));
                cdsTranB.setValue("Spec_", rs.getString("Spec_"));
                cdsTranB.setValue("Unit_", rs.getString("Unit_"));
                // A zero box quantity is replaced by 1 so the next line never divides by zero. For
                // example, Num_ 120 with box 24 gives Num1_ 5.
                cdsTranB.setValue("Rate1_", rs.getDouble("BoxNum_") == 0 ? 1 : rs.getDouble("BoxNum_")); // 包装量
                cdsTranB.setValue("Num1_", cdsTranB.getDouble("Num_") / cdsTranB.getDouble("Rate1_"));
                cdsTranB.setValue("CostUP_", rs.getDouble("CostUP_"));
                cdsTranB.setValue("OriUP_", rs.getDouble("InUP_"));
                // Current stock is looked up for the warehouse just chosen for this line, so it
                // follows the cwctrl decision above.
                cdsTranB.setValue("CurStock_", GetStockDetail.getStockNum(handle, partCode, cdsTranB.getString("CWCode_"))); // 物料当前数量
                // Amount is unit price times the rounded quantity, rounded to two decimals: 3.5 ×
                // 12.35 = 43.225 becomes 43.23.
                cdsTranB.setValue("OriAmount_", Utils.roundTo(cdsTranB.getDouble("OriUP_") * cdsTranB.getDouble("Num_"), -2)); // 原币金额
                cdsTranB.setValue("OrdNo_", rs.getString("OrdNo_"));
                cdsTranB.setValue("OrdIt_", rs.getInt("OrdIt_"));
                cdsTranB.post();
            }
            // 保存单据
            store.save();
            if (this.toFinal) {
                TAppTranBA.AppendTranBA(handle, tbNo);
            }
            baNo = tbNo;
        }
    }

    /**
     * Same output document as createBA, but material needs come from downloadBom, and the whole
     * build, save and optional posting run in one transaction. tbDate must be set before the call
     * because it is read without a null check. An empty material warehouse aborts the run.
     */
    public void createBA_JiangShan() throws DataException {
        // Any exception before tx.commit, such as a missing BOM or empty warehouse, leaves the
        // transaction uncommitted.
        try (Transaction tx = new Transaction(handle)) {
            TranBAStore store = SpringBean.get(TranBAStore.class);
            store.setSession(handle.getSession());
            String tbNo = store.appendHead();
            // 单头
            dsOP.first();
            // 批量生成耗用品领用单
            while (dsOP.fetch()) {
                String ordNo = dsOP.getString("OrdNo_");
                // 下载Bom
                DataSet dataSet = this.downloadBom(dsOP.current());
                dataSet.first();
                // 单身：为汇总数据
                while (dataSet.fetch()) {
                    String partCode = dataSet.getString("PartCode_");
                    String cwCode = dataSet.getString("CWCode_");
                    // Every line needs a warehouse. downloadBom fills one from cwCode or the part
                    // master, so an empty value here means neither was set.
                    if (Utils.isEmpty(cwCode)) {
                        throw new DataValidateException(String.format(Lang.as("材料 %s 仓别为空，请核查！"), partCode));
                    }
                    boolean isNotLocate;
                    if (enableMakelistbByIt) {
                        // In this path the order item comes from the exploded row, which
                        // downloadBom stamps with the plan row's OrdIt_.
                        isNotLocate = !dataOut.locate("PartCode_;OrdNo_;OrdIt_", dataSet.getString("PartCode_"), ordNo, dataSet.getInt("OrdIt_"));
                    } else {
                        isNotLocate = !dataOut.locate("PartCode_;OrdNo_", dataSet.getString("PartCode_"), ordNo);
                    }
                    if (isNotLocate) {
                        dataOut.append();
                        dataOut.setValue("PartCode_", partCode);
                        dataOut.setValue("Num_", dataSet.getDouble("Num_"));
                        dataOut.setValue("Desc_", dataSet.getString("Desc_"));
                        dataOut.setValue("Spec_", dataSet.getString("Spec_"));
                        dataOut.setValue("Unit_", dataSet.getString("Unit_"));
                        dataOut.setValue("Rate1_", dataSet.getDouble("Rate1_"));
                        dataOut.setValue("CostUP_", dataSet.getDouble("CostUP_"));
                        dataOut.setValue("OriUP_", dataSet.getDouble("InUP_"));
                        dataOut.setValue("CurStock_", dataSet.getDouble("CurStock_"));
                        dataOut.setValue("OrdNo_", dataSet.getString("OrdNo_"));
                        dataOut.setValue("OrdIt_", dataSet.getInt("OrdIt_"));
                        dataOut.setValue("CWCode_", cwCode);
                        dataOut.setValue("WKNo_", dataSet.getString("WKNo_"));
                        dataOut.setValue("ProcCode_", dataSet.getString("ProcCode_"));
                        dataOut.setValue("Remark_", dataSet.getString("Remark_"));
                        //镀锌相关数据导入
                        dataOut.setValue("AxleNum_", dataSet.getDouble("AxleNum_"));
                        dataOut.setValue("SingleWeight_", dataSet.getDouble("SingleWeight_"));
                        dataOut.setValue("SingleLength_", dataSet.getDouble("SingleLength_"));
                    } else {
                        dataOut.setValue("Num_", dataOut.getDouble("Num_") + dataSet.getDouble("Num_"));
                    }
                    // Num1_ and OriAmount_ are recomputed after every add or merge so they follow
                    // the running total. For example, two merges of 30 and 20 with Rate1_ 10 give
                    // Num1_ 5.
                    dataOut.setValue("Num1_", dataOut.getDouble("Num_") / dataOut.getDouble("Rate1_"));   // 所以Num1_应该跟着一起累计
                    dataOut.setValue("OriAmount_", Utils.roundTo(dataOut.getDouble("OriUP_") * dataOut.getDouble("Num_"), -2));
                }
            }

            MysqlQuery cdsTranH = store.getQuery(0);
            MysqlQuery cdsTranB = store.getQuery(1);

            // 单头
            cdsTranH.edit();
            // An empty tbDate falls back to today's date.
            cdsTranH.setValue("TBDate_", tbDate.isEmpty() ? new FastDate() : tbDate); // 日期
            cdsTranH.setValue("ManageNo_", opNo); // 流程号
            cdsTranH.setValue("DeptCode_", deptCode); // 领料部门
            // The head warehouse prefers the local outbound default and falls back to whCode.
            if (Utils.isEmpty(this.cwCode)) {
                cdsTranH.setValue("WHCode_", whCode); // 默认仓别
            } else {
                cdsTranH.setValue("WHCode_", this.cwCode);
            }
            cdsTranH.setValue("Remark_", descSpec); // 名称规格
            if (cdsTranH.getString("Remark_").length() > 60) {
                cdsTranH.setValue("Remark_", Utils.copy(cdsTranH.getString("Remark_"), 1, 57) + "...");
            }
            cdsTranH.post();

            // 单身
            for (DataRow rs : dataOut) {
                String partCode = rs.getString("PartCode_");
                // 处理数量小数点
                int point = DitengCommon.getPoint(handle, rs.getString("Unit_"));
                // Quantities are rounded to the unit's decimal places only at this point, after
                // all merging is done.
                double num = Utils.roundTo(rs.getDouble("Num_"), -point); // 需求量

                store.appendBody();
                cdsTranB.edit();
                cdsTranB.setValue("PartCode_", partCode); // 料品代码
                cdsTranB.setValue("Num_", num);
                cdsTranB.setValue("Desc_", rs.getString("Desc_"));
                cdsTranB.setValue("Spec_", rs.getString("Spec_"));
                cdsTranB.setValue("Unit_", rs.getString("Unit_"));
                cdsTranB.setValue("Rate1_", rs.getDouble("Rate1_")); // 包装量
                cdsTranB.setValue("Num1_", cdsTranB.getDouble("Num_") / cdsTranB.getDouble("Rate1_"));
                cdsTranB.setValue("CostUP_", rs.getDouble("CostUP_"));
                cdsTranB.setValue("OriUP_", rs.getDouble("OriUP_"));
                cdsTranB.setValue("CurStock_", rs.getDouble("CurStock_")); // 物料当前数量
                cdsTranB.setValue("OriAmount_", Utils.roundTo(cdsTranB.getDouble("OriUP_") * cdsTranB.getDouble("Num_"), -2)); // 原币金额
                cdsTranB.setValue("OrdNo_", rs.getString("OrdNo_"));
                cdsTranB.setValue("OrdIt_", rs.getInt("OrdIt_"));
                // Without warehouse-level control, every body line takes the head's warehouse, so
                // it matches whichever of cwCode or whCode the head used.
                if (cwctrl) {
                    cdsTranB.setValue("CWCode_", rs.getString("CWCode_"));
                } else {
                    cdsTranB.setValue("CWCode_", cdsTranH.getString("WHCode_"));
                }
                cdsTranB.setValue("WKNo_", rs.getString("WKNo_"));
                cdsTranB.setValue("ProcCode_", rs.getString("ProcCode_"));
                cdsTranB.setValue("Remark_", rs.getString("Remark_"));
                //镀锌相关数据导入
                cdsTranB.setValue("AxleNum_", rs.getDouble("AxleNum_"));
                cdsTranB.setValue("SingleWeight_", rs.getDouble("SingleWeight_"));
                cdsTranB.setValue("SingleLength_", rs.getDouble("SingleLength_"));
                cdsTranB.post();
            }
            // 保存单据
            store.save();
            if (this.toFinal) {
                TAppTranBA.AppendTranBA(handle, tbNo);
            }
            // baNo is assigned before commit, but getBaNo is meaningful only after this method
            // returns normally.
            baNo = tbNo;
            tx.commit();
        }
    }

    // 下载BOM模式
    private DataSet downloadBom(DataRow headIn) throws DataValidateException, ServiceExecuteException, PartNotFindException {
        String procCode = headIn.getString("ProcCode_");
        String ordNo = headIn.getString("OrdNo_");
        int ordIt = headIn.getInt("OrdIt_"); // 序号
        double OPNum = headIn.getDouble("Num_"); // 数量

        BatchCache<BomProcessEntity> procBatch = EntityQuery.findBatch(handle, BomProcessEntity.class);
        // The process name is looked up only for the error message shown when no BOM material
        // matches the chosen process.
        String procName = procBatch.getOrDefault(BomProcessEntity::getName_, procCode);

        // 已备料明细
        MysqlQuery dsMake = new MysqlQuery(handle);
        // All existing MakeListB rows of this order are loaded; they are used near the end to
        // remove parts whose prepared need is zero.
        dsMake.add("select * from %s ", "MakeListB");
        dsMake.add("where CorpNo_='%s' and OrdNo_='%s'", handle.getCorpNo(), ordNo);
        dsMake.open();

        // 判断是否已经审核
        BuildQuery buildOrd = new BuildQuery(handle);
        buildOrd.byField("h.CorpNo_", handle.getCorpNo());
        buildOrd.byField("h.Final_", 1);
        buildOrd.byField("b.TBNo_", ordNo);
        buildOrd.byField("b.It_", ordIt);
        buildOrd.add("select h.CorpNo_,h.TBDate_,h.CusCode_,h.ManageNo_,b.Desc_,b.Spec_,b.TBNo_,b.It_,b.PartCode_,b.OutDate_ ");
        buildOrd.add("from %s h", "OrdH");
        buildOrd.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_ ", "OrdB");
        MysqlQuery dsOrdB = buildOrd.open();
        // Exactly one approved order line must match. None means the order or item is missing or
        // not approved; more than one means the order/item pair is duplicated.
        if (dsOrdB.eof()) {
            throw new DataValidateException(String.format(Lang.as("没有找到指定的订单号: %s-%s"), ordNo, ordIt));
        }
        if (dsOrdB.size() > 1) {
            throw new DataValidateException(String.format(Lang.as("订单%s序号%s重复！"), ordNo, ordIt));
        }

        MysqlQuery dsLog = new MysqlQuery(handle);
        // Replacement quantities are summed per original and replacement part, limited to
        // purchase-type replacements of this order, and to this item when item-level detail is on.
        dsLog.add("select PartCode_,RePartCode_,sum(Num_) as Num_");
        dsLog.add("from %s", "t_part_replace_log");
        dsLog.add("where CorpNo_='%s' and OrdNo_='%s'", this.handle.getCorpNo(), ordNo);
        dsLog.add("and ReplaceType_=%s", PartreplaceLogEntity.ReplaceType.采购.ordinal());
        if (enableMakelistbByIt) {
            dsLog.add("and OrdIt_=%s", ordIt);
        }
        dsLog.add("group by PartCode_,RePartCode_");
        dsLog.open();

        dsLog.first();
        while (dsLog.fetch()) {
            boolean isNotLocate;
            if (enableMakelistbByIt) {
                isNotLocate = !data.locate("ordNo;ordIt;partCode;rePartCode", ordNo, ordIt,dsLog.getString("PartCode_"), dsLog.getString("RePartCode_"));
            } else {
                isNotLocate = !data.locate("ordNo;partCode;rePartCode", ordNo, dsLog.getString("PartCode_"), dsLog.getString("RePartCode_"));
            }
            // Only the first sight of a key creates a ledger row. Later plan rows of the same
            // order reuse the existing row and its useNum, instead of resetting the
            // already-applied amount.
            if (isNotLocate) {
                data.append();
                data.setValue("ordNo", ordNo);
                if (enableMakelistbByIt) {
                    data.setValue("ordIt", ordIt);
                }
                data.setValue("partCode", dsLog.getString("PartCode_"));
                data.setValue("rePartCode", dsLog.getString("RePartCode_"));
                data.setValue("num", dsLog.getString("Num_"));
                data.setValue("useNum", dsLog.getString("UseNum_"));
            }
        }

        // Each plan row adds its product's desc and spec, separated by a space, to the text later
        // used as the head remark.
        descSpec += dsOrdB.getString("Desc_") + "," + dsOrdB.getString("Spec_") + " ";
        // 开始展bom确定需求量
        String DescSpec = (dsOrdB.getString("Desc_") + "，" + dsOrdB.getString("Spec_"));

        // The BOM export service explodes the ordered product for the plan quantity and this
        // customer; elseThrow turns a failed call into an exception.
        DataSet dsDetail = PdmServices.SvrExportBOM.execute.callLocal(this.handle, DataRow.of(
                "product", dsOrdB.getString("PartCode_"),
                "makeNum", OPNum,
                "cusCode", dsOrdB.getString("CusCode_"),
                "choose", "choose"
        )).elseThrow();

        String msg = "";
        if (dsDetail.size() == 0) {
            msg = String.format(Lang.as("单号 %s 产品 【%s】 BOM表不存在，不允许自动生成领料单草稿单，待BOM完成后手工开立！"), ordNo, DescSpec);
            throw new DataValidateException(msg);
        }

        // An empty process code keeps all materials. Otherwise non-matching rows are deleted, and
        // the cursor only moves on when a row is kept, so after a delete the same position is
        // checked again.
        if (!"".equals(procCode)) {
            dsDetail.first();
            while (!dsDetail.eof()) {
                if (!procCode.equals(dsDetail.getString("ProcCode_"))) {
                    dsDetail.delete();
                } else {
                    dsDetail.next();
                }
            }
            dsDetail.first();
            if (dsDetail.size() == 0) {
                msg = String.format(Lang.as("单号 %s 产品【%s】BOM表材料中不存在相应制程 %s，请您重新选择制程！"), ordNo, DescSpec, procName);
                throw new DataValidateException(msg);
            }
        }

        // Applies each logged replacement to the exploded BOM, but only when the original part is
        // present in it.
        dsLog.first();
        if (!dsLog.eof()) {
            while (dsLog.fetch()) {
                String rePartCode = dsLog.getString("RePartCode_");
                var partCode = dsLog.getString("PartCode_");
                if (dsDetail.locate("PartCode_", partCode)) {
                    String reprocCode = dsDetail.getString("ProcCode_");
                    String cwCode = dsDetail.getString("CWCode_");
                    String remark = dsDetail.getString("Remark_");
                    double detailNum = dsDetail.getDouble("Num_");
                    boolean isLocate;
                    if (enableMakelistbByIt) {
                        isLocate = data.locate("ordNo;ordIt;partCode;rePartCode", ordNo, ordIt, partCode, rePartCode);
                    } else {
                        isLocate = data.locate("ordNo;partCode;rePartCode", ordNo, partCode, rePartCode);
                    }
                    if (isLocate) {
                        // Only the part of the logged quantity not yet applied counts. For
                        // example, num 10 with useNum 6 leaves logNum 4.
                        double logNum = data.getDouble("num") - data.getDouble("useNum");
                        if (logNum > 0) {
                            // The original part is reduced by logNum but not below zero. Example:
                            // need 10 and logNum 4 leave 6; need 3 and logNum 4 leave 0.
                            if (detailNum - logNum <= 0) {
                                dsDetail.setValue("Num_", 0);
                            } else {
                                dsDetail.setValue("Num_", detailNum - logNum);
                            }
                            double useNum = 0;
                            // If the replacement part is already in the BOM it gains the full
                            // logNum. Otherwise a new row is added with the smaller of need and
                            // logNum, taking the original's process, warehouse and remark. With
                            // need 3 and logNum 4, the new row gets 3.
                            if (dsDetail.locate("PartCode_", rePartCode)) {
                                dsDetail.setValue("Num_", dsDetail.getDouble("Num_") + logNum);
                                useNum = logNum;
                            } else {
                                dsDetail.append();
                                dsDetail.setValue("PartCode_", rePartCode);
                                dsDetail.setValue("Num_", detailNum > logNum ? logNum : detailNum);
                                dsDetail.setValue("ProcCode_", reprocCode);
                                dsDetail.setValue("CWCode_", cwCode);
                                dsDetail.setValue("Remark_", remark);
                                useNum = dsDetail.getDouble("Num_");
                            }
                            // Recording what was applied in the shared ledger keeps later plan
                            // rows of the same order from applying the same replacement again.
                            data.setValue("useNum", data.getDouble("useNum") + useNum);
                        }
                    }
                }
            }
        }
        // 根据已经备料的需求量调整dsDetail的需求量
        if (!dsMake.eof()) {
            dsMake.first();
            dsDetail.first();
            while (dsDetail.fetch()) {
                if (dsMake.locate("PartCode_", dsDetail.getString("PartCode_")) && dsMake.getDouble("NeedNum_") == 0) {
                    dsDetail.delete();
                }
            }
        }
        GetPartInfo partInfo = new GetPartInfo(handle);
        // Every part code is registered with prepare before any lookup is made in the loop below.
        for (DataRow rs : dsDetail) {
            partInfo.prepare(rs.getString("PartCode_"));
        }
        dsDetail.first();
        // 补充料品资料
        while (dsDetail.fetch()) {
            String partCode = dsDetail.getString("PartCode_");
            // lookup is expected to return the master record; its fields are read without a null
            // check.
            PartinfoEntity part = partInfo.lookup(partCode);

            dsDetail.setValue("Desc_", part.getDesc_());
            dsDetail.setValue("Spec_", part.getSpec_());
            dsDetail.setValue("Unit_", part.getUnit_());
            // A zero box quantity becomes 1 so Num1_ = Num_ / Rate1_ stays defined downstream.
            dsDetail.setValue("Rate1_", part.getBoxNum_() == 0 ? 1 : part.getBoxNum_());   // 包装量
            dsDetail.setValue("CostUP_", part.getCostUP_());
            dsDetail.setValue("OriUP_", part.getInUP_());
            // Stock is read for the exploded row's warehouse, before that warehouse is overwritten
            // at the end of this loop.
            dsDetail.setValue("CurStock_", GetStockDetail.getStockNum(handle, partCode, dsDetail.getString("CWCode_"))); // 物料当前数量
            dsDetail.setValue("OrdNo_", ordNo);
            dsDetail.setValue("OrdIt_", ordIt);
            // 镀锌专用自动算单重与捆重
            //换单重计算逻辑
            //重量=用量/支数
            //长度=重量*1000/件重*1000
            if (dsDetail.getDouble("AxleNum_") != 0) {
                dsDetail.setValue("SingleWeight_", Utils.roundTo(dsDetail.getDouble("Num_") / dsDetail.getDouble("AxleNum_"), -2));
                if (part.getVolume_() != null && part.getVolume_() != 0)
                    dsDetail.setValue("SingleLength_", Utils.ceil(dsDetail.getDouble("SingleWeight_") * 1000 / part.getVolume_() * 1000));
            }
            // A non-empty local outbound default overrides every material's warehouse; otherwise
            // the part master's warehouse is used.
            if (Utils.isEmpty(this.cwCode)) {
                dsDetail.setValue("CWCode_", part.getCWCode_());
            } else {
                dsDetail.setValue("CWCode_", this.cwCode);
            }
        }

        return dsDetail;
    }

    // 展BOM
    private DataSet expendBom(String partCode, double makeNum, String class1, MysqlQuery dsBom, String procCode) {
        dsBom.clear();

        dsBom.add("select pi.Desc_,pi.Spec_,pi.Unit_,ps.Stock_,pi.CWCode_,pi.InUP_,pi.CostUP_,pi.BoxNum_,");
        dsBom.add("l1.ProcCode_,l1.PartCode_,l1.AssNum_,l1.BaseNum_,l1.LoseRate_,l1.FixedLoss_,pi.BoxSales_");
        dsBom.add("from %s b", "BOMB");
        dsBom.add("inner join %s l1 on b.CorpNo_=l1.CorpNo_ and b.TBNo_=l1.TBNo_", "BOML1");
        dsBom.add("inner join %s pi on b.CorpNo_=pi.CorpNo_ and l1.PartCode_=pi.Code_", "PartInfo");
        dsBom.add("inner join %s ps on b.CorpNo_=ps.CorpNo_ and l1.PartCode_=ps.Code_", "PartStock");

        dsBom.add("where b.CorpNo_='%s' and b.PartCode_='%s' and b.Final_=1", handle.getCorpNo(), partCode);
        dsBom.add("and (l1.BomType_='' or l1.BomType_='%s')", "MBOM");
        // An empty category means no category filter.
        if (!"".equals(class1)) {
            dsBom.add("and pi.Class1_='%s'", class1);
        }

        if (!Utils.isEmpty(procCode))
            dsBom.add("and l1.ProcCode_='%s'", procCode);
        dsBom.openReadonly();
        DataSet dataSet = new DataSet();
        while (dsBom.fetch()) {
            // The need is make quantity × assembly / base quantity × (1 + loss rate) + fixed loss,
            // rounded to four decimals. For example, 100 × 2 / 1 × 1.05 + 3 = 213.
            double num = Utils.roundTo(makeNum * dsBom.getDouble("AssNum_") / dsBom.getDouble("BaseNum_") * (1.0 + dsBom.getDouble("LoseRate_")) + dsBom.getDouble("FixedLoss_"), -4);
            dataSet.append();
            dataSet.setValue("PartCode_", dsBom.getString("PartCode_"));
            dataSet.setValue("Desc_", dsBom.getString("Desc_"));
            dataSet.setValue("Spec_", dsBom.getString("Spec_"));
            dataSet.setValue("Unit_", dsBom.getString("Unit_"));
            dataSet.setValue("Num_", num);
            // Parts sold by the box are rounded up to a whole number, so 212.4 becomes 213.
            if (dsBom.getBoolean("BoxSales_")) {
                dataSet.setValue("Num_", Utils.ceil(num));
            }
            dataSet.setValue("CostUP_", dsBom.getDouble("CostUP_"));
            dataSet.setValue("InUP_", dsBom.getDouble("InUP_"));
            dataSet.setValue("BoxNum_", dsBom.getDouble("BoxNum_"));
            dataSet.setValue("Stock_", dsBom.getDouble("Stock_"));
            dataSet.setValue("CWCode_", dsBom.getString("CWCode_"));
        }
        return dataSet;
    }

    public String getOpNo() {
        return opNo;
    }

    public void setOpNo(String opNo) {
        this.opNo = opNo;
    }

    public String getClass1() {
        return class1;
    }

    public void setClass1(String class1) {
        this.class1 = class1;
    }

    public String getDeptCode() {
        return deptCode;
    }

    public void setDeptCode(String deptCode) {
        this.deptCode = deptCode;
    }

    public MysqlQuery getDsOP() {
        return dsOP;
    }

    /**
     * The supplied query is read from its first row by both create methods; its cursor position is
     * changed by them.
     */
    public void setDsOP(MysqlQuery dsOP) {
        this.dsOP = dsOP;
    }

    /**
     * Holds the generated document number only after a create method has saved the document.
     */
    public String getBaNo() {
        return baNo;
    }

    public boolean isToFinal() {
        return toFinal;
    }

    public void setToFinal(boolean toFinal) {
        this.toFinal = toFinal;
    }

    public FastDate getTbDate() {
        return tbDate;
    }

    /**
     * Required by createBA_JiangShan, where an empty date falls back to today; createBA does not
     * use it.
     */
    public void setTbDate(FastDate tbDate) {
        this.tbDate = tbDate;
    }

    public String getProcCode() {
        return procCode;
    }

    /**
     * An empty process code means all processes are included in both BOM paths.
     */
    public void setProcCode(String procCode) {
        this.procCode = procCode;
    }
}
