/*
 * Manages request documents of type EO, stored as a header row in traneoh and numbered lines in
 * traneob. Callers create a draft header, fill its lines from existing picking-document lines
 * (TranC2B) or from dispatch work plans exploded through the product BOM, then edit quantities.
 * They list or print the documents, and move them between draft (0), confirmed (1), in review (2)
 * and voided (-1) through update_status. Confirming may generate a draft picking document
 * (Tranc2h/Tranc2b) and post pick quantities to the stock books through UpdateManager;
 * appendBABody merges request lines into an existing draft picking document in the same way.
 * Writes run inside one Transaction per call, committed as the last step.
 */
package com.sytenix.stock.services;

import static cn.cerc.mis.core.DataValidateException.stopRun;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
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
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IService;
import cn.cerc.mis.plugins.Plugin;
import cn.cerc.mis.plugins.PluginFactory;
import cn.cerc.mis.security.PassportRecord;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

import site.diteng.common.accounting.services.book.UpdateManager;
import site.diteng.common.admin.config.CustomerList;
import site.diteng.common.admin.entity.DeptEntity;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.TbUtils;
import site.diteng.common.admin.other.exception.TBNoNotFindException;
import site.diteng.common.admin.services.cache.OurInfoList;
import site.diteng.common.admin.services.cache.UserList;
import site.diteng.common.admin.services.options.corp.EnableMakelistbByIt;
import site.diteng.common.admin.services.options.corp.EnableScanWPQRCode;
import site.diteng.common.admin.services.options.corp.EnableTranDetailCW;
import site.diteng.common.admin.services.options.user.ShowAllCus;
import site.diteng.common.admin.utils.BuildTBNo;
import site.diteng.common.crm.entity.CusInfoEntity;
import site.diteng.common.make.form.CorpConfig;
import site.diteng.common.my.config.WorkflowConfig;
import site.diteng.common.my.other.workflow.WorkflowImpl;
import site.diteng.common.pdm.entity.PartinfoEntity;
import site.diteng.common.pdm.other.PartNotFindException;
import site.diteng.common.sign.AdminServices;
import site.diteng.common.sign.PdmServices;
import site.diteng.common.sign.TradeServices;
import site.diteng.common.stock.bo.GetPartInfo;
import site.diteng.common.stock.bo.GetStockDetail;
import site.diteng.common.stock.bo.MrpNumStockData;
import site.diteng.common.stock.bo.StockDetailBook;
import site.diteng.common.stock.bo.StockTotalBook;
import site.diteng.common.stock.entity.TWHControl;
import site.diteng.common.stock.entity.TranEOBEntity;
import site.diteng.common.stock.entity.TranEOHEntity;
import site.diteng.common.stock.entity.Tranc2bEntity;
import site.diteng.common.stock.entity.Tranc2hEntity;

/**
 * Stateless Spring service. Every public method takes the caller's handle, which supplies the corp
 * number and user code used as filters. Writing methods wrap all their entity changes in one
 * Transaction, so an exception thrown by stopRun or a helper leaves nothing committed.
 */
@Component
public class SvrTranEO implements IService {

    /**
     * Turns create/update user codes into display names in search, download and getReportData.
     */
    @Autowired
    private UserList userList;
    /**
     * Used only to fill the company name on the print data in getReportData.
     */
    @Autowired
    private OurInfoList ourInfoList;

    /**
     * Build-time entry point that generates service signature source for this class. It is not
     * called by the service methods.
     */
    public static void main(String[] args) {
        ServiceSign.buildSourceCode(SvrTranEO.class);
    }

    /**
     * Lists request headers for the caller's corp. Apart from the corp, each filter is added only
     * when its head field has a value. Each returned row then gets DeptName, UpdateName, AppName
     * and, for rows in review, CheckRecord columns for display.
     */
    public DataSet search(IHandle handle,
                          DataSet dataIn) throws ServiceExecuteException {
        DataRow headIn = dataIn.head();
        BuildQuery f = new BuildQuery(handle);
        f.byField("corp_no_", handle.getCorpNo());
        if (headIn.hasValue("TBNo_"))
            f.byField("tb_no_", headIn.getString("TBNo_"));
        if (headIn.hasValue("TBDate_From"))
            f.byBetween("tb_date_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        if (headIn.hasValue("Status_")) {
            // Status_ of -1 or higher selects that exact status. Anything below -1 means "every
            // non-voided document", for example Status_=-2 returns drafts, confirmed and in-review
            // rows but not -1.
            if (headIn.getInt("Status_") > -2)
                f.byField("status_", headIn.getInt("Status_"));
            else
                f.byParam("status_>-1");
        }
        if (headIn.hasValue("DeptCode_"))
            f.byField("dept_code_", headIn.getString("DeptCode_"));
        if (headIn.hasValue("TB_"))
            f.byField("tb_", headIn.getString("TB_"));

        // With the ShowAllCus option on, the caller chooses whose documents to see through
        // AppUser_. Otherwise the list is always limited to documents the caller created.
        if (ShowAllCus.isOn(handle)) {
            f.byField("create_user_", headIn.getString("AppUser_"));
        } else {
            f.byField("create_user_", handle.getUserCode());
        }

        if (headIn.hasValue("UpdateUser_"))
            f.byField("update_user_", headIn.getString("UpdateUser_"));
        // Matches headers having at least one line whose src_no_ is the given work or picking
        // number. The value is formatted into the SQL text, so backslashes are doubled first and
        // quotes escaped second; the reverse order would double the backslash just added before
        // each quote.
        if (headIn.hasValue("WKNo_"))
            f.byParam(String.format("exists(select * from %s where corp_no_=traneoh.corp_no_ and tb_no_=traneoh.tb_no_ and src_no_='%s')", "traneob",
                    headIn.getString("WKNo_").replace("\\", "\\\\").replace("'", "\\'")));
        if (headIn.hasValue("WHCode_"))
            f.byField("wh_code_", headIn.getString("WHCode_"));
        if (headIn.hasValue("MaxRecord_"))
            f.setMaximum(headIn.getInt("MaxRecord_"));

        if (headIn.hasValue("ManageNo_")) {
            f.byLink(new String[]{"manage_no_"}, headIn.getString("ManageNo_"));
        }
        f.add("select * from %s", "traneoh");
        f.setOrderText("order by tb_no_,tb_date_");
        MysqlQuery cdsTmp = f.open();

        // One department cache serves every row of the loop below.
        BatchCache<DeptEntity> findDeptBatch = EntityQuery.findBatch(handle, DeptEntity.class);
        cdsTmp.first();
        while (cdsTmp.fetch()) {
            // 部门名
            String deptName = findDeptBatch.getOrDefault(DeptEntity::getName_, cdsTmp.getString("dept_code_"));
            cdsTmp.setValue("DeptName", deptName);

            String updateUser = cdsTmp.getString("update_user_");
            String appUser = cdsTmp.getString("create_user_");
            cdsTmp.setValue("UpdateName", userList.getName(updateUser));
            cdsTmp.setValue("AppName", userList.getName(appUser));

            // Status 2 is the in-review state set by UpdateStatus1 when the workflow check fails.
            // Only those rows fetch their audit record, and <br> breaks are turned into spaces so
            // the record shows on one line of the list.
            if (cdsTmp.getInt("status_") == 2) {
                String result = TradeServices.SvrMyWorkFlow.getAuditRecord.callLocal(handle,
                                DataRow.of("TBNo_", cdsTmp.getString("tb_no_"), "data", ""))
                        .getHeadOutElseThrow().getString("result");
                cdsTmp.setValue("CheckRecord", result.replace("<br>", "&nbsp;"));
            }
        }
        return cdsTmp.setState(1).disableStorage();
    }

    @Description("载入领料单单据内容")
    public DataSet download(IHandle handle, DataRow headIn) throws TBNoNotFindException, DataValidateException {
        BatchCache<DeptEntity> findDeptBatch = EntityQuery.findBatch(handle, DeptEntity.class);
        String tbNo = headIn.getString("TBNo_");
        if (Utils.isEmpty(tbNo))
            throw new DataValidateException(Lang.as("单号为空，请重新进入单据！"));

        //获取TranH
        MysqlQuery cdsTranH = new MysqlQuery(handle);
        cdsTranH.add("select tb_no_,tb_date_ as TBDate_,manage_no_,remark_,");
        cdsTranH.add("wh_code_ as WHCode_,dept_code_ as DeptCode_,status_ as Status_,");
        cdsTranH.add("update_user_,update_time_,create_user_,create_time_,enable_ba_,final_");
        cdsTranH.add("from %s", "traneoh");
        // Both header and lines are keyed by corp and document number, so the same number in
        // another corp is never read.
        cdsTranH.addWhere().eq("corp_no_", handle.getCorpNo()).eq("tb_no_", tbNo).build();
        cdsTranH.open();

        if (cdsTranH.eof()) {
            throw new TBNoNotFindException(tbNo);
        }

        //获取TranB
        MysqlQuery cdsTranB = new MysqlQuery(handle);
        cdsTranB.add("select tb_no_,it_,part_code_ as PartCode_,desc_ as Desc_,");
        cdsTranB.add("spec_ as Spec_,unit_,cw_code_ as CWCode_,num_ as Num_,num1_ as Num1_,");
        cdsTranB.add("ord_it_,src_no_,rate1_ as Rate1_,ord_no_,cur_stock_ as CurStock_,remark_");
        cdsTranB.add("from %s", "traneob");
        cdsTranB.addWhere().eq("corp_no_", handle.getCorpNo()).eq("tb_no_", tbNo).build();
        cdsTranB.open();

        //返回值
        DataSet dataOut = new DataSet();
        // The head copies the single header row. DeptName below is looked up from its DeptCode_
        // alias, so that alias must stay in the select.
        dataOut.head().copyValues(cdsTranH.current());

        //输出表头
        String appUser = cdsTranH.getString("create_user_");
        dataOut.head().setValue("AppName", userList.getName(appUser));

        String updateUser = cdsTranH.getString("update_user_");
        dataOut.head().setValue("UpdateName", userList.getName(updateUser));

        String deptName = findDeptBatch.getOrDefault(DeptEntity::getName_, cdsTranH.getString("DeptCode_"));
        dataOut.head().setValue("DeptName", deptName);

        // 输出表体
        dataOut.appendDataSet(cdsTranB);
        return dataOut.setOk();
    }

    /**
     * 空白表头
     */
    public DataSet append(IHandle handle, DataSet dataIn) throws DataException {
        DataRow headIn = dataIn.head();
        stopRun(
                Lang.as("部门不存在，请重新选择！"),
                Utils.isEmpty(headIn.getString("DeptCode_"))
        );

        try (Transaction tx = new Transaction(handle)) {
            // 取得单号
            String tbNo = BuildTBNo.CreateOfTB(handle, TBType.EO);
            TWHControl whs = TWHControl.getWHControl(handle);
            // The number comes from the EO sequence. If a header with that number already exists,
            // the call aborts with a validation error before orElseInsert can run.
            EntityOne<TranEOHEntity> entityH = EntityOne.open(handle, TranEOHEntity.class, tbNo)
                    .isPresentThrow(() -> new DataValidateException(String.format(Lang.as("超领单号 %s 已存在！"), tbNo)));
            entityH.orElseInsert(item -> {
                item.setTb_no_(tbNo);
                item.setTb_(TBType.EO.name());
                item.setTb_date_(new FastDate());
                item.setDept_code_(headIn.getString("DeptCode_"));
                item.setEnable_ba_(true);
                item.setStatus_(0);
                item.setFinal_(false);
                item.setRemark_("");
                item.setWh_code_(headIn.getString("WHCode_"));
                // When the corp has no warehouse control, the chosen WHCode_ is replaced by a
                // fixed localized warehouse name, so wh_code_ is never left empty.
                if (whs.equals(TWHControl.whcNone))
                    item.setWh_code_(Lang.as("仓库"));
            });

            // 成功
            dataIn.head().setValue("TBNo_", tbNo);
            tx.commit();
            return dataIn.setState(1);
        }
    }

    /**
     * 表体信息删除 （传进来一个表体信息）
     */
    public DataSet deleteBody(IHandle handle, DataRow headIn) throws DataException {
        try (Transaction tx = new Transaction(handle)) {
            // 得到传输进来的表体信息
            String it = headIn.getString("It_");
            String tbNo = headIn.getString("TBNo_");
            stopRun(Lang.as("超领申请单单序不允许为空！"), Utils.isEmpty(it));

            // 找到对应的唯一表体信息 删除它
            EntityOne<TranEOBEntity> entityOne = EntityOne.open(handle, TranEOBEntity.class, tbNo, it);
            if (entityOne.isPresent()) {
                entityOne.delete();
            }

            // 重新排序 找到所有表体信息 一一对应地读取它
            EntityMany<TranEOBEntity> entityMany = EntityMany.open(handle, TranEOBEntity.class, tbNo);
            DataSet dataOut = entityMany.dataSet();
            dataOut.first();
            // recNo is 1-based while entityMany.get is 0-based, hence the minus one. This keeps
            // row N of the data set paired with entity N.
            while (dataOut.fetch()) {
                TranEOBEntity tranEOBEntity = entityMany.get(dataOut.recNo() - 1);
                tranEOBEntity.setIt_(dataOut.recNo());
                tranEOBEntity.post();
            }
            tx.commit();
            return new DataSet().setState(1);
        }


    }

    /**
     * Fills a draft request from existing picking-document lines. The head's BANo_ is the request
     * number, opened as a TranEOH header. Each input row names a picking document (TBNo_), its
     * line (It_) and the extra quantity (BackNum_). Each row is passed to appendBA, and the whole
     * import commits or fails together.
     */
    public DataSet importBAToEO(IHandle handle, DataSet dataIn) throws DataException {
        DataRow headIn = dataIn.head();
        stopRun(Lang.as("领料单号不能为空！"), !headIn.hasValue("BANo_"));
        String baNo = headIn.getString("BANo_");

        try (Transaction tx = new Transaction(handle)) {
            EntityOne<TranEOHEntity> entityH = EntityOne.open(handle, TranEOHEntity.class, baNo)
                    .isEmptyThrow(() ->
                            new DataValidateException(String.format(Lang.as("超领申请单 %s不存在！"), baNo)));

            EntityMany<TranEOBEntity> entityMany = EntityMany.open(handle, TranEOBEntity.class, where -> {
                where.eq("tb_no_", baNo);
            });

            // Only drafts (status 0) accept imported lines. Confirmed, in-review or voided
            // requests are rejected before any row is read.
            if (entityH.get().getStatus_() != 0) {
                throw new DataValidateException(String.format(Lang.as("当前超领申请单 %s 不是草稿状态，不允许进行此操作！"), baNo));
            }
            // 逐笔读取传入的数据
            dataIn.first();
            while (dataIn.fetch()) {
                String tbNo = dataIn.getString("TBNo_");
                String it = dataIn.getString("It_");
                double backNum = dataIn.getDouble("BackNum_");
                stopRun(Lang.as("已生效的领料单号不允许为空！"), "".equals(tbNo));
                // Only an exact zero quantity is rejected here; the value is otherwise passed
                // through unchanged.
                stopRun(Lang.as("超领数量不允许为0！"), backNum == 0);
                appendBA(handle, entityMany, tbNo, it, backNum, baNo);
            }
            DataSet dataOut = new DataSet();
            tx.commit();
            return dataOut.setState(1);
        }
    }

    /**
     * Fills a draft request from dispatch work plans. Each input row gives a WKNo_ and BackNum_,
     * the number of products to make up for. The optional ProcCode_ in the head keeps only BOM
     * rows of that process. The storage-control option is read once and applies to every row.
     */
    public DataSet importWKToEO(IHandle handle, DataSet dataIn)
            throws DataException {
        DataRow headIn = dataIn.head();
        stopRun(Lang.as("领料单号不能为空！"), !headIn.hasValue("BANo_"));
        String baNo = headIn.getString("BANo_");
        String procCode = headIn.getString("ProcCode_");
        String procName = headIn.getString("ProcName_");
        boolean cwCtrl = EnableTranDetailCW.isOn(handle);

        try (Transaction tx = new Transaction(handle)) {
            EntityOne<TranEOHEntity> entityH = EntityOne.open(handle, TranEOHEntity.class, baNo)
                    .isEmptyThrow(() -> new DataValidateException(String.format(Lang.as("超领申请单 %s不存在！"), baNo)));
            EntityMany<TranEOBEntity> entityB = EntityMany.open(handle, TranEOBEntity.class, where -> {
                where.eq("tb_no_", baNo);
            });

            // Same draft-only rule as importBAToEO, checked before any work plan is processed.
            if (entityH.get().getStatus_() != 0) {
                throw new DataValidateException(
                        String.format(Lang.as("当前领料单 %s 不是草稿状态，不允许进行此操作！"), baNo)
                );
            }

            // 逐笔读取传入的派工单
            dataIn.first();
            while (dataIn.fetch()) {
                String workNo = dataIn.getString("WKNo_");
                double backNum = dataIn.getDouble("BackNum_");
                stopRun(Lang.as("派工单号不允许为空！"), "".equals(workNo));
                stopRun(Lang.as("超领数量不允许为0！"), backNum == 0);
                appendWK(handle, entityH, entityB, workNo, procCode, procName, backNum, cwCtrl);
            }
            DataSet dataOut = new DataSet();
            tx.commit();
            return dataOut.setState(1);
        }
    }

    /**
     * Adds one picking line's material to the request. The source line comes from TranC2B by
     * picking number and line number, and a missing one stops the import. If the request already
     * has a line with the same part and order number, backNum is added to it; otherwise a new line
     * is appended with It_ set to the current line count plus one, for example 4 when three lines
     * exist.
     */
    private void appendBA(IHandle handle, EntityMany<TranEOBEntity> entityMany, String tbNo, String it,
                          double backNum, String bano) throws PartNotFindException, DataValidateException {
        MysqlQuery dsPlan = new MysqlQuery(handle);
        dsPlan.add("select OrdNo_,OrdIt_,Num_,WKNo_,PartCode_,CWCode_,Remark_,AxleNum_,SingleWeight_,SingleLength_ from %s", "TranC2B");
        dsPlan.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TBNo_", tbNo).eq("It_", it).build();
        dsPlan.open();
        stopRun(Lang.as("没有找到领料单号：") + tbNo, dsPlan.eof());

        DataSet dataSet = entityMany.dataSet();

        GetPartInfo partInfo = new GetPartInfo(handle);
        // Registers the part code so that partInfo.lookup below can resolve it.
        partInfo.prepare(dsPlan.getString("PartCode_"));

        String cwCode = dsPlan.getString("CWCode_");
        String partCode = dsPlan.getString("PartCode_");
        // 判断是否已经补料，同样件号就加数量
        if (dataSet.locate("part_code_;ord_no_", partCode, dsPlan.getString("OrdNo_"))) {
            int recNo = dataSet.recNo();
            TranEOBEntity tranEOBEntity = entityMany.get(recNo - 1);
            double num = tranEOBEntity.getNum_() + backNum;
            tranEOBEntity.setNum_(num);
            tranEOBEntity.post();

        } else {  //没有则添加一条物料
            TranEOBEntity entity = entityMany.newEntity();
            entity.setPart_code_(partCode);
            entity.setCorp_no_(handle.getCorpNo());
            // It_ is size plus one, which gives a unique number as long as lines stay numbered
            // 1..n, as deleteBody keeps them.
            entity.setIt_(dataSet.size() + 1);
            entity.setFinal_(false);
            entity.setPart_code_(partCode);
            entity.setNum_(backNum);
            entity.setCw_code_(cwCode);
            entity.setTb_no_(bano);
            entity.setSrc_no_(tbNo);
            entity.setWk_no_(dsPlan.getString("WKNo_"));

            PartinfoEntity part = partInfo.lookup(partCode);
            entity.setDesc_(part.getDesc_());
            entity.setSpec_(part.getSpec_());
            entity.setUnit_(part.getUnit_());
            // A BoxNum_ of 0 is treated as 1 so the Num1_ division below never divides by zero.
            // For example, 24 units with BoxNum_ 12 give Num1_ 2, and with BoxNum_ 0 they give 24.
            entity.setRate1_(part.getBoxNum_() == 0.0 ? 1 : part.getBoxNum_());
            // Current stock is taken for the part in the storage of the source picking line, and
            // that storage is also the new line's cw_code_.
            entity.setCur_stock_(GetStockDetail.getStockNum(handle, partCode, cwCode));
            entity.setOrd_no_(dsPlan.getString("OrdNo_"));
            entity.setOrd_it_(dsPlan.getInt("OrdIt_"));

            // The remark records the source picking number, after the source line's own remark
            // when it has one. For example, "urgent" from document P1 gives "urgent/P1".
            entity.setRemark_(Utils.isEmpty(dsPlan.getString("Remark_")) ?
                    tbNo : dsPlan.getString("Remark_") + "/" + tbNo);
            entity.setNum1_(entity.getNum_() / entity.getRate1_());

            // 客户插件启用时带入 AxleNum_ Single_Weight_ Single_Length_
            if (PluginFactory.enabled(handle, CustomerList.Customer_JiangShan.class)) {
                entity.setAxle_num_(dsPlan.getDouble("AxleNum_"));
                entity.setSingle_weight_(dsPlan.getDouble("SingleWeight_"));
                entity.setSingle_length_(dsPlan.getDouble("SingleLength_"));
            }
            entity.post();
        }
    }

    /**
     * Adds the materials for one work plan. The plan's order line must match exactly one line of a
     * confirmed order (Final_=1). The product's BOM is exploded for backNum units, optionally
     * filtered to one process. The request header's remark is extended, and each BOM row is merged
     * into or appended to the request lines.
     */
    private void appendWK(IHandle handle, EntityOne<TranEOHEntity> entityH, EntityMany<TranEOBEntity> entityB, String workNo,
                          String procCode, String procName, double backNum, boolean cwCtrl) throws PartNotFindException, DataValidateException, ServiceExecuteException {
        MysqlQuery dsPlan = new MysqlQuery(handle);
        dsPlan.add("select * from %s", "WorkPlan");
        dsPlan.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TBNo_", workNo).build();
        dsPlan.open();
        stopRun(Lang.as("没有找到派工单号：") + workNo, dsPlan.eof());

        String ordNo = dsPlan.getString("OrdNo_");
        int ordIt = dsPlan.getInt("OrdIt_");
        BuildQuery f = new BuildQuery(handle);
        f.byField("h.CorpNo_", handle.getCorpNo());
        f.byField("h.Final_", 1);
        f.byField("b.TBNo_", ordNo);
        f.byField("b.It_", ordIt);
        f.add("select h.CorpNo_,h.TBDate_,h.CusCode_,h.ManageNo_,b.Desc_,b.Spec_,b.TBNo_,b.It_,b.PartCode_,b.OutDate_");
        f.add("from %s h", "OrdH");
        f.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_ ", "OrdB");
        MysqlQuery dsOrdB = f.open();
        // Zero matches and more than one match both abort. A duplicated order line would make the
        // product, customer and management number ambiguous.
        if (dsOrdB.eof()) {
            throw new DataValidateException(String.format(Lang.as("没有找到指定的订单号: %s-%s"), ordNo, ordIt));
        } else if (dsOrdB.size() > 1) {
            throw new DataValidateException(String.format(Lang.as("订单%s序号%s重复！"), ordNo, ordIt));
        }
        String descSpec = dsOrdB.getString("Desc_") + "，" + dsOrdB.getString("Spec_");
        String manageNo = dsOrdB.getString("ManageNo_");

        // Asks the BOM export service for the component list to make backNum units of the ordered
        // product, for the order's customer. A failed call throws.
        DataSet dsDetail = PdmServices.SvrExportBOM.execute.callLocal(handle, DataRow.of(
                "product", dsOrdB.getString("PartCode_"),
                "makeNum", backNum,
                "cusCode", dsOrdB.getString("CusCode_")
        )).elseThrow();

        if (dsDetail.size() == 0)
            throw new DataValidateException(String.format(Lang.as("此产品【%s】BOM表不存在！"), descSpec));

        // 若有输入工序代码，则删除非此工序的数据
        if (!"".equals(procCode)) {
            dsDetail.first();
            while (!dsDetail.eof()) {
                if (!procCode.equals(dsDetail.getString("ProcCode_")))
                    dsDetail.delete();
                else
                    dsDetail.next();
            }
        }

        // 客户简称
        BatchCache<CusInfoEntity> cl = EntityQuery.findBatch(handle, CusInfoEntity.class);
        String cusName = cl.getOrDefault(CusInfoEntity::getShortName_, dsOrdB.getString("CusCode_"));

        TranEOHEntity tranH = entityH.get();
        // Appends ",desc，spec,customer" only when that text is not already in the remark, so
        // importing the same order twice does not repeat it.
        if (!tranH.getRemark_().contains(descSpec + "," + cusName)) {
            tranH.setRemark_(tranH.getRemark_() + "," + descSpec + "," + cusName);
        }
        // Keeps the remark at most 60 characters. Utils.copy is 1-based, so a 75-character remark
        // becomes its first 57 characters plus "..." (60 characters).
        if (tranH.getRemark_().length() > 60) {
            tranH.setRemark_(Utils.copy(tranH.getRemark_(), 1, 57) + "...");
        }
        // 指定帐套保留订单的管理编号
        if ("184006".equals(handle.getCorpNo())
                || "184022".equals(handle.getCorpNo())
                || "184009".equals(handle.getCorpNo())
                || "194005".equals(handle.getCorpNo())
                || "204015".equals(handle.getCorpNo())
                || "204017".equals(handle.getCorpNo())
                || "214007".equals(handle.getCorpNo())
        ) {
            // Only for the account sets named in the condition, the header takes the order's
            // management number; other corps keep their own.
            tranH.setManage_no_(manageNo);
        }
        // The header changes are posted before any line is written, so the remark and management
        // number are saved even when the document gets no new lines.
        tranH.post();

        GetPartInfo partInfo = new GetPartInfo(handle);
        // 预载物料信息
        for (DataRow rs : dsDetail) {
            // Every BOM part is registered before the loop so that partInfo.lookup can serve each
            // row.
            partInfo.prepare(rs.getString("PartCode_"));
        }

        // The header warehouse is the storage for new lines when per-line storage control is off.
        String cwCode = tranH.getWh_code_();
        for (DataRow rs : dsDetail) {
            String partCode = rs.getString("PartCode_");
            double num = rs.getDouble("Num_");
            // 指定帐套数量向上取整，不允许开小数
            if ("204020".equals(handle.getCorpNo()) || "204017".equals(handle.getCorpNo())) {
                // For two account sets, quantities are rounded up so no fractional amount is
                // requested, for example 2.3 becomes 3.
                num = Utils.ceil(rs.getDouble("Num_"));
            }

            // 指定帐套的半成品取整数
            if ("214007".equals(handle.getCorpNo())
                    && Lang.as("半成品").equals(rs.getString("Class1_"))) {
                // For one account set, semi-finished BOM rows are truncated toward zero, for
                // example 2.7 becomes 2. This is not a ceiling.
                num = (int) rs.getDouble("Num_");
            }

            DataSet dataSet = entityB.dataSet();
            // 判断是否已经补料，同样件号就加数量
            if (dataSet.locate("part_code_;ord_no_", partCode, dsPlan.getString("OrdNo_"))) {
                int recNo = dataSet.recNo();
                TranEOBEntity tranEOBEntity = entityB.get(recNo - 1);
                double numFinal = tranEOBEntity.getNum_() + num;
                tranEOBEntity.setNum_(numFinal);
                tranEOBEntity.setCur_stock_(GetStockDetail.getStockNum(handle, partCode, tranEOBEntity.getCw_code_()));
                tranEOBEntity.post();
                continue;
            }
            TranEOBEntity newEntity = entityB.newEntity();
            newEntity.setCorp_no_(handle.getCorpNo());
            newEntity.setPart_code_(partCode);
            newEntity.setNum_(num);
            newEntity.setTb_no_(entityH.get().getTb_no_());
            // New lines take the current line count plus one, so successive new lines get
            // consecutive numbers.
            newEntity.setIt_(dataSet.size() + 1);
            newEntity.setFinal_(false);

            // 如果有开启超领物料工位库区控制的参数，则按如下的控制，否则用统一仓位
            if (cwCtrl) {
                // With the storage-control option on, each line uses the storage given by its BOM
                // row. Otherwise every new line uses the header warehouse.
                newEntity.setCw_code_(rs.getString("CWCode_"));
            } else {
                newEntity.setCw_code_(cwCode);
            }

            PartinfoEntity part = partInfo.lookup(partCode);
            newEntity.setDesc_(part.getDesc_());
            newEntity.setSpec_(part.getSpec_());
            newEntity.setUnit_(part.getUnit_());
            // 按包装量换算单位
            newEntity.setRate1_(part.getBoxNum_() == 0.0 ? 1 : part.getBoxNum_());
            newEntity.setCur_stock_(GetStockDetail.getStockNum(handle, partCode, rs.getString("CWCode_")));
            newEntity.setOrd_no_(dsPlan.getString("OrdNo_"));
            newEntity.setOrd_it_(dsPlan.getInt("OrdIt_"));
            newEntity.setSrc_no_(workNo);
            newEntity.setWk_no_(workNo);
            newEntity.setRemark_(rs.getString("Remark_"));
            // 指定帐套备注为订单的品名规格
            if ("194005".equals(handle.getCorpNo())) {
                newEntity.setRemark_(descSpec);
            }
            newEntity.setNum1_(newEntity.getNum_() / newEntity.getRate1_());

            // 客户插件启用时计算 AxleNum_ Single_Weight_ Single_Length_
            if (PluginFactory.enabled(handle, CustomerList.Customer_JiangShan.class)) {
                // Skipped when AxleNum_ is 0, which also avoids dividing by zero. Single weight is
                // the BOM Num_ over the axle count, rounded to 2 decimals. With Num_ 10 and 3
                // axles that is 3.33; with a volume of 2000, the length is 3.33*1000/2000*1000 =
                // 1665, rounded up.
                if (rs.getDouble("AxleNum_") != 0) {
                    newEntity.setAxle_num_(rs.getDouble("AxleNum_"));
                    newEntity.setSingle_weight_(
                            Utils.roundTo(rs.getDouble("Num_") / rs.getDouble("AxleNum_"), -2));

                    if (part.getVolume_() != null && part.getVolume_() != 0) { // 物料体积不为空且不为0时才计算单根长度
                        double singleLength = newEntity.getSingle_weight_() * 1000 / part.getVolume_() * 1000;
                        newEntity.setSingle_length_((double) Utils.ceil(singleLength));
                    }
                }
            }
            newEntity.post();
        }
    }

    // 修改
    public DataSet modify(IHandle handle, DataSet dataIn) throws DataException {
        DataRow headIn = dataIn.head();
        String tbNo = headIn.getString("tb_no_").trim();
        stopRun(Lang.as("部门不存在，请重新选择！"), Utils.isEmpty(headIn.getString("DeptCode_")));
        // Rejects saving when the caller's copy says final_. The status check below covers the
        // stored copy, and only status 1 blocks the save.
        stopRun(Lang.as("调用错误，不能保存已生效的数据！"), headIn.getBoolean("final_"));

        try (Transaction tx = new Transaction(handle)) {
            TWHControl whs = TWHControl.getWHControl(handle);

            //更改表头
            EntityOne<TranEOHEntity> entityH = EntityOne.open(handle, TranEOHEntity.class, tbNo)
                    .isEmptyThrow(() ->
                            new DataValidateException(String.format(Lang.as("超领申请单号 %s 不存在！"), tbNo)));

            stopRun(Lang.as("已确认的单据不可以进行修改保存！"), entityH.get().getStatus_() == 1);
            entityH.update(item -> {
                item.setDept_code_(headIn.getString("DeptCode_"));
                item.setTb_date_(headIn.getFastDate("TBDate_"));
                item.setWh_code_(headIn.getString("WHCode_"));
                item.setEnable_ba_(headIn.getBoolean("enable_ba_"));
                // The whcNone rule runs after WHCode_ is set, so it overrides any warehouse the
                // caller sent.
                if (whs.equals(TWHControl.whcNone))
                    item.setWh_code_(Lang.as("仓库"));
                item.setRemark_(headIn.getString("remark_"));
                item.setManage_no_(headIn.getString("manage_no_"));
            });

            TranEOHEntity traneohEntity = entityH.get();
            String whCode = traneohEntity.getWh_code_();
            stopRun(Lang.as("仓别不允许为空"), Utils.isEmpty(whCode));

            //更改表体
            EntityMany<TranEOBEntity> entityB = EntityMany.open(handle, TranEOBEntity.class, tbNo);
            DataSet dataSet2 = entityB.dataSet();
            // At most 500 input rows. The check runs after the header update, but the exception
            // rolls the transaction back.
            stopRun(
                    Lang.as("单身记录超过500笔，不允许保存，请您分多张单据保存！"),
                    dataIn.size() > 500
            );
            dataIn.first();
            while (dataIn.fetch()) {
                // With line-level warehouse control (whcBody), each row's own CWCode_ is used.
                // Otherwise every line gets the header warehouse, so a blank storage is rejected
                // either way.
                String tmp = whs == TWHControl.whcBody ? dataIn.getString("CWCode_").trim() : whCode;
                stopRun(Lang.as("单身仓别不允许为空"), Utils.isEmpty(tmp));
                if (dataSet2.locate("it_", dataIn.getInt("it_"))) {
                    // updateAll visits every line and changes only the one whose It_ equals the
                    // input row's it_. The locate check before it skips rows that match nothing.
                    entityB.updateAll(item -> {
                        if (dataIn.getInt("it_") == item.getIt_()) {
                            item.setNum_(dataIn.getDouble("Num_"));
                            item.setNum1_(dataIn.getDouble("Num1_"));
                            item.setCw_code_(tmp);
                            item.setRemark_(dataIn.getString("remark_"));
                        }
                    });
                }
            }
            // 返回表头和表体的数据
            DataSet ds = new DataSet();
            ds.head().copyValues(entityH.dataSet().current());
            ds.appendDataSet(entityB.dataSet());

            tx.commit();
            return ds.setState(1).disableStorage();
        }
    }

    // 修改查找数量
    public DataSet searchNumber(IHandle handle, DataRow dataIn) throws DataException {
        MysqlQuery dsPlan = new MysqlQuery(handle);
        String tbNo = dataIn.getString("TBNo_");
        stopRun(Lang.as("超领申请单号不能为空"), tbNo.isEmpty());

        String sql = "select sum(b.num_) as Num_,sum(b.num1_) as Num1_,b.rate1_ as Rate1_,"
                + "b.part_code_ as PartCode_,b.desc_ as Desc_,b.spec_ as Spec_,b.unit_ as Unit_,"
                + "s.Stock_"
                + " from %s b"
                + " inner join %s s on s.CorpNo_=b.corp_no_ and s.PartCode_=b.part_code_ and s.CWCode_=b.cw_code_";
        dsPlan.add(sql, "traneob", "StockNum");
        dsPlan.addWhere().eq("b.corp_no_", handle.getCorpNo()).eq("b.tb_no_", tbNo)
                .eq("s.YM_", new Datetime().getYearMonth()).build();
        dsPlan.add("group by b.part_code_");
        dsPlan.add("order by b.part_code_");
        dsPlan.open();
        // An empty result, including one where every line lacks stock data for this month, is
        // reported as the number not being found.
        stopRun(Lang.as("没有找到超领申请单号：") + tbNo, dsPlan.eof());
        return dsPlan.setState(1);
    }

    // 修改保存数量
    public DataSet updateNumber(IHandle handle, DataSet dataIn) throws DataException {
        String tbNo = dataIn.head().getString("TBNo_");
        stopRun(Lang.as("超领申请单号不能为空"), Utils.isEmpty(tbNo));

        // 取得传入的料号清单
        List<String> partList = dataIn.records().stream().map(item -> item.getString("PartCode_")).distinct().collect(Collectors.toList());

        // 统计每个料号的笔数与数量
        MysqlQuery dsPlan = new MysqlQuery(handle);
        // Per-part line count and old total, read before any line changes. These are the ratios
        // and the line count used by the allocation below.
        dsPlan.add("select part_code_,count(*) as Count_,sum(num_) as Num_ from %s", "traneob");
        dsPlan.addWhere().eq("corp_no_", handle.getCorpNo()).eq("tb_no_", tbNo).in("part_code_", partList).build();
        dsPlan.add("group by part_code_");
        dsPlan.openReadonly();

        try (Transaction tx = new Transaction(handle)) {
            EntityMany<TranEOBEntity> entityB = EntityMany.open(handle, TranEOBEntity.class, (SqlWhere where) -> {
                where.eq("corp_no_", handle.getCorpNo());
                where.eq("tb_no_", tbNo);
                where.in("part_code_", partList);
            });

            DataSet dataSet = entityB.dataSet();

            while (dataIn.fetch()) {
                String partCode = dataIn.getString("PartCode_");
                stopRun(String.format(Lang.as("找不到单号为%s 料号%s 的数据"), tbNo, partCode),
                        !dsPlan.locate("part_code_", partCode));
                // endNum is the amount allocated so far for this part, and count is the position
                // of the current line among that part's lines.
                double endNum = 0, num = 0;
                int count = 1;
                dataSet.first();
                while (dataSet.fetch()) {
                    if (!partCode.equals(dataSet.getString("part_code_")))
                        continue;
                    // Any finalized line aborts the whole call, and every part already adjusted is
                    // rolled back with it.
                    if (dataSet.getBoolean("final_")) {
                        throw new DataValidateException(String.format(Lang.as("当前超领申请单 %s 已生效，不允许进行此操作！"), tbNo));
                    }

                    TranEOBEntity tranEOBEntity = entityB.get(dataSet.recNo() - 1);

                    // 防止除数为0
                    if (dsPlan.getDouble("Num_") != 0) {
                        num = Utils.roundTo(tranEOBEntity.getNum_() / dsPlan.getDouble("Num_") * dataIn.getDouble("Num_"), -2);
                    }
                    // 累计数量
                    double cenNum = Utils.roundTo(endNum + num, -4);
                    // 非最后一笔按比例分摊，最后一笔取剩余数量
                    if (count < dsPlan.getInt("Count_") && cenNum < dataIn.getDouble("Num_")) {
                        tranEOBEntity.setNum_(num);
                        endNum = cenNum;
                        count++;
                    } else {
                        tranEOBEntity.setNum_(dataIn.getDouble("Num_") - endNum);
                        endNum = dataIn.getDouble("Num_");
                    }
                    // Num1_ is recomputed from the new quantity using the line's stored rate.
                    tranEOBEntity.setNum1_(tranEOBEntity.getNum_() / tranEOBEntity.getRate1_());
                    tranEOBEntity.post();
                }
            }
            tx.commit();
        }
        return new DataSet().setState(1);
    }

    /**
     * Changes the status of request TBNo_ to Status_: -1 voids, 0 reverts to draft, 1 confirms.
     * Any other value is rejected. The result head echoes the input plus anything a helper adds,
     * such as WorkFlow_. Every helper returns true or throws, so the transaction commits whenever
     * no exception occurs.
     */
    public DataSet update_status(IHandle handle, DataRow headIn) throws DataException {

        DataSet dataOut = new DataSet();
        dataOut.head().copyValues(headIn);

        try (Transaction tx = new Transaction(handle)) {
            int status = headIn.getInt("Status_");
            String tbNo = headIn.getString("TBNo_");

            EntityOne<TranEOHEntity> entityH = EntityOne.open(handle, TranEOHEntity.class, tbNo)
                    .isEmptyThrow(() -> new TBNoNotFindException(tbNo));
            // The lines are loaded for every status change, though voiding leaves them untouched.
            EntityMany<TranEOBEntity> entityB = EntityMany.open(handle, TranEOBEntity.class, tbNo);

            boolean result = false;
            switch (status) {
                case -1:
                    result = UpdateStatus3(handle, entityH, entityB, tbNo);
                    break;
                case 0:
                    result = UpdateStatus0(handle, entityH, entityB, tbNo, dataOut);
                    break;
                case 1:
                    result = UpdateStatus1(handle, entityH, entityB, tbNo, dataOut);
                    break;
                default:
                    throw new DataValidateException(Lang.as("错误的调用方式，NewStatus = ") + Utils.intToStr(status));
            }
            if (result)
                tx.commit();
            return dataOut.setState(1);
        }
    }

    /**
     * Merges the lines of one or more requests (EONo_ per input row) into the existing draft
     * picking document BANo_. Each merged or added line also queues a pick quantity for the stock
     * books, which are updated once at the end.
     */
    public DataSet appendBABody(IHandle handle, DataSet dataIn) throws DataException {
        String BANo = dataIn.head().getString("BANo_");
        stopRun(String.format(Lang.as("领料单号 %s 不允许为空！"), BANo), Utils.isEmpty(BANo));

        // 抓取超领单所有单身信息，导入到领料单
        EntityOne<Tranc2hEntity> entityH = EntityOne.open(handle, Tranc2hEntity.class, BANo)
                .isEmptyThrow(() -> new DataValidateException(String.format(Lang.as("领料单 %s 不存在"), BANo)));
        DataSet cdsTranH = entityH.dataSet();

        // The picking document must be a draft. This is checked before the transaction opens, on
        // the header row loaded above.
        if (cdsTranH.getInt("Status_") != 0) {
            throw new DataValidateException(String.format(Lang.as("领料单 %s 不是草稿状态，无法导入数据！"), BANo));
        }

        try (Transaction tx = new Transaction(handle)) {
            // 构造UpdateManager准备传数据
            UpdateManager um = new UpdateManager(handle);
            // All stock entries are booked in the month of the picking document's date, not the
            // current month.
            um.setBookMonth(cdsTranH.getFastDate("TBDate_").getYearMonth()); // 设置台账月份
            um.addBook(new StockTotalBook());  //添加记录账（组对象）
            um.addBook(new StockDetailBook().setEnableCWAccessCheck(CorpConfig.enableWHAccess(handle))); //添加库存账（组对象）

            // These are the picking document's existing lines. They are both searched for merges
            // and extended with new lines.
            EntityMany<Tranc2bEntity> open = EntityMany.open(handle, Tranc2bEntity.class, BANo);
            DataSet dataSet = open.dataSet();

            // 是否按订单序号区分物料
            boolean enableMakelistbByIt = EnableMakelistbByIt.isOn(handle);

            dataIn.first();
            while (dataIn.fetch()) {
                String EONo = dataIn.getString("EONo_");
                EntityMany<TranEOBEntity> entityB = EntityMany.open(handle, TranEOBEntity.class, EONo);
                DataSet dataEOB = entityB.dataSet();

                // 存入静态信息
                GetPartInfo partInfo = new GetPartInfo(handle);
                // Registers every part of this request before its lines are walked, so that lookup
                // can resolve each one.
                for (DataRow rs : dataEOB) {
                    partInfo.prepare(rs.getString("part_code_"));
                }

                dataEOB.first();
                while (dataEOB.fetch()) {
                    boolean isLocate;
                    // With the option on, lines are matched on order line number as well, so two
                    // lines of one order stay separate. Otherwise part and order number decide.
                    if (enableMakelistbByIt) {
                        isLocate = dataSet.locate("PartCode_;OrdNo_;OrdIt_",
                                dataEOB.getString("part_code_"),
                                dataEOB.getString("ord_no_"),
                                dataEOB.getInt("ord_it_"));
                    } else {
                        isLocate = dataSet.locate("PartCode_;OrdNo_",
                                dataEOB.getString("part_code_"),
                                dataEOB.getString("ord_no_"));
                    }

                    double num;
                    if (isLocate) {
                        int recNo = dataSet.recNo();
                        Tranc2bEntity tranc2bEntity = open.get(recNo - 1);
                        tranc2bEntity.setNum_(tranc2bEntity.getNum_() + dataEOB.getDouble("num_"));
                        tranc2bEntity.post();
                        // For merged lines, the posted stock quantity is only the quantity being
                        // added. Example: existing 5 plus 3 posts 3.
                        num = dataEOB.getDouble("num_");
                    } else {
                        Tranc2bEntity newEntity = open.newEntity();
                        //找到那个表体

                        TranEOBEntity eobEntity = entityB.get(dataEOB.recNo() - 1);

                        // The entity at recNo-1 is the request line currently fetched, the same
                        // pairing used throughout this class.
                        PartinfoEntity part = partInfo.lookup(dataEOB.getString("part_code_"));
                        newEntity.setTBNo_(BANo);
                        // New picking lines are numbered after the document's current line count.
                        newEntity.setIt_(open.size() + 1);
                        newEntity.setFinal_(false);
                        newEntity.setSpareNum_(0.0);
                        newEntity.setPartCode_(eobEntity.getPart_code_());
                        newEntity.setNum_(eobEntity.getNum_());
                        newEntity.setCWCode_(eobEntity.getCw_code_());
                        newEntity.setDesc_(eobEntity.getDesc_());
                        newEntity.setSpec_(eobEntity.getSpec_());
                        newEntity.setUnit_(eobEntity.getUnit_());
                        newEntity.setRate1_(eobEntity.getRate1_());
                        newEntity.setNum1_(eobEntity.getNum1_());
                        newEntity.setCurStock_(eobEntity.getCur_stock_());

                        newEntity.setCostUP_(part.getCostUP_());
                        newEntity.setOriUP_(part.getInUP_());
                        // The amount is unit price times quantity, rounded to 2 decimals, for
                        // example 2.5 * 4 = 10.00. The unit price comes from the part master, not
                        // from the request.
                        newEntity.setOriAmount_(Utils.roundTo(newEntity.getOriUP_() * newEntity.getNum_(), -2));

                        //******这4行保留超领单的订单内容
                        newEntity.setOrdNo_(eobEntity.getOrd_no_());
                        newEntity.setOrdIt_(eobEntity.getOrd_it_());
                        newEntity.setWKNo_(eobEntity.getWk_no_());
                        newEntity.setRemark_(eobEntity.getRemark_());

                        // AxleNum_ SingleWeight_ SingleLength_
                        newEntity.setAxleNum_(eobEntity.getAxle_num_());
                        newEntity.setSingleLength_(eobEntity.getSingle_length_());
                        newEntity.setSingleWeight_(eobEntity.getSingle_weight_());
                        newEntity.post();
                        num = newEntity.getNum_();
                    }
                    // One stock entry per request line, in the request line's storage, with the
                    // quantity just added to the picking document.
                    MrpNumStockData data = um.add(new MrpNumStockData());
                    data.setDate(cdsTranH.getFastDate("TBDate_"));
                    data.setCwCode(dataEOB.getString("cw_code_"));
                    data.setPartCode(dataEOB.getString("part_code_"));
                    data.setPickNum(num);
                }
            }
            // The books are updated in one run after all requests are processed, and before the
            // commit, so a booking failure rolls back the line changes too.
            um.execute();
            tx.commit();
        }
        return new DataSet().setOk();
    }

    /**
     * 超领单的单据确认部分
     *
     * @param handle   服务的上下文
     * @param entityH  超领申请单表头对象，可用于 读取、修改 等操作
     * @param entityB  超领申请单表体对象，可用于 读取、修改 等操作
     * @param tbNo     超领申请单号
     * @param dataOut  返回数据
     * @return 处理成功返回 true
     * @throws DataException
     */
    private boolean UpdateStatus1(IHandle handle, EntityOne<TranEOHEntity> entityH,
                                  EntityMany<TranEOBEntity> entityB, String tbNo, DataSet dataOut) throws DataException {
        // 检查操作者是否有权限确认单据
        PassportRecord ps = new PassportRecord(handle, "stock.tran.ba");
        // Requires the finish right on the stock.tran.ba permission.
        stopRun(Lang.as("您没有超领申请单生效权限，不允许生效！"), !ps.isFinish());

        // The check below compares month starts. Any date in the current or an earlier month
        // passes, and a document dated on the 1st of next month is rejected.
        TranEOHEntity tranH = entityH.get();

        // 单据日期大于当月不允许生效
        if (tranH.getTb_date_().toMonthBof().after(new Datetime().toMonthBof())) {
            throw new DataValidateException(String.format(Lang.as("单据日期 %s 大于当月，不允许生效"), tranH.getTb_date_()));
        }

        // 检查单据是本身否有部门代码的输入
        if (Utils.isEmpty(tranH.getDept_code_()))
            throw new DataValidateException(Lang.as("部门不允许为空，请选择领料部门！"));

        // isDepute also stops the confirm when the department code does not exist.
        boolean isDepute = isDepute(handle, tranH.getDept_code_());
        boolean scanQrCode = EnableScanWPQRCode.isOn(handle);

        // When the department's Depute_ flag is false and QR scanning is on, the department code
        // length is enforced: 16 characters, or 16 or 20 when the customer plugin is enabled.
        if (!isDepute) {
            if(PluginFactory.enabled(handle, CustomerList.Customer_JiangShan.class)){
                if (scanQrCode) { // 开启了扫码
                    if (tranH.getDept_code_().length() != 16 && tranH.getDept_code_().length() != 20) { // 判断部门代码是16位 或者是 20位
                        throw new DataValidateException(Lang.as("领料部门必须为三级部门或者四级部门！"));
                    }
                }
            }
            else {
                if (scanQrCode) { // 开启了扫码，判断部门代码是16位
                    if (tranH.getDept_code_().length() != 16) {
                        throw new DataValidateException(Lang.as("领料部门必须为三级部门！"));
                    }
                }
            }
        }

        // 检查单据状态
        if (tranH.getStatus_() == 1)
            throw new DataValidateException(Lang.as("不可以重复确认单据！"));
        // Only statuses 1 and -1 are refused. A document in review (2) can be confirmed again,
        // which reruns the workflow check.
        if (tranH.getStatus_() == -1)
            throw new DataValidateException(Lang.as("不可以确认已作废单据！"));

        //检查单身记录
        if (entityB.isEmpty())
            throw new DataValidateException(String.format(Lang.as("%s单身记录为空，不允许确认单据！"), tbNo));

        //检查仓别
        String WHCode = tranH.getWh_code_();
        // Lines and warehouse are checked before the workflow, so a document is never sent to
        // review without lines or a warehouse.
        if (Utils.isEmpty(WHCode))
            throw new DataValidateException(Lang.as("仓别不允许为空"));

        // 启用工作流单据审核
        boolean workFlowEnabled = AdminServices.TAppTBOptions.workflowEnabled.callLocal(handle,
                DataRow.of("tb", TBType.EO.name())).getHeadOutElseThrow().getBoolean("WorkFlowEnabled_");
        // When the workflow's check rejects direct confirmation, the header goes to status 2 and
        // WorkFlow_ is returned. No picking document is created and the lines are not finalized;
        // true still commits that status change.
        if (workFlowEnabled) {
            // 交由工作流检查是否可直接生效
            String flowClass = TbUtils.getFlowClass(handle, TBType.EO);
            WorkflowImpl obj = Application.getBean(handle, flowClass);

            if (!obj.check(entityH.current())) {
                // 转为审核中状态
                entityH.update(item -> {
                    item.setStatus_(2);
                });
                dataOut.head().setValue("WorkFlow_", true);
                return true;
            }
        }
        // 检查是否需要建立领料单
        if (entityH.get().getEnable_ba_()) // 勾选 自动生成领料单 属性
            createBA(handle, entityH, entityB);

        entityH.update(item -> {
            item.setStatus_(1);
            item.setFinal_(true);
        });

        // 表体同步生效
        entityB.updateAll(item -> item.setFinal_(true));
        return true;
    }

    /**
     * Reverts a confirmed or in-review request to draft. It needs the cancel right, refuses
     * drafts, voided documents and documents of another type, and refuses while any non-voided
     * picking document refers to this request through ManageNo_, as createBA sets it.
     */
    private boolean UpdateStatus0(IHandle handle, EntityOne<TranEOHEntity> entityH,
                                  EntityMany<TranEOBEntity> entityB, String tbNo, DataSet dataOut) throws DataException {

        // 检查操作者是否有权限撤销单据
        PassportRecord ps = new PassportRecord(handle, "stock.tran.ba");
        stopRun(Lang.as("您没超领申请单撤销权限，不允许撤销！"), !ps.isCancel());

        // 检查单据状态
        TranEOHEntity tranH = entityH.get();
        if (tranH.getStatus_() == 0)
            throw new DataValidateException(Lang.as("不可以重复撤消单据！"));
        if (tranH.getStatus_() == -1)
            throw new DataValidateException(String.format(Lang.as("此单据已于 %s 被 %s 作废，不允许再次撤销！"), tranH.getUpdate_time_(), tranH.getUpdate_user_()));
        if (!TBType.EO.name().equals(tranH.getTb_()))
            throw new DataValidateException(Lang.as("当前单据对应单别不是超领申请单单，不允许撤销，请重新进入此单据！"));

        // 单据有被【领料单】 使用的不准 撤单
        EntityMany<Tranc2hEntity> tranc2h = EntityMany.open(handle, Tranc2hEntity.class, (SqlWhere where) -> {
            where.eq("ManageNo_", tranH.getTb_no_());
            where.gt("Status_", -1);
        });

        if (tranc2h.isPresent()) {
            DataSet dataSet = tranc2h.dataSet();
            // The error message embeds an HTML link to the first matching picking document, so the
            // user can open it and void it.
            String msg = String.format("<a href=\"TFrmTranBA.modify?tbNo=%s\" target=\"_blank\">%s</a> ",
                    dataSet.getString("TBNo_"), dataSet.getString("TBNo_"));
            throw new DataValidateException(String.format(Lang.as("此单据已生成领料单 %s ，请先作废领料单才允许撤销!"), msg));
        }

        // Header and lines are both reset to non-final so the document can be edited and confirmed
        // again.
        entityH.update(item -> {
            item.setStatus_(0);
            item.setFinal_(false);
        });

        // 表体同步撤销
        entityB.updateAll(item -> item.setFinal_(false));
        return true;
    }

    /**
     * Voids a request. It needs the recycle right and refuses already-voided or finalized
     * documents, so only non-final drafts or in-review documents can be voided. The lines are left
     * unchanged.
     */
    private boolean UpdateStatus3(IHandle handle, EntityOne<TranEOHEntity> entityH,
                                  EntityMany<TranEOBEntity> entityB, String tbNo) throws DataException {

        // 检查操作者是否有权限作废单据
        PassportRecord ps = new PassportRecord(handle, "stock.tran.ba");
        stopRun(Lang.as("您没有超领申请单作废权限，不允许作废！"), !ps.isRecycle());

        // 检查单据状态
        TranEOHEntity tranH = entityH.get();
        if (tranH.getStatus_() == -1)
            throw new DataValidateException(Lang.as("不可以重复作废单据！"));
        if (tranH.getFinal_())
            throw new DataValidateException(Lang.as("您不可以直接作废已生效的单据！"));

        entityH.update(item -> {
            item.setStatus_(-1);
            item.setFinal_(false);
        });
        return true;
    }

    // 读取部门的 Depute_ 标识，部门不存在时报错
    private boolean isDepute(IHandle handle, String deptCode) throws DataValidateException {
        // A missing department throws instead of returning false, so confirmation cannot pass the
        // length rules by accident.
        EntityOne<DeptEntity> open = EntityOne.open(handle, DeptEntity.class, deptCode)
                .isEmptyThrow(() -> new DataValidateException(String.format(Lang.as("部门代码%s不存在"), deptCode)));
        return open.get().getDepute_();
    }

    // 创建领料单
    private String createBA(IHandle handle, EntityOne<TranEOHEntity> entityH, EntityMany<TranEOBEntity> entityB)
            throws DataException {
        // The new picking document is built from the request header and all its loaded lines.
        TranEOHEntity tranEOHEntity = entityH.get();
        DataSet dataSet = entityB.dataSet();

        // A fresh picking number is drawn from the BA sequence for each confirmation.
        String tbNo = BuildTBNo.CreateOfTB(handle, TBType.BA);
        // 创建一个草稿状态的领料单
        // 保存单头信息
        EntityOne<Tranc2hEntity> entityHead = EntityOne.open(handle, Tranc2hEntity.class, tbNo);
        // The draft is dated today, carries the request number in ManageNo_ (the link
        // UpdateStatus0 checks), and copies the request's remark, warehouse and department.
        // Totals, tax and print count start at zero.
        entityHead.orElseInsert(item -> {
            item.setID_(Utils.newGuid());
            item.setStatus_(0);
            item.setExRate_(1.0);
            item.setTOriAmount_(0.0);
            item.setCashAmount_(0.0);
            item.setTBDate_(new FastDate());
            item.setManageNo_(tranEOHEntity.getTb_no_());
            item.setRemark_(tranEOHEntity.getRemark_());
            item.setWHCode_(tranEOHEntity.getWh_code_());
            item.setDeptCode_(tranEOHEntity.getDept_code_());
            item.setFinal_(false);
            item.setTax_(0.0);
            item.setPayType_(1);
            item.setPrintTimes_(0);
            item.setTB_(TBType.BA.name());
            item.setTBNo_(tbNo);
            item.setCurrency_("CNY"); // 默认人民币
        });

        Tranc2hEntity tranc2hEntity = entityHead.get();
        // 构造UpdateManager准备传数据
        UpdateManager um = new UpdateManager(handle);
        // Stock entries are booked in the month of the new document's date, which is today.
        um.setBookMonth(tranc2hEntity.getTBDate_().getYearMonth()); // 设置台账月份
        um.addBook(new StockTotalBook());  //添加记录账（组对象）
        um.addBook(new StockDetailBook().setEnableCWAccessCheck(CorpConfig.enableWHAccess(handle))); //添加库存账（组对象）

        // 保存单身资料
        EntityMany<Tranc2bEntity> entityBody = EntityMany.open(handle, Tranc2bEntity.class, tbNo);
        // Every request part is registered before the copy loop so that lookup can resolve each
        // line.
        GetPartInfo partInfo = new GetPartInfo(handle);
        for (DataRow rs : dataSet) {
            partInfo.prepare(rs.getString("part_code_"));
        }

        dataSet.first();
        while (dataSet.fetch()) {
            TranEOBEntity eobEntity = entityB.get(dataSet.recNo() - 1);
            Tranc2bEntity newEntity = entityBody.newEntity();

            PartinfoEntity part = partInfo.lookup(dataSet.getString("part_code_"));
            newEntity.setTBNo_(tbNo);
            // Picking lines are numbered 1..n in the request's line order.
            newEntity.setIt_(dataSet.recNo());
            newEntity.setFinal_(false);
            newEntity.setSpareNum_(0.0);
            newEntity.setPartCode_(eobEntity.getPart_code_());
            newEntity.setNum_(eobEntity.getNum_());
            newEntity.setCWCode_(eobEntity.getCw_code_());
            newEntity.setDesc_(eobEntity.getDesc_());
            newEntity.setSpec_(eobEntity.getSpec_());
            newEntity.setUnit_(eobEntity.getUnit_());
            newEntity.setRate1_(eobEntity.getRate1_());
            newEntity.setNum1_(eobEntity.getNum1_());
            newEntity.setCurStock_(eobEntity.getCur_stock_());

            // Cost and input unit price come from the part master; the amount is price times
            // quantity, rounded to 2 decimals.
            newEntity.setCostUP_(part.getCostUP_());
            newEntity.setOriUP_(part.getInUP_());
            newEntity.setOriAmount_(Utils.roundTo(newEntity.getOriUP_() * newEntity.getNum_(), -2));

            //******这4行保留超领单的订单内容
            newEntity.setOrdNo_(eobEntity.getOrd_no_());
            newEntity.setOrdIt_(eobEntity.getOrd_it_());
            newEntity.setWKNo_(eobEntity.getWk_no_());
            newEntity.setRemark_(eobEntity.getRemark_());
            // AxleNum_ SingleWeight_ SingleLength_
            newEntity.setAxleNum_(eobEntity.getAxle_num_());
            newEntity.setSingleLength_(eobEntity.getSingle_length_());
            newEntity.setSingleWeight_(eobEntity.getSingle_weight_());
            newEntity.post();

            // Each copied line queues a pick of its full quantity in its own storage.
            MrpNumStockData data = um.add(new MrpNumStockData());
            data.setDate(tranc2hEntity.getTBDate_());
            data.setCwCode(newEntity.getCWCode_());
            data.setPartCode(newEntity.getPartCode_());
            data.setPickNum(newEntity.getNum_());
        }
        // The books are updated before the plugin hook runs, inside the caller's transaction.
        um.execute();

        // 检查是否有自定义插件
        Optional<Plugin_SvrTranEO_createBA> optional = PluginFactory.getPlugin(handle, Plugin_SvrTranEO_createBA.class);
        // When a plugin implementation is registered, it gets the new picking number to attach its
        // own effects.
        if (optional.isPresent()) {
            optional.get().createBA_attachEffect(handle, tbNo);
        }
        // Returns the new picking number.
        return tbNo;
    }

    /**
     * Clears the workflow data through WorkflowConfig for the given document, then puts the
     * request back to draft. A confirmed request (status 1) is refused after the workflow step has
     * already run. This method opens no Transaction of its own.
     */
    @DataValidate(value = "tb_no_", name = "单据编号")
    public boolean updateFlowH_B(IHandle handle, DataRow headIn)
            throws DataValidateException, TBNoNotFindException {
        String tbNo = headIn.getString("tb_no_");
        WorkflowConfig.updateFlowH_B(handle, tbNo);

        EntityOne<TranEOHEntity> head = EntityOne.open(handle, TranEOHEntity.class, tbNo)
                .isEmptyThrow(() -> new TBNoNotFindException(tbNo));

        if (head.get().getStatus_() == 1) {
            throw new DataValidateException(String.format(Lang.as("单据 %s 已生效，不允许撤销，请重新进入此页面！"), tbNo));
        }
        head.update(item -> item.setStatus_(0));
        return true;
    }

    /**
     * Extension point that createBA looks up through PluginFactory. It is called once per
     * generated picking document, after its lines and stock entries are written.
     */
    public interface Plugin_SvrTranEO_createBA extends Plugin {
        void createBA_attachEffect(IHandle handle, String tbNo) throws ServiceExecuteException;
    }

    /**
     * Builds print data. The body holds the request's lines, the head holds the header fields plus
     * department name, company name, creator name and the name of the user printing. A blank
     * number stops the call and a missing header throws TBNoNotFindException.
     */
    public DataSet getReportData(IHandle handle, DataRow headIn)
            throws DataValidateException, TBNoNotFindException {
        String tbNo = headIn.getString("tb_no_");
        stopRun(Lang.as("传入的单号不允许为空！"), "".equals(tbNo));

        Optional<TranEOHEntity> headOne = EntityQuery.findOne(handle, TranEOHEntity.class, tbNo);
        if (headOne.isEmpty()) {
            throw new TBNoNotFindException(tbNo);
        }

        // The line data set has storage disabled so the print result is not tied back to the
        // stored lines.
        DataSet dataOut = EntityQuery
                .findDataSet(handle, TranEOBEntity.class, where -> where.eq("tb_no_", tbNo))
                .disableStorage();

        DataRow headOut = dataOut.head();
        headOut.loadFromEntity(headOne.get());

        // 部门名
        BatchCache<DeptEntity> findDeptBatch = EntityQuery.findBatch(handle, DeptEntity.class);
        // print_name_ is the current user, not the creator. Both names come from the same user
        // cache.
        headOut.setValue("dept_name_", findDeptBatch.getOrDefault(DeptEntity::getName_, headOut.getString("dept_code_")))
                .setValue("corp_name_", ourInfoList.getName(handle.getCorpNo()))
                .setValue("create_name_", userList.getName(headOut.getString("create_user_")))
                .setValue("print_name_", userList.getName(handle.getUserCode()));
        return dataOut.setOk();
    }
}
