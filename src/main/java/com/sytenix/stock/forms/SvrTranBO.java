/*
 * Handles the other outbound stock document (type BO). Its header is stored in TranC2H and its
 * lines in TranC2B, and both are keyed by CorpNo_ and TBNo_. append creates a draft header, and
 * modify rewrites the header and lines inside one transaction. update_status sends the request to
 * updateStatus1 (confirm), updateStatus0 (revert to draft) or updateStatus3 (void); each of these
 * first loads the document through openTranDetail. Confirming and reverting post stock movements
 * with opposite signs through an UpdateManager, or hand them to a queue when the warehouse is a
 * cloud warehouse and the call is asynchronous. search, download, getReportData and exportList are
 * read paths that fill dataOut and add names from batch caches.
 */
package com.sytenix.stock.forms;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.core.SqlQuery;
import cn.cerc.db.core.Utils;
import cn.cerc.db.dao.BatchScript;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.db.queue.MessageGroup;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.plugins.PluginFactory;
import cn.cerc.mis.security.PassportRecord;

import com.sytenix.stock.forms.lotNo.LotNo_BO;
import com.sytenix.stock.forms.lotNo.SvrLotNo;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.accounting.entity.AcSourceDataEntity;
import site.diteng.common.accounting.entity.AccountingItemEntity;
import site.diteng.common.accounting.queue.transfer.ITransferAcc;
import site.diteng.common.accounting.services.TAppACLockedSet;
import site.diteng.common.accounting.services.book.UpdateManager;
import site.diteng.common.admin.config.CustomerList;
import site.diteng.common.admin.entity.DeptEntity;
import site.diteng.common.admin.entity.HistoryLevel;
import site.diteng.common.admin.other.ReportOptions;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.TbUtils;
import site.diteng.common.admin.other.exception.TBNoNotFindException;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.UserList;
import site.diteng.common.admin.services.options.corp.CostCalMethod;
import site.diteng.common.admin.services.options.corp.DefaultCWCode;
import site.diteng.common.admin.services.options.corp.EnableWHManage;
import site.diteng.common.admin.services.options.corp.UpdateTBDateToEffectiveDate;
import site.diteng.common.admin.utils.BuildTBNo;
import site.diteng.common.admin.utils.DitengCommon;
import site.diteng.common.api.u8.Plugin_SearchU8;
import site.diteng.common.api.u9.Plugin_SearchU9;
import site.diteng.common.make.form.CorpConfig;
import site.diteng.common.my.config.WorkflowConfig;
import site.diteng.common.my.other.workflow.WorkflowImpl;
import site.diteng.common.pdm.entity.PartinfoEntity;
import site.diteng.common.pur.queue.RemoteSyncQueueData;
import site.diteng.common.sign.AdminServices;
import site.diteng.common.sign.TradeServices;
import site.diteng.common.stock.bo.GetStockDetail;
import site.diteng.common.stock.bo.GetStockTotal;
import site.diteng.common.stock.bo.StockData;
import site.diteng.common.stock.bo.StockDetailBook;
import site.diteng.common.stock.bo.StockNumLogAppend;
import site.diteng.common.stock.bo.StockTotalBook;
import site.diteng.common.stock.bo.SyncERP;
import site.diteng.common.stock.entity.LotNoDetailEntity;
import site.diteng.common.stock.entity.ReceiveDispatchEntity;
import site.diteng.common.stock.entity.TWHControl;
import site.diteng.common.stock.entity.Tranc2hEntity;
import site.diteng.common.stock.queue.QueueUpdatePartStock;
import site.diteng.common.stock.services.QueueAutoTBCalStock;
import site.diteng.common.stock.utils.CsmCommonTools;
import site.diteng.common.trade.queue.QueueCostPrice;
import site.diteng.common.trade.queue.data.CostPriceData;

/**
 * Prototype scope gives each call its own instance, so the inherited dataIn and dataOut act as
 * per-call state. setBodyReindex and getReportData read or write them directly, not through
 * parameters.
 */
@Description("其他出库单")
@Component
@Scope("prototype")
public class SvrTranBO extends CustomService {
    /**
     * Injected lookup that turns user codes into display names: UpdateUser_ and AppUser_ in
     * download, plus the printing user in getReportData.
     */
    @Autowired
    private UserList userList;

    /**
     * 查询其他出库单
     */
    public boolean search() throws ServiceExecuteException {
        // Each optional filter is added only when its head key has a value, and TB_ is always
        // fixed to BO, so an empty head lists every BO document of the company.
        DataRow headIn = this.dataIn().head();
        BuildQuery f = new BuildQuery(this);
        f.byField("CorpNo_", this.getCorpNo());
        // Only TBDate_From is tested. TBDate_To is read together with it, so callers must send
        // both to get a proper range.
        if (headIn.hasValue("TBDate_From"))
            f.byBetween("TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        f.byField("TB_", TBType.BO.name());
        if (headIn.hasValue("TBNo_"))
            f.byField("TBNo_", headIn.getString("TBNo_"));
        if (headIn.hasValue("DeptCode_"))
            f.byField("DeptCode_", headIn.getString("DeptCode_"));
        if (headIn.hasValue("Status_")) {
            // A Status_ of -1 or above filters on that exact state. Any value of -2 or below
            // becomes Status_>-1; for example -2 returns drafts (0), confirmed (1) and in-approval
            // (2) documents but no voided ones.
            if (headIn.getInt("Status_") > -2) {
                f.byField("Status_", headIn.getInt("Status_"));
            } else {
                f.byParam("Status_>-1");
            }
        }
        // SearchText_ is matched against both Remark_ and ManageNo_ through byLink.
        if (headIn.hasValue("SearchText_"))
            f.byLink(new String[]{"Remark_", "ManageNo_"}, headIn.getString("SearchText_"));
        if (headIn.hasValue("AppUser_"))
            f.byField("AppUser_", headIn.getString("AppUser_"));
        if (headIn.hasValue("MaxRecord_"))
            f.setMaximum(headIn.getInt("MaxRecord_"));
        f.add("select * from %s", "TranC2H");
        f.setOrderText("order by TBNo_,TBDate_");
        f.open();
        // Rows are copied into dataOut first, so the loop below writes DeptName_ and CheckRecord
        // onto dataOut's rows, not onto the query.
        this.dataOut().appendDataSet(f.dataSet());
        // One batch cache is shared by the whole loop for resolving department codes to names.
        BatchCache<DeptEntity> findBatch = EntityQuery.findBatch(this, DeptEntity.class);
        while (this.dataOut().fetch()) {
            String deptName = findBatch.getOrDefault(DeptEntity::getName_, this.dataOut().getString("DeptCode_"));
            this.dataOut().setValue("DeptName_", deptName);
            // 单据审核中时显示流程审核记录
            if (this.dataOut().getInt("Status_") == 2) {
                // Status 2 is the in-approval state that updateStatus1 sets when the workflow
                // check fails. The audit text comes from a local service call, and its <br>
                // separators become non-breaking spaces before it is stored in CheckRecord.
                String result = TradeServices.SvrMyWorkFlow.getAuditRecord
                        .callLocal(this, DataRow.of("TBNo_", this.dataOut().getString("TBNo_"), "data", ""))
                        .getHeadOutElseThrow()
                        .getString("result");
                this.dataOut().setValue("CheckRecord", result.replace("<br>", "&nbsp;"));
            }
        }
        return true;
    }

    /**
     * Creates a new draft header with a freshly generated number and returns it in dataOut's head.
     * No lines are written here; modify adds them later.
     */
    public boolean append() throws WorkingException {
        DataRow headIn = this.dataIn().head();

        // The number is generated first. If a header with that number already exists,
        // isPresentThrow raises a WorkingException before orElseInsert runs, so nothing is
        // inserted.
        String tbNo = BuildTBNo.CreateOfTB(this, TBType.BO);
        EntityOne<Tranc2hEntity> ocH = EntityOne.open(this, Tranc2hEntity.class, tbNo)
                .isPresentThrow(() -> new WorkingException(Lang.as("单号已存在！")));
        ocH.orElseInsert(item -> {
            item.setID_(Utils.newGuid());
            item.setCorpNo_(this.getCorpNo());
            item.setTB_(TBType.BO.name());
            item.setTBDate_(new FastDate());
            // exists and hasValue differ here: a WHCode_ key that is present but empty is stored
            // as sent, and only a missing key falls back to the company default warehouse.
            item.setWHCode_(
                    headIn.exists("WHCode_") ? headIn.getString("WHCode_") : DefaultCWCode.getString(this));
            item.setManageNo_(headIn.hasValue("ManageNo_") ? headIn.getString("ManageNo_") : "");
            item.setRemark_(headIn.hasValue("Remark_") ? headIn.getString("Remark_") : "");
            item.setTBNo_(tbNo);
            item.setCurrency_("CNY");
            item.setDeptCode_(headIn.getString("DeptCode_"));
            // Any value in isSync selects the cloud warehouse stocktaking TypeEnum value;
            // otherwise the manual one is used.
            item.setType_(
                    headIn.hasValue("isSync") ? Tranc2hEntity.TypeEnum.云仓管理盘点 : Tranc2hEntity.TypeEnum.停线手动盘点);
            // New documents start as drafts (Status_ 0, Final_ false) with a zero total. modify
            // and updateStatus1 later recompute TOriAmount_.
            item.setStatus_(0);
            item.setExRate_(1.0);
            item.setFinal_(false);
            item.setPayType_(1);
            item.setTax_(0.0);
            item.setTOriAmount_(0.0);
            item.setUpdateUser_(this.getUserCode());
            item.setUpdateDate_(new Datetime());
            item.setAppUser_(this.getUserCode());
            item.setAppDate_(new Datetime());
            // 是否单身过账，默认为否
            item.setToCost_(false);
        });

        // The full inserted header, including the generated TBNo_, is returned for the caller's
        // next modify.
        this.dataOut().head().copyValues(ocH.current());
        return true;
    }

    /**
     * Loads one document for editing. The header row goes to dataOut's head with department,
     * category, item and user names added, and the lines are appended ordered by It_.
     */
    public boolean download() throws DataValidateException {
        DataRow headIn = this.dataIn().head();
        String tbNo = headIn.getString("TBNo_");
        // Rejects an explicitly empty number before querying. A number that matches nothing fails
        // at the eof check below with the number in the message.
        DataValidateException.stopRun(Lang.as("单号不允许为空！"), "".equals(tbNo));

        MysqlQuery dsH = new MysqlQuery(this);
        dsH.add("select * from %s", "TranC2H");
        var whereH = dsH.addWhere();
        whereH.eq("CorpNo_", this.getCorpNo());
        whereH.eq("TBNo_", tbNo);
        whereH.build();
        dsH.open();
        DataValidateException.stopRun(String.format(Lang.as("单号 %s 不存在！"), tbNo), dsH.eof());
        this.dataOut().head().copyValues(dsH.current());
        BatchCache<DeptEntity> findBatch = EntityQuery.findBatch(this, DeptEntity.class);
        // Separate batch caches resolve RDCode_ and ItemCode_, which are optional header fields
        // that modify writes.
        BatchCache<ReceiveDispatchEntity> RDBatch = EntityQuery.findBatch(this, ReceiveDispatchEntity.class);
        BatchCache<AccountingItemEntity> ItemBatch = EntityQuery.findBatch(this, AccountingItemEntity.class);
        String deptName = findBatch.getOrDefault(DeptEntity::getName_, dsH.getString("DeptCode_"));
        this.dataOut().head().setValue("DeptName_", deptName);
        String RDName = RDBatch.getOrDefault(ReceiveDispatchEntity::getName_, dsH.getString("RDCode_"));
        this.dataOut().head().setValue("RDName_", RDName);
        String itemName = ItemBatch.getOrDefault(AccountingItemEntity::getName_, dsH.getString("ItemCode_"));
        this.dataOut().head().setValue("ItemName_", itemName);
        // 增添更新人、制单人姓名字段
        String updateUser = dsH.getString("UpdateUser_");
        this.dataOut().head().setValue("UpdateName_", userList.getName(updateUser));
        String appUser = dsH.getString("AppUser_");
        this.dataOut().head().setValue("AppName_", userList.getName(appUser));

        MysqlQuery dsB = new MysqlQuery(this);
        dsB.add("select * from %s b", "TranC2B");
        var whereB = dsB.addWhere();
        whereB.eq("CorpNo_", this.getCorpNo());
        whereB.eq("TBNo_", tbNo);
        whereB.build();
        dsB.add("order by TBNo_,It_");
        dsB.open();
        while (dsB.fetch()) {
            // Each line gets a synthetic id made of its record position plus an underscore; for
            // example, recNo 3 gives "3_". It is written onto the query rows before they are
            // copied into dataOut.
            dsB.setValue("id", dsB.recNo() + "_");
        }
        this.dataOut().appendDataSet(dsB);
        return true;
    }

    /**
     * Saves an edited draft in one transaction. It validates, updates header fields, deletes
     * stored lines whose It_ is absent from dataIn, upserts the rest, stores the amount total and
     * renumbers lines. Any exception before tx.commit leaves all of this uncommitted.
     */
    public boolean modify() throws TBNoNotFindException, DataValidateException {
        try (Transaction tx = new Transaction(this)) {
            DataRow headIn = this.dataIn().head();
            // Final_ here comes from the caller's head. The stored Status_ is checked separately
            // after the header is loaded.
            if (headIn.getBoolean("Final_")) {
                throw new DataValidateException(Lang.as("调用错误，不能保存已生效的数据！"));
            }
            String tbNo = headIn.getString("TBNo_");
            if ("".equals(tbNo)) {
                throw new DataValidateException(Lang.as("单据编号不允许为空！"));
            }
            MysqlQuery cdsTranH = new MysqlQuery(this);
            cdsTranH.add("select * from %s", "TranC2H");
            var whereH = cdsTranH.addWhere();
            whereH.eq("CorpNo_", this.getCorpNo());
            whereH.eq("TBNo_", tbNo);
            whereH.build();
            cdsTranH.open();
            if (cdsTranH.eof()) {
                throw new TBNoNotFindException(tbNo);
            }
            // Only Status_ 1 is rejected by this check.
            if (cdsTranH.getInt("Status_") == 1) {
                throw new DataValidateException(Lang.as("已确认的单据不可以进行修改保存！"));
            }
            MysqlQuery cdsTranB = new MysqlQuery(this);
            cdsTranB.add("select * from %s", "TranC2B");
            var whereB = cdsTranB.addWhere();
            whereB.eq("CorpNo_", this.getCorpNo());
            whereB.eq("TBNo_", tbNo);
            whereB.build();
            cdsTranB.open();
            // WHCode_ is required in every warehouse mode, because the whcNone and whcHead
            // branches below copy it into each line.
            String whCode = headIn.getString("WHCode_");
            if (Utils.isEmpty(whCode)) {
                throw new DataValidateException(Lang.as("仓别不允许为空！"));
            }
            // TBDate_, DeptCode_, ManageNo_, RDCode_ and ItemCode_ are overwritten only when sent,
            // so omitted keys keep their stored values. WHCode_, Remark_ and the update stamp are
            // always written.
            cdsTranH.edit();
            if (headIn.hasValue("TBDate_")) {
                cdsTranH.setValue("TBDate_", headIn.getFastDate("TBDate_"));
            }
            if (headIn.hasValue("DeptCode_")) {
                cdsTranH.setValue("DeptCode_", headIn.getString("DeptCode_"));
            }
            if (headIn.hasValue("ManageNo_")) {
                cdsTranH.setValue("ManageNo_", headIn.getString("ManageNo_"));
            }
            if (headIn.hasValue("RDCode_")) {
                cdsTranH.setValue("RDCode_", headIn.getString("RDCode_"));
            }
            if (headIn.hasValue("ItemCode_")) {
                cdsTranH.setValue("ItemCode_", headIn.getString("ItemCode_"));
            }
            TWHControl whs = TWHControl.getWHControl(this);
            cdsTranH.setValue("WHCode_", whCode);
            // With warehouse management off (whcNone), the header stores a fixed localized label
            // instead of the sent code, while the lines still receive whCode below.
            if (whs == TWHControl.whcNone) {
                cdsTranH.setValue("WHCode_", Lang.as("仓库"));
            }
            cdsTranH.setValue("Remark_", headIn.getString("Remark_"));
            cdsTranH.setValue("UpdateUser_", this.getUserCode());
            cdsTranH.setValue("UpdateDate_", new Datetime());
            cdsTranH.post();

            // 删除移除记录
            cdsTranB.first();
            // Uses an explicit next instead of fetch. A kept line advances the cursor; delete
            // removes the current row and the loop continues without calling next.
            while (!cdsTranB.eof()) {
                // A stored line survives only if dataIn has a row with the same It_.
                if (this.dataIn().locate("It_", cdsTranB.getInt("It_"))) {
                    cdsTranB.next();
                    continue;
                }
                // 删除批号明细
                EntityMany.open(this, LotNoDetailEntity.class,
                                where -> where.eq("PartCode_", cdsTranB.getString("PartCode_"))
                                              .eq("LotNo_", cdsTranB.getString("LotNo_"))
                                              .eq("TBNo_", tbNo))
                          .deleteAll();
                // The lot detail rows are deleted before the line itself, while PartCode_ and
                // LotNo_ can still be read from the current row.
                cdsTranB.delete();
            }

            // 单身记录不允许超过500笔
            DataValidateException.stopRun(Lang.as("单身记录超过500笔，不允许保存，请您分多张单据保存！"), this.dataIn().size() > 500);

            // 添加或更新修改记录
            double totalAmount = 0.0;
            // dataIn is rewound because locate in the deletion loop moved its cursor. The 500-row
            // limit above counts these incoming rows, so a larger save fails inside the
            // transaction.
            this.dataIn().first();
            while (this.dataIn().fetch()) {
                int it = this.dataIn().getInt("It_");
                // Lines are matched on It_. An existing line is edited in place. A new line gets
                // keys, a fresh UpdateKey_, PartCode_ and the descriptive fields copied from
                // dataIn; those fields are set only on insert and are not changed for existing
                // lines.
                if (cdsTranB.locate("It_", it)) {
                    cdsTranB.edit();
                } else {
                    cdsTranB.append();
                    cdsTranB.setValue("It_", it);
                    cdsTranB.setValue("CorpNo_", this.getCorpNo());
                    cdsTranB.setValue("TBNo_", tbNo);
                    cdsTranB.setValue("UpdateKey_", Utils.newGuid());
                    cdsTranB.setValue("PartCode_", this.dataIn().getString("PartCode_"));
                    cdsTranB.copyRecord(this.dataIn().current(),
                            new String[]{"Desc_", "Spec_", "Unit_", "SpareNum_", "CostUP_", "Final_"});
                }

                // The previous CWCode_ is kept so that stock is reread only when the line's
                // warehouse actually changes.
                String tmp = cdsTranB.getString("CWCode_");
                // The header-level modes (whcNone, whcHead) put every line in the header
                // warehouse. whcBody requires each incoming line to name its own warehouse, and a
                // blank one aborts the whole save.
                switch (whs) {
                    case whcNone:
                    case whcHead:
                        cdsTranB.setValue("CWCode_", whCode);
                        break;
                    case whcBody:
                        // 单身的仓别必须赋值
                        if (!Utils.isEmpty(Utils.trim(this.dataIn().getString("CWCode_")))) {
                            cdsTranB.setValue("CWCode_", this.dataIn().getString("CWCode_"));
                        } else {
                            throw new DataValidateException(Lang.as("单身仓别不允许为空"));
                        }
                        break;
                }

                // When the warehouse changed, CurStock_ is refreshed: the per-warehouse stock if
                // warehouse management is on, otherwise the company-wide total for the part.
                if (!tmp.equals(cdsTranB.getString("CWCode_"))) {
                    // 更新库存量
                    String partCode = this.dataIn().getString("PartCode_");
                    double stockNum = 0;
                    if (EnableWHManage.isOn(this))
                        stockNum = GetStockDetail.getStockNum(this, partCode, cdsTranB.getString("CWCode_"));
                    else
                        stockNum = GetStockTotal.getStockNum(this, this.getCorpNo(), partCode);
                    cdsTranB.setValue("CurStock_", stockNum);
                }
                // A CurStock_ sent by the caller overrides the value just looked up.
                if (!Utils.isEmpty(this.dataIn().getString("CurStock_"))) {
                    cdsTranB.setValue("CurStock_", this.dataIn().getDouble("CurStock_"));
                }
                // LotNo_ and OrdNo_ are overwritten only when sent. Num_, OriUP_, OriAmount_ and
                // Remark_ are always taken from the incoming row.
                if (this.dataIn().current().hasValue("LotNo_")) {
                    cdsTranB.setValue("LotNo_", this.dataIn().getString("LotNo_"));
                }
                cdsTranB.setValue("Num_", this.dataIn().getDouble("Num_"));
                cdsTranB.setValue("OriUP_", this.dataIn().getDouble("OriUP_"));
                cdsTranB.setValue("OriAmount_", this.dataIn().getDouble("OriAmount_"));
                cdsTranB.setValue("Remark_", this.dataIn().getString("Remark_"));
                if (!Utils.isEmpty(this.dataIn().getString("OrdNo_"))) {
                    cdsTranB.setValue("OrdNo_", this.dataIn().getString("OrdNo_"));
                }
                cdsTranB.post();
                // The total adds up OriAmount_ as sent, without recomputing it from OriUP_ and
                // Num_; for example, lines of 10.0 and 5.5 give TOriAmount_ 15.5. updateStatus1
                // recomputes each amount on confirm.
                totalAmount += cdsTranB.getDouble("OriAmount_");
            }

            // The header is edited a second time because the total is known only after all lines
            // are posted.
            cdsTranH.edit();
            cdsTranH.setValue("TOriAmount_", totalAmount);
            cdsTranH.post();

            // 设置重排 It_
            this.setBodyReindex(cdsTranB);

            // dataOut returns the header and the lines after renumbering, so each It_ matches its
            // position.
            this.dataOut().head().copyValues(cdsTranH.current());
            this.dataOut().appendDataSet(cdsTranB);

            tx.commit();
            return true;
        }
    }

    /**
     * Renumbers lines so It_ becomes 1..n in their current order, which closes gaps left by
     * deletions; for example, 1, 3, 4 become 1, 2, 3. With the customer plugin enabled and
     * deleteIts in the head, the matching inspection rows are deleted first and the remaining ones
     * follow their line.
     */
    private void setBodyReindex(MysqlQuery cdsTranB) {
        MysqlQuery inspection = null;
        if (this.dataIn().head().hasValue("deleteIts")
                && PluginFactory.enabled(this, CustomerList.Customer_JiangShan.class)) {
            inspection = new MysqlQuery(this);
            inspection.add("select * from %s", "inspection");
            var whereI = inspection.addWhere();
            whereI.eq("CorpNo_", this.getCorpNo());
            whereI.eq("TBNo_", this.dataIn().head().getString("TBNo_"));
            whereI.build();
            inspection.open();
            if (!inspection.eof()) {
                String[] its = this.dataIn().head().getString("deleteIts").split(",");
                for (String it : its) {
                    if (inspection.locate("It_", it)) {
                        inspection.delete();
                    }
                }
            }
        }

        cdsTranB.first();
        while (cdsTranB.fetch()) {
            // The inspection row is located by the line's old It_ before the line is renumbered,
            // so both end up with the same new number.
            if (PluginFactory.enabled(this, CustomerList.Customer_JiangShan.class) && inspection != null
                    && inspection.locate("It_", cdsTranB.getString("It_"))) {
                inspection.edit();
                inspection.setValue("It_", cdsTranB.recNo());
                inspection.post();
            }
            cdsTranB.edit();
            cdsTranB.setValue("It_", cdsTranB.recNo());
            cdsTranB.post();
        }
    }

    /**
     * Dispatches on the requested Status_: -1 voids, 0 reverts to draft, 1 confirms, and any other
     * value throws before the document is touched. The step runs in a transaction that commits
     * only when it returns true. The follow-ups below read the header and line queries that the
     * step filled.
     */
    public boolean update_status() throws DataException {
        DataRow headIn = this.dataIn().head();
        int status = headIn.getInt("Status_");
        String tbNo = headIn.getString("TBNo_");
        MysqlQuery cdsTranH = new MysqlQuery(this);
        MysqlQuery cdsTranB = new MysqlQuery(this);
        boolean result;
        try (Transaction tx = new Transaction(this)) {
            switch (status) {
                case -1:
                    result = this.updateStatus3(cdsTranH, cdsTranB, tbNo);
                    break;
                case 0:
                    // Reverting and confirming both call DitengCommon.mrNotFinishLock before the
                    // document is touched; voiding does not.
                    DitengCommon.mrNotFinishLock(this);
                    result = this.updateStatus0(cdsTranH, cdsTranB, tbNo);
                    break;
                case 1:
                    DitengCommon.mrNotFinishLock(this);
                    result = this.updateStatus1(cdsTranH, cdsTranB, tbNo);
                    break;
                default:
                    throw new WorkingException(Lang.as("错误的调用方式，NewStatus = ") + Utils.intToStr(status));
            }
            if (result) {
                tx.commit();
            }
        }

        // 根据单据的状态生成财务凭证
        if (result && !this.dataIn().head().getBoolean("isAsync") && !this.dataOut().head().getBoolean("WorkFlow_")) {
            AcSourceDataEntity.TbStateEnum state = switch (status) {
                case -1 -> AcSourceDataEntity.TbStateEnum.作废;
                case 0 -> AcSourceDataEntity.TbStateEnum.草稿;
                case 1 -> AcSourceDataEntity.TbStateEnum.生效;
                default -> throw new DataValidateException("Unexpected value: " + status);
            };

            // A document without lines sends nothing to the accounting queue. Sending also needs a
            // bean registered for type BO.
            cdsTranB.first();
            if (!cdsTranB.eof()) {
                ITransferAcc bean = ITransferAcc.getBean(TBType.BO);
                if (bean != null) {
                    // TBDate_ is read after the step ran, so it is the date updateStatus1 may have
                    // reset to today.
                    bean.sendToAccQueue(this, tbNo, cdsTranH.getFastDate("TBDate_"), TBType.BO, state);
                }
            }
        }

        // The external ERP plugin sync runs for every committed change that is not held in
        // workflow, including asynchronous calls.
        if (result && !this.dataOut().head().getBoolean("WorkFlow_")) {
            // 同步单据至U9
            var pluginsOne = PluginFactory.getPlugin(this, Plugin_SearchU9.class);
            if (pluginsOne.isPresent())
                pluginsOne.get().syncToU9(this, tbNo, status);

            // Under moving weighted average costing, reverting and confirming both queue a
            // cost-price recalculation for this number; voiding does not.
            if (status == 0 || status == 1) {
                var method = CostCalMethod.getMethod(this);
                if (method == CostCalMethod.CostCalMethodEnum.移动加权平均) {
                    // 发起异动单更新成本的队列
                    var data = new CostPriceData(tbNo, status);
                    var queue = SpringBean.get(QueueCostPrice.class);
                    queue.appendToLocal(this, data);
                }
            }
        }
        return true;
    }

    /**
     * Takes a document back out of workflow. WorkflowConfig.updateFlowH_B runs first, then the
     * header is set back to draft unless it is already confirmed.
     */
    public boolean updateFlowH_B() throws TBNoNotFindException, WorkingException, DataValidateException {
        DataRow headIn = this.dataIn().head();
        String tbNo = headIn.getString("TBNo_");
        if (Utils.isEmpty(tbNo)) {
            throw new DataValidateException(Lang.as("单号不允许为空"));
        }
        WorkflowConfig.updateFlowH_B(this, tbNo);
        MysqlQuery dsH = new MysqlQuery(this);
        dsH.add("select * from %s", "TranC2H");
        var whereH = dsH.addWhere();
        whereH.eq("CorpNo_", this.getCorpNo());
        whereH.eq("TBNo_", tbNo);
        whereH.build();
        dsH.open();
        if (dsH.eof()) {
            throw new TBNoNotFindException(tbNo);
        }
        if (dsH.getInt("Status_") == 1) {
            throw new DataValidateException(
                    String.format(Lang.as("单据 %s 已生效，不允许撤销，请重新进入此页面！"), tbNo));
        }

        dsH.edit();
        dsH.setValue("Status_", 0);
        dsH.setValue("UpdateUser_", this.getUserCode());
        dsH.setValue("UpdateDate_", new Datetime());
        dsH.post();

        return true;
    }

    /**
     * 撤销单据，状态改为草稿 0
     */
    private boolean updateStatus0(MysqlQuery cdsTranH, MysqlQuery cdsTranB, String tbNo) throws DataException {
        // Reverts a confirmed document to draft. It runs permission, accounting-transfer, origin,
        // closed-period and external-sync checks, then reverses each line's stock movement,
        // releases lot allocations, resets the header and records history. AllowEof is true, so
        // openTranDetail does not reject a missing header.
        this.openTranDetail(cdsTranH, cdsTranB, tbNo, true);
        boolean isAsync = this.dataIn().head().getBoolean("isAsync");

        // 判断当前用户是否允许撤销
        PassportRecord ps = new PassportRecord(this, "stock.tran.bo");
        // Asynchronous (isAsync) calls skip the user permission check, and several origin checks
        // below are also relaxed for them.
        DataValidateException.stopRun(Lang.as("您没有其他出库单撤销权限，不允许撤销！"), !ps.isCancel() && !isAsync);

        // 如已被所属模块抛转至财务，则不允许撤销
        ITransferAcc accBean = ITransferAcc.getBean(TBType.BO);
        if (accBean != null && accBean.isToAcc(this, tbNo)) {
            throw new DataValidateException(Lang.as("此单已抛转至财务不允许撤销！"));
        }
        // A ManageNo_ starting with the BQ type name marks a document generated from a cloud
        // warehouse outbound document. Only asynchronous calls may revert it.
        if (!isAsync && !Utils.isEmpty(cdsTranH.getString("ManageNo_"))
                && cdsTranH.getString("ManageNo_").startsWith(TBType.BQ.name())) {
            throw new DataValidateException(Lang.as("此单据为云仓出库单自动生成，不允许手动撤销！"));
        }
        // For companies in a configured customer list, a ManageNo_ starting with BC marks a
        // document generated from another company's sales outbound. Again, only asynchronous calls
        // may revert it.
        if (!Utils.isEmpty(cdsTranH.getString("ManageNo_"))
                && CustomerList.CustomerGZJewelryList().contains(getCorpNo())
                && cdsTranH.getString("ManageNo_").startsWith(TBType.BC.name()) && !isAsync) {
            throw new DataValidateException(Lang.as("此单是由其它公司别销售单出库生成，不允许撤销！"));
        }

        // The closed-period check receives the document month formatted as yyyyMM.
        TAppACLockedSet.checkBusinessColse(this, cdsTranH.getFastDate("TBDate_").format("yyyyMM"));

        // 检查当前单据是否已转至U8系统
        Optional<Plugin_SearchU8> u8 = PluginFactory.getPlugin(this, Plugin_SearchU8.class);
        if (u8.isPresent()) {
            u8.get().isSyncToU8(this, tbNo, List.of("otherout"));
        }

        // 启用流程时更新流程状态
        TBType tb = TBType.ofElseThrow(cdsTranH.getString("TB_"));
        boolean workFlowEnabled = AdminServices.TAppTBOptions.workflowEnabled
                .callLocal(this, DataRow.of("tb", tb.name())).getHeadOutElseThrow().getBoolean("WorkFlowEnabled_");
        // With workflow enabled for BO, the workflow status is updated before the remaining
        // checks, inside the same transaction.
        if (workFlowEnabled) {
            WorkflowConfig.updateFlowStatus(this, cdsTranH.getString("TBNo_"));
        }
        String whCode = cdsTranH.getString("WHCode_");
        // A cloud warehouse header may be reverted only asynchronously. In that case the stock
        // reversal goes to a queue instead of the UpdateManager.
        boolean isCsmCWCode = DitengCommon.checkCwCodeRepair(this, whCode);
        // 异步拦截
        if (isCsmCWCode && !isAsync) {
            throw new DataValidateException(String.format(Lang.as("此单据 %s 为云仓单据抛转，不允许手动撤销!"), tbNo));
        }

        // The status checks come after the other validations. An in-approval document (Status_ 2)
        // gets through them.
        if (cdsTranH.getInt("Status_") == 0) {
            throw new DataValidateException(Lang.as("不可以重复撤消单据！"));
        }

        if (cdsTranH.getInt("Status_") == -1) {
            throw new DataValidateException(
                    String.format(Lang.as("此单据已于 %s 被 %s 作废，不允许再次撤销！"), cdsTranH.getDatetime("UpdateDate_"),
                            cdsTranH.getString("UpdateUser_")));
        }

        // The UpdateManager collects StockData for the document's month and applies them to the
        // total and per-warehouse books in one execute call.
        UpdateManager um = new UpdateManager(this);
        um.setBookMonth(cdsTranH.getDatetime("TBDate_").getYearMonth());
        um.addBook(new StockTotalBook());
        um.addBook(new StockDetailBook().setEnableCWAccessCheck(CorpConfig.enableWHAccess(this)));

        var bean = Application.getBean(this, LotNo_BO.class);
        Set<String> items = new HashSet<>();
        StockNumLogAppend stockLog = new StockNumLogAppend();
        cdsTranB.first();
        while (cdsTranB.fetch()) {
            // Every line is unmarked Final_, even on the cloud path where its stock entry is
            // skipped.
            cdsTranB.edit();
            cdsTranB.setValue("Final_", false);
            cdsTranB.post();
            // 修改批号台账
            if (bean.isUseLotNo(this, cdsTranB.getString("PartCode_"))) {
                items.add(cdsTranB.getString("PartCode_"));
            }

            double num = cdsTranB.getDouble("Num_");
            double oriUP = cdsTranB.getDouble("OriUP_");
            if (isCsmCWCode && isAsync) {
                continue;
            }

            StockData stockData = um.add(new StockData());
            stockData.setDate(cdsTranH.getFastDate("TBDate_"));
            stockData.setPartCode(cdsTranB.getString("PartCode_"));
            stockData.setCwCode(cdsTranB.getString("CWCode_"));
            stockData.setStock(num);
            // Mirrors the confirm entry with the signs flipped: confirm posts stock -num and
            // outNum num, this posts stock +num and outNum -num. For example, Num_ 5 at OriUP_ 2
            // gives stock +5, outNum -5 and outAmount -10.
            stockData.setOutNum(num * -1).setOutAmount(num * oriUP * -1);
            // The log entry records +num with flag 0, the counterpart of the -num with flag 1 that
            // confirm writes.
            stockLog.append(this, cdsTranH.getString("TBNo_"), cdsTranH.getFastDate("TBDate_"),
                    cdsTranB.getString("PartCode_"), cdsTranB.getString("CWCode_"), num, 0);
        }
        for (var key : items) {
            // Status -1 is passed for each collected part, undoing the status 1 that confirm sets.
            bean.updateNum_Status(tbNo, key, -1);
        }
        if (isCsmCWCode && isAsync) {
            // 云仓（委托发货）异步同步库存
            var data = new RemoteSyncQueueData();
            // The queue payload carries all lines plus the header TBDate_, with consumer type
            // Cancel.
            DataSet dataIn = new DataSet().appendDataSet(cdsTranB);
            dataIn.head().setValue("TBDate_", cdsTranH.getFastDate("TBDate_"));
            data.setSrcTB(TBType.BO);
            data.setData(dataIn);
            data.setConsumerType(RemoteSyncQueueData.ConsumerType.Cancel);
            Application.getBean(QueueUpdatePartStock.class).appendToLocal(this, data);
        } else {
            // 判断是否需要更新库存以及更新到那个表
            um.execute();
        }

        // 更新单据为未审核
        cdsTranH.edit();
        // The header goes back to draft with Final_ cleared, which lets modify and updateStatus3
        // accept it again.
        cdsTranH.setValue("Status_", 0);
        cdsTranH.setValue("Final_", false);
        cdsTranH.setValue("UpdateUser_", this.getUserCode());
        cdsTranH.setValue("UpdateDate_", new Datetime());
        cdsTranH.post();

        SyncERP sync = new SyncERP(this);
        DataSet dsErp = new DataSet();
        dsErp.head().copyValues(cdsTranH.current());
        dsErp.appendDataSet(cdsTranB);
        // The header and lines are uploaded under the name TranBO, along with the caller's dataIn.
        sync.upload(this.dataIn(), "TranBO", dsErp);

        // 跨月撤销推动自动生效计算月结库存
        if (cdsTranH.getFastDate("TBDate_").subtract(Datetime.DateType.Month, new FastDate()) < 0) {
            // When the document date falls in a month before the current one, month-end stock
            // recalculation for this number is queued as a message group.
            MessageGroup group = new MessageGroup(this, Lang.as("其它出库单跨月撤销库存回算") + tbNo);
            var queue = SpringBean.get(QueueAutoTBCalStock.class);
            group.addItem(queue.getToLocal(this, DataRow.of("TBNo_", tbNo)));
            group.start();
        }

        String tempStr = String.format(Lang.as("%s 撤消了已生效的其它出库单 %s"), this.getSession().getUserName(), tbNo);
        // The history entry records the session user's name and the number at the Year1 level.
        HistoryLevel.Year1.append(this, tempStr);
        return true;
    }

    /**
     * 状态为确认时审核单据 1
     */
    private boolean updateStatus1(MysqlQuery cdsTranH, MysqlQuery cdsTranB, String tbNo) throws DataException {
        // Confirms a draft. AllowEof is false, so a missing header throws. Workflow can move the
        // document to Status_ 2 and return early; otherwise the method validates, fixes line
        // warehouses and amounts, posts stock out, allocates lots and sets Status_ 1 and Final_.
        this.openTranDetail(cdsTranH, cdsTranB, tbNo, false);
        if (cdsTranH.getInt("Status_") == 1) {
            throw new DataValidateException(Lang.as("不可以重复确认单据！"));
        }

        if (cdsTranH.getInt("Status_") == -1) {
            throw new DataValidateException(Lang.as("不可以确认已作废单据！"));
        }

        TBType tb = TBType.ofElseThrow(cdsTranH.getString("TB_"));
        boolean workFlowEnabled = AdminServices.TAppTBOptions.workflowEnabled
                .callLocal(this, DataRow.of("tb", tb.name())).getHeadOutElseThrow().getBoolean("WorkFlowEnabled_");
        if (workFlowEnabled) {
            String flowClass = TbUtils.getFlowClass(this, tb);
            WorkflowImpl obj = Application.getBean(this, flowClass);
            // If the workflow object rejects the header, the document enters approval (Status_ 2)
            // with no stock change, and WorkFlow_ tells update_status to skip its follow-ups.
            if (!obj.check(cdsTranH.current())) {
                cdsTranH.edit();
                cdsTranH.setValue("Status_", 2);
                cdsTranH.setValue("UpdateUser_", this.getUserCode());
                cdsTranH.setValue("UpdateDate_", new Datetime());
                cdsTranH.post();
                this.dataOut().head().setValue("WorkFlow_", true);
                return true;
            }
        }

        boolean isAsync = this.dataIn().head().getBoolean("isAsync");
        // 判断当前用户是否允许确认
        PassportRecord ps = new PassportRecord(this, "stock.tran.bo");
        DataValidateException.stopRun(Lang.as("您没有其他出库单确认权限，不允许确认！"), !ps.isFinish() && !isAsync);

        // 如确认单据的日期大于当前月份，则不允许进行
        if (cdsTranH.getDatetime("TBDate_").toMonthBof().after(new Datetime().toMonthBof())) {
            throw new DataValidateException(Lang.as("不可以生效大于当前月份的单据"));
        }
        // When the customer plugin is enabled, a manual confirm needs RDCode_.
        if (PluginFactory.enabled(this, CustomerList.Customer_JiangShan.class)
                && Utils.isEmpty(cdsTranH.getString("RDCode_")) && !isAsync) {
            throw new DataValidateException(Lang.as("出库类别不允许为空！"));
        }
        TWHControl whs = TWHControl.getWHControl(this);
        TAppACLockedSet.checkBusinessColse(this, cdsTranH.getFastDate("TBDate_").format("yyyyMM"));

        String whCode = cdsTranH.getString("WHCode_");
        boolean isCsmCWCode = DitengCommon.checkCwCodeRepair(this, whCode);
        // 异步拦截
        if (!isAsync) {
            if (isCsmCWCode) {
                throw new DataValidateException(String.format(
                        Lang.as("您不能直接对云仓进行其他出库操作，如需出库请联系云仓【%s】的管理员进行操作！"), whCode));
            }
        }

        // 更新单据
        cdsTranH.edit();
        // With this option on, TBDate_ becomes today before the book month is taken from it, so
        // stock posts to the current month.
        if (UpdateTBDateToEffectiveDate.isOn(this)) {
            cdsTranH.setValue("TBDate_", new FastDate());
        }
        if (whs.equals(TWHControl.whcNone)) {
            cdsTranH.setValue("WHCode_", Lang.as("仓库"));
        }
        cdsTranH.post();

        // whCode holds the stored header warehouse, read before the edit above.
        if ("".equals(whCode)) {
            throw new DataValidateException(Lang.as("仓别不允许为空"));
        }

        // cdsTranB is still on its first row after open, so eof means the document has no lines.
        if (cdsTranB.eof()) {
            throw new DataValidateException(Lang.as("单身记录为空，不允许确认单据！"));
        }
        double fOriAmount = 0;

        UpdateManager um = new UpdateManager(this);
        um.setBookMonth(cdsTranH.getDatetime("TBDate_").getYearMonth());
        um.addBook(new StockTotalBook());
        um.addBook(new StockDetailBook().setEnableCWAccessCheck(CorpConfig.enableWHAccess(this)));

        var stockLog = new StockNumLogAppend();
        var bean = Application.getBean(this, LotNo_BO.class);
        Map<String, Double> items = new LinkedHashMap<>();
        cdsTranB.first();
        while (cdsTranB.fetch()) {
            cdsTranB.edit();
            // The header modes copy the header warehouse into each line. whcBody keeps the line's
            // own warehouse and requires it to be non-empty.
            switch (whs) {
                case whcNone:
                case whcHead:
                    cdsTranB.setValue("CWCode_", whCode);
                    break;
                case whcBody:
                    if ("".equals(cdsTranB.getString("CWCode_"))) {
                        throw new DataValidateException(Lang.as("仓别不允许为空"));
                    }
                    break;
            }
            cdsTranB.setValue("Final_", true);
            // OriAmount_ is recomputed as OriUP_ times Num_ (for example 2.5 × 4 = 10.0),
            // replacing whatever modify stored.
            cdsTranB.setValue("OriAmount_", cdsTranB.getDouble("OriUP_") * cdsTranB.getDouble("Num_"));
            cdsTranB.post();

            if (!isAsync) {
                // 检查仓别是否允许此单别操作
                CsmCommonTools.checkCWCodeByTB(this, cdsTranB.getString("CWCode_"), "BO");
            }

            // The header total adds up the recomputed amounts and is kept even on the cloud path,
            // where stock posting is skipped.
            fOriAmount += cdsTranB.getDouble("OriAmount_");
            double num = cdsTranB.getDouble("Num_");
            double oriUP = cdsTranB.getDouble("OriUP_");
            // 云仓（委托发货）异步时不在此更新库存
            if (isCsmCWCode && isAsync) {
                continue;
            }
            StockData stockData = um.add(new StockData());
            stockData.setDate(cdsTranH.getFastDate("TBDate_"));
            stockData.setPartCode(cdsTranB.getString("PartCode_"));
            stockData.setCwCode(cdsTranB.getString("CWCode_"));
            // Outbound posting lowers stock by Num_ and raises outNum and outAmount; for example,
            // Num_ 5 at 2.0 gives stock -5, outNum 5 and outAmount 10.
            stockData.setStock(num * -1);
            stockData.setOutNum(num).setOutAmount(num * oriUP);
            stockLog.append(this, cdsTranH.getString("TBNo_"), cdsTranH.getFastDate("TBDate_"),
                    cdsTranB.getString("PartCode_"), cdsTranB.getString("CWCode_"), num * -1, 1);

            // 处理批号明细
            if (!isCsmCWCode && bean.isUseLotNo(this, cdsTranB.getString("PartCode_"))) {
                String lotNo = cdsTranB.getString("LotNo_");
                if (Utils.isEmpty(lotNo)) {
                    throw new DataValidateException(
                            String.format(Lang.as("商品 %s,%s 已启用批号管理，批号不允许为空！"), cdsTranB.getString("Desc_"),
                                    cdsTranB.getString("Spec_")));
                }

                // Every lot detail row already recorded for this part and document must be in the
                // line's warehouse.
                EntityMany<LotNoDetailEntity> entityMany = EntityMany.open(
                        this, LotNoDetailEntity.class,
                        where -> where.eq("PartCode_", cdsTranB.getString("PartCode_")).eq("TBNo_", tbNo));

                for (var item : entityMany) {
                    if (!cdsTranB.getString("CWCode_").equals(item.getCWCode_())) {
                        throw new DataValidateException(String.format(
                                Lang.as("商品 %s,%s 单身明细仓别和批号明细仓别不一致，请重新选择批号！"), cdsTranB.getString("Desc_"),
                                cdsTranB.getString("Spec_")));
                    }
                }

                // Spreads Num_ over the source documents returned for this lot, in their returned
                // order. Each source is used up fully until one covers the remainder; for example,
                // Num_ 10 with sources of 4 and 8 saves 4 from the first and 6 from the second.
                DataSet data = SvrLotNo.searchSrcNo(this, cdsTranB.current());
                double total = cdsTranB.getDouble("Num_");
                while (data.fetch()) {
                    if (data.getDouble("Num_") >= total) {
                        bean.save(tbNo, lotNo, cdsTranH.getFastDate("TBDate_"),
                                cdsTranB.getString("PartCode_"), total, cdsTranB.getString("CWCode_"),
                                data.getString("TBNo_"));
                        break;
                    }
                    bean.save(tbNo, lotNo, cdsTranH.getFastDate("TBDate_"),
                            cdsTranB.getString("PartCode_"), data.getDouble("Num_"), cdsTranB.getString("CWCode_"),
                            data.getString("TBNo_"));
                    // The remainder goes through Utils.roundTo with -4 after each subtraction so
                    // repeated subtraction of doubles does not drift.
                    total = Utils.roundTo(total - data.getDouble("Num_"), -4);
                }
                // Quantities are summed per part across lines; for example, lines of 3 and 2 for
                // one part give 5.
                if (items.containsKey(cdsTranB.getString("PartCode_"))) {
                    items.put(cdsTranB.getString("PartCode_"), items.get(cdsTranB.getString("PartCode_")) + cdsTranB.getDouble("Num_"));
                } else {
                    items.put(cdsTranB.getString("PartCode_"), cdsTranB.getDouble("Num_"));
                }
            }
        }
        // Only parts whose lot quantities match the summed line quantity are marked allocated with
        // status 1.
        for (var partCode : items.keySet()) {
            // 判断明细数量和批号数量是否匹配，如匹配则自动标记已分配
            if (bean.checkLotNo(this, tbNo, partCode, items.get(partCode))) {
                bean.updateNum_Status(tbNo, partCode, 1);
            }
        }
        if (isCsmCWCode && isAsync) {
            // 云仓（委托发货）异步同步库存
            var data = new RemoteSyncQueueData();
            DataSet dataIn = new DataSet().appendDataSet(cdsTranB);
            dataIn.head().setValue("TBDate_", cdsTranH.getFastDate("TBDate_"));
            data.setSrcTB(TBType.BO);
            data.setData(dataIn);
            // Consumer type Finish is the counterpart of the Cancel sent on revert.
            data.setConsumerType(RemoteSyncQueueData.ConsumerType.Finish);
            Application.getBean(QueueUpdatePartStock.class).appendToLocal(this, data);
        } else {
            // 判断是否需要更新库存以及更新到那个表
            um.execute();
        }
        // The header gets the new total, Status_ 1 and Final_ only after stock and lots are
        // handled, so any failure above leaves it unconfirmed in the rolled-back transaction.
        cdsTranH.edit();
        cdsTranH.setValue("TOriAmount_", fOriAmount);
        cdsTranH.setValue("Status_", 1);
        cdsTranH.setValue("Final_", true);
        cdsTranH.setValue("UpdateUser_", this.getUserCode());
        cdsTranH.setValue("UpdateDate_", new Datetime());
        cdsTranH.post();

        SyncERP sync = new SyncERP(this);
        DataSet dsErp = new DataSet();
        dsErp.head().copyValues(cdsTranH.current());
        dsErp.appendDataSet(cdsTranB);
        sync.upload(this.dataIn(), "TranBO", dsErp);

        // 跨月生效推动自动生效计算月结库存
        if (cdsTranH.getFastDate("TBDate_").subtract(Datetime.DateType.Month, new FastDate()) < 0) {
            // Same cross-month recalculation as on revert, with a title that names confirmation.
            MessageGroup group = new MessageGroup(this, Lang.as("其它出库单跨月生效库存回算") + tbNo);
            var queue = SpringBean.get(QueueAutoTBCalStock.class);
            group.addItem(queue.getToLocal(this, DataRow.of("TBNo_", tbNo)));
            group.start();
        }

        String tempStr = String.format(Lang.as("%s 确认了草稿状态的其它出库单 %s"), this.getSession().getUserName(), tbNo);
        HistoryLevel.Year1.append(this, tempStr);
        return true;
    }

    /**
     * 状态为作废时作废单据 -1
     */
    private boolean updateStatus3(MysqlQuery cdsTranH, MysqlQuery cdsTranB, String ATBNo)
            throws TBNoNotFindException, DataValidateException, WorkingException {
        // Voids a document. Already voided and final documents are refused; otherwise Status_
        // becomes -1, the customer plugin's inspection rows are removed, and lot records for the
        // number are deleted. No stock entries are posted here.
        this.openTranDetail(cdsTranH, cdsTranB, ATBNo, true);
        boolean isAsync = this.dataIn().head().getBoolean("isAsync");

        // 检查是否有作废权限
        PassportRecord ps = new PassportRecord(this, "stock.tran.bo");
        DataValidateException.stopRun(Lang.as("您没有其他出库单作废权限，不允许作废！"), !ps.isRecycle() && !isAsync);

        if (cdsTranH.getInt("Status_") == -1) {
            throw new DataValidateException(Lang.as("不可以重复作废单据！"));
        }

        // A confirmed document has to be reverted through status 0, which clears Final_, before it
        // can be voided.
        if (cdsTranH.getBoolean("Final_")) {
            throw new DataValidateException(Lang.as("您不可以直接作废已生效的单据！"));
        }

        cdsTranH.edit();
        cdsTranH.setValue("Status_", -1);
        cdsTranH.setValue("UpdateUser_", this.getUserCode());
        cdsTranH.setValue("UpdateDate_", new Datetime());
        cdsTranH.post();

        if (PluginFactory.enabled(this, CustomerList.Customer_JiangShan.class)) {
            deleteinspection(ATBNo);
        }

        var bean = Application.getBean(this, LotNo_BO.class);
        bean.delete(this, ATBNo);

        String tempStr = String.format(Lang.as("%s 作废了草稿状态的其它出库单 %s"), this.getSession().getUserName(), ATBNo);
        HistoryLevel.Year1.append(this, tempStr);
        return true;
    }

    /**
     * Deletes every inspection row of the document. The loop relies on delete moving the cursor
     * forward until eof.
     */
    private void deleteinspection(String tbNo) {
        MysqlQuery query = new MysqlQuery(this);
        query.add("select * from %s", "inspection");
        var whereI = query.addWhere();
        whereI.eq("CorpNo_", getCorpNo());
        whereI.eq("TBNo_", tbNo);
        whereI.build();
        query.open();
        while (!query.eof()) {
            query.delete();
        }
    }

    /**
     * 打开单据
     *
     * @param cdsTranH 单头
     * @param cdsTranB 单身
     * @param ATBNo    单号
     * @param AllowEof 是否允许单头不存在
     * @throws TBNoNotFindException
     */
    private void openTranDetail(MysqlQuery cdsTranH, MysqlQuery cdsTranB, String ATBNo, boolean AllowEof)
            throws TBNoNotFindException {
        cdsTranH.add("select * From %s", "TranC2H");
        var whereH = cdsTranH.addWhere();
        whereH.eq("CorpNo_", this.getCorpNo());
        whereH.eq("TBNo_", ATBNo);
        whereH.build();
        cdsTranH.open();
        // With AllowEof true the caller may get an empty header query; the lines are opened either
        // way.
        if (!AllowEof) {
            if (cdsTranH.eof()) {
                throw new TBNoNotFindException(ATBNo);
            }
        }
        cdsTranB.add("select * From %s", "TranC2B");
        var whereB = cdsTranB.addWhere();
        whereB.eq("CorpNo_", this.getCorpNo());
        whereB.eq("TBNo_", ATBNo);
        whereB.build();
        cdsTranB.open();
    }

    /**
     * 获取打印报表
     */
    public DataSet getReportData(IHandle handle, DataSet dataIn) throws DataValidateException {
        // Builds print data. One header-line join fills dataOut's head from the first row and adds
        // one dataOut row per line, then default warehouse, names and company name are added.
        // dataIn and handle come from parameters, but the result is written into this service's
        // own dataOut.
        DataRow headIn = dataIn.head();
        DataValidateException.stopRun(Lang.as("其他出库单号不允许为空！"), !headIn.hasValue("TBNo_"));
        String tbNo = headIn.getString("TBNo_");
        DataSet dataOut = this.dataOut();
        DataRow head = dataOut.head();

        // 单据
        MysqlQuery query = new MysqlQuery(handle);
        // The where object is created before the select text and built after the from clause, so
        // its conditions follow the join.
        var where = query.addWhere();
        where.eq("h.CorpNo_", handle.getCorpNo());
        where.eq("h.TBNo_", tbNo);
        query.add(
                "select h.TBNo_,h.TBDate_,h.DeptCode_,h.ManageNo_,h.WHCode_,h.Remark_ as RemarkH,h.UpdateUser_,");
        query.add(
                "b.It_,b.Desc_,b.Spec_,b.Unit_,b.CWCode_,b.CurStock_,b.Num_,b.OriUP_,b.OriAmount_,h.AppUser_,");
        query.add("b.Remark_ as RemarkB,b.PartCode_");
        query.add("from %s h inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "TranC2H",
                "TranC2B");
        where.build();

        SqlQuery open = query.open();
        // Because of the inner join, a document without lines is reported as not existing.
        DataValidateException.stopRun(String.format(Lang.as("单号 %s 不存在！"), tbNo), open.eof());
        // Header fields are taken from the first joined row; every row of one document carries the
        // same values.
        head.copyValues(open.current(),
                new String[]{"TBNo_", "TBDate_", "DeptCode_", "ManageNo_", "WHCode_", "RemarkH", "UpdateUser_", "AppUser_"});
        BatchCache<PartinfoEntity> partBatch = EntityQuery.findBatch(handle, PartinfoEntity.class);
        open.first();
        while (open.fetch()) {
            dataOut.append();
            dataOut.setValue("It_", open.getValue("It_"));
            dataOut.setValue("Desc_", open.getValue("Desc_"));
            dataOut.setValue("Spec_", open.getValue("Spec_"));
            dataOut.setValue("Unit_", open.getValue("Unit_"));
            dataOut.setValue("CWCode_", open.getValue("CWCode_"));
            dataOut.setValue("CurStock_", open.getValue("CurStock_"));
            dataOut.setValue("Num_", open.getValue("Num_"));
            dataOut.setValue("OriUP_", open.getValue("OriUP_"));
            dataOut.setValue("OriAmount_", open.getValue("OriAmount_"));
            dataOut.setValue("Remark_", open.getValue("RemarkB"));

            // DefaultCW_ is filled only when the part is found in the cache.
            partBatch.get(open.getString("PartCode_"))
                    .ifPresent(item -> dataOut.setValue("DefaultCW_", item.getDefaultCW_()));
            dataOut.post();
        }
        // When default warehouses are shown, rows are sorted by DefaultCW_ and It_ is rewritten to
        // the new positions, so the printed numbers run 1..n in that order.
        if (CorpConfig.showPartDefaultCW(handle)) {
            // 将resultSet行号覆盖
            dataOut.first();
            dataOut.setSort("DefaultCW_");
            while (dataOut.fetch()) {
                dataOut.setValue("It_", dataOut.recNo());
            }
        }

        // 从缓存中处理相关字段
        BatchCache<DeptEntity> findBatch = EntityQuery.findBatch(handle, DeptEntity.class);
        String deptName = findBatch.getOrDefault(DeptEntity::getName_, head.getString("DeptCode_"));
        head.setValue("DeptName_", deptName);
        var app = new ReportOptions(handle);
        head.setValue("CorpName_", app.getCorpName());
        // 增添更新人、打印人、制单人姓名字段
        String updateUser = head.getString("UpdateUser_");
        head.setValue("UpdateName_", userList.getName(updateUser));
        head.setValue("PrintName_", userList.getName(handle.getUserCode()));
        String appUser = head.getString("AppUser_");
        head.setValue("AppName_", userList.getName(appUser));

        // Returns this service's dataOut with state 1.
        return dataOut.setState(1);
    }

    /**
     * Applies the same filters as search, with h. prefixes, to a header-line join. This gives one
     * row per line with header fields repeated, adds DeptName_ to each row and returns the query
     * itself.
     */
    public DataSet exportList(IHandle handle, DataRow headIn) {
        BuildQuery f = new BuildQuery(this);
        f.byField("h.CorpNo_", this.getCorpNo());
        if (headIn.hasValue("TBDate_From"))
            f.byBetween("h.TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        f.byField("h.TB_", TBType.BO.name());
        if (headIn.hasValue("TBNo_"))
            f.byField("h.TBNo_", headIn.getString("TBNo_"));
        if (headIn.hasValue("DeptCode_"))
            f.byField("h.DeptCode_", headIn.getString("DeptCode_"));
        if (headIn.hasValue("Status_")) {
            if (headIn.getInt("Status_") > -2) {
                f.byField("h.Status_", headIn.getInt("Status_"));
            } else {
                f.byParam("h.Status_>-1");
            }
        }
        if (headIn.hasValue("SearchText_"))
            f.byLink(new String[]{"h.Remark_", "h.ManageNo_"}, headIn.getString("SearchText_"));
        if (headIn.hasValue("AppUser_"))
            f.byField("h.AppUser_", headIn.getString("AppUser_"));
        if (headIn.hasValue("MaxRecord_"))
            f.setMaximum(headIn.getInt("MaxRecord_"));
        f.add("select h.*,b.PartCode_,b.Desc_,b.Spec_,b.Unit_,b.Num_,b.CurStock_,b.It_ from %s h",
                "TranC2H");
        f.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "TranC2B");
        f.setOrderText("order by TBNo_,TBDate_");
        f.open();

        MysqlQuery dataOut = f.dataSet();
        BatchCache<DeptEntity> findBatch = EntityQuery.findBatch(this, DeptEntity.class);
        while (dataOut.fetch()) {
            String deptName = findBatch.getOrDefault(DeptEntity::getName_, dataOut.getString("DeptCode_"));
            dataOut.setValue("DeptName_", deptName);
        }
        // setOk marks the query as a successful result before it is returned.
        return dataOut.setOk();
    }
}
