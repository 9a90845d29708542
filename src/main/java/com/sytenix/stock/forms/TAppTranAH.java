/*
 * Manages stock transfer documents: a header row in TranB3H with body lines in TranB3B. Save
 * creates or edits a draft. update_status runs void (-1), revert (0) or confirm (1) in one
 * transaction; confirm and revert post opposite quantity pairs for source and target warehouse
 * through UpdateManager and keep lot, security-code, cloud-warehouse and ERP state in step. lost,
 * appendWHList and importOutStock (via appendAH) build new transfers and confirm them at once by
 * calling UpdateStatus1 directly inside their own transaction. The scan methods link security
 * codes in partsecurity to a body line and record each scan in transecurity, which confirm, revert
 * and void then update.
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
import cn.cerc.db.core.Utils;
import cn.cerc.db.core.Variant;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.db.other.SumRecord;
import cn.cerc.db.queue.MessageGroup;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.plugins.Plugin;
import cn.cerc.mis.plugins.PluginFactory;
import cn.cerc.mis.security.PassportRecord;

import com.sytenix.stock.forms.lotNo.LotNoChangeNum;
import com.sytenix.stock.forms.lotNo.LotNo_AH;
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

import site.diteng.common.accounting.services.TAppACLockedSet;
import site.diteng.common.accounting.services.book.UpdateManager;
import site.diteng.common.admin.entity.HistoryLevel;
import site.diteng.common.admin.other.ReportOptions;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.TbUtils;
import site.diteng.common.admin.other.exception.TBNoNotFindException;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.UserList;
import site.diteng.common.admin.services.options.corp.CostCalMethod;
import site.diteng.common.admin.services.options.corp.UpdateTBDateToEffectiveDate;
import site.diteng.common.admin.services.options.user.HideHistory;
import site.diteng.common.admin.services.options.user.ShowAllCus;
import site.diteng.common.admin.utils.BuildTBNo;
import site.diteng.common.admin.utils.DitengCommon;
import site.diteng.common.api.u8.Plugin_SearchU8;
import site.diteng.common.api.u9.Plugin_SearchU9;
import site.diteng.common.crm.entity.CusInfoEntity;
import site.diteng.common.make.form.CorpConfig;
import site.diteng.common.menus.utils.CusMenus;
import site.diteng.common.my.config.WorkflowConfig;
import site.diteng.common.my.other.workflow.WorkflowImpl;
import site.diteng.common.ord.queue.QueueAsyncTranOW;
import site.diteng.common.pdm.entity.PartinfoEntity;
import site.diteng.common.pdm.other.PartNotFindException;
import site.diteng.common.pur.queue.AbstractObjectSyncQueue;
import site.diteng.common.pur.queue.QueueAsyncTranIW;
import site.diteng.common.pur.queue.RemoteSyncQueueData;
import site.diteng.common.sign.AdminServices;
import site.diteng.common.sign.StockServices;
import site.diteng.common.sign.TradeServices;
import site.diteng.common.stock.bo.GetCsmStockDetail;
import site.diteng.common.stock.bo.GetStockDetail;
import site.diteng.common.stock.bo.StockData;
import site.diteng.common.stock.bo.StockDetailBook;
import site.diteng.common.stock.bo.StockNumLogAppend;
import site.diteng.common.stock.bo.StockTotalBook;
import site.diteng.common.stock.bo.SyncERP;
import site.diteng.common.stock.entity.ContrastStockcwEntity;
import site.diteng.common.stock.entity.LotNoDetailEntity;
import site.diteng.common.stock.entity.ReceiveDispatchEntity;
import site.diteng.common.stock.entity.StockCWListEntity;
import site.diteng.common.stock.services.QueueAutoTBCalStock;
import site.diteng.common.stock.utils.CsmCommonTools;
import site.diteng.common.trade.queue.QueueCostPrice;
import site.diteng.common.trade.queue.data.CostPriceData;

/**
 * Prototype scope makes Spring build a new instance for every bean lookup, so state held by one
 * instance is not shared between lookups.
 */
@Scope("prototype")
@Component
public class TAppTranAH extends CustomService {

    /**
     * Turns user codes into display names; Search, download and GetReportData1 use it to fill the
     * name columns next to AppUser_ and UpdateUser_.
     */
    @Autowired
    private UserList userList;

    /**
     * Lists transfer headers for the current corporation, narrowed by each optional filter present
     * in the input head. Each row is then given user names and the customer short name, and rows
     * in approval state 2 also get their audit record text.
     */
    public boolean Search() throws ServiceExecuteException {
        DataRow head = this.dataIn().head();

        BuildQuery f = new BuildQuery(this);
        f.byField("CorpNo_", this.getCorpNo());
        if (head.hasValue("TBNo_"))
            f.byField("TBNo_", head.getString("TBNo_"));
        // A Status_ of -2 selects every status above -1, meaning all rows except voided ones; any
        // other value filters on that exact status.
        if (head.hasValue("Status_")) {
            if (head.getInt("Status_") != -2)
                f.byField("Status_", head.getInt("Status_"));
            else
                f.byParam("Status_>-1");
        }
        // With ShowAllCus on, the caller picks the applicant through AppUser_ in the input; with
        // it off, the list only shows documents the current user applied for.
        if (ShowAllCus.isOn(this)) {
            f.byField("AppUser_", head.getString("AppUser_"));
        } else {
            f.byField("AppUser_", this.getUserCode());
        }

        // TBDate_To is read only when TBDate_From is present, and both bounds go to byBetween
        // together.
        if (head.hasValue("TBDate_From"))
            f.byBetween("TBDate_", head.getFastDate("TBDate_From"), head.getFastDate("TBDate_To"));

        if (head.hasValue("SrcWHCode_"))
            f.byField("SrcWHCode_", head.getString("SrcWHCode_"));
        if (head.hasValue("TarWHCode_"))
            f.byField("TarWHCode_", head.getString("TarWHCode_"));

        // 隐藏历史单据
        Variant ADay = new Variant();
        // isHideHistoryData fills ADay with the number of days that stay visible; for example,
        // ADay 90 keeps only documents dated today minus 90 days or later.
        if (HideHistory.isHideHistoryData(this, ADay)) {
            f.byParam(String.format("(TBDate_>='%s')", new FastDate().inc(Datetime.DateType.Day, -ADay.getInt())));
        }
        // 模糊查询
        if (head.hasValue("SearchText_")) {
            // The search text is trimmed and matched as a fuzzy link across management number,
            // remark, document number and both warehouse codes.
            f.byLink(new String[]{"ManageNo_", "Remark_", "TBNo_", "SrcWHCode_", "TarWHCode_"}, head.getString("SearchText_").trim());
        }
        if (head.hasValue("WayStatus_"))
            f.byField("WayStatus_", head.getInt("WayStatus_"));

        // MaxRecord_ caps how many rows the query returns.
        if (head.hasValue("MaxRecord_"))
            f.setMaximum(head.getInt("MaxRecord_"));

        f.add("select * from %s", "TranB3H");

        f.open();

        // Rows are copied into dataOut first and then changed in place while fetching, so the
        // added name columns exist only in the response and not in TranB3H.
        DataSet dataOut = this.dataOut();
        dataOut.appendDataSet(f.dataSet());
        // BatchCache serves customer entities by CusCode_ during the loop instead of running one
        // query per row.
        BatchCache<CusInfoEntity> cl = EntityQuery.findBatch(this, CusInfoEntity.class);
        while (dataOut.fetch()) {
            var appUser = dataOut.getString("AppUser_");
            dataOut.setValue("AppUserName_", userList.getName(appUser));
            var updateUser = dataOut.getString("UpdateUser_");
            dataOut.setValue("UpdateUserName_", userList.getName(updateUser));
            dataOut.setValue("CusName_", cl.getOrDefault(CusInfoEntity::getShortName_, dataOut.getString("CusCode_")));
            // 加载审批记录
            if (dataOut.getInt("Status_") == 2) {
                // Status_ 2 is the state UpdateStatus1 writes when the workflow check does not
                // pass, so only those rows carry an audit record. getHeadOutElseThrow makes a
                // failed local call end the whole search with an exception.
                var result = TradeServices.SvrMyWorkFlow.getAuditRecord.callLocal(this, DataRow.of(
                        "TBNo_", dataOut.getString("TBNo_"),
                        "data", ""
                )).getHeadOutElseThrow().getString("result");
                // 修改<br>为&nbsp;
                dataOut.setValue("CheckRecord", result.replace("<br>", "&nbsp;"));
            }
        }

        return true;
    }

    // 下载调拨单据
    public boolean download() throws TBNoNotFindException, DataValidateException, DataQueryException {
        // Loads one transfer for display: the header with delivery method, applicant, reviewer and
        // customer names resolved, plus the body lines joined to PartInfo, and a total weight in
        // TWeight_. An empty TBNo_ or a missing header throws.
        String tbNo = this.dataIn().head().getString("TBNo_");
        if (Utils.isEmpty(tbNo)) {
            throw new DataValidateException(Lang.as("单号为空，请重新进入单据！"));
        }

        MysqlQuery cdsTranH = new MysqlQuery(this);
        // escapeSql doubles quotes and backslashes in the number before it is placed inside the
        // quoted literal.
        cdsTranH.add("select * from %s where CorpNo_='%s' and TBNo_='%s'", "TranB3H", this.getCorpNo(), escapeSql(tbNo));
        cdsTranH.openReadonly();
        // A missing header throws DataQueryException with the number as its message, before any
        // body query runs.
        if (cdsTranH.eof())
            throw new DataQueryException(tbNo);
        DataRow headOut = dataOut().head();
        // copyValues puts every header column into the output head; the name fields below are
        // added on top of them.
        headOut.copyValues(cdsTranH.current());

        // The delivery method name comes from the ReceiveDispatchEntity cache, keyed by the
        // header's RDCode_.
        BatchCache<ReceiveDispatchEntity> RDBatch = EntityQuery.findBatch(this,
                ReceiveDispatchEntity.class);
        // 寻找发货方式名称
        String RDName = RDBatch.getOrDefault(ReceiveDispatchEntity::getName_, cdsTranH.getString("RDCode_"));
        headOut.setValue("RDName_", RDName);

        BatchCache<CusInfoEntity> cl = EntityQuery.findBatch(this, CusInfoEntity.class);
        // 申请人名称
        var appUser = headOut.getString("AppUser_");
        headOut.setValue("AppName", userList.getName(appUser));
        // 审核人名称
        var updateUser = headOut.getString("UpdateUser_");
        headOut.setValue("UpdateName", userList.getName(updateUser));
        // 客户名称
        headOut.setValue("CusName_", cl.getOrDefault(CusInfoEntity::getShortName_, headOut.getString("CusCode_")));

        MysqlQuery cdsTranB = new MysqlQuery(this);
        // The inner join keeps only body lines whose part exists in PartInfo. NumWeight and
        // NumVolume are the line's Num_ times the part's unit weight and unit volume.
        cdsTranB
                .add("select b.*,b.Num_*p.Weight_ as NumWeight,b.Num_*p.Volume_ as NumVolume,p.UseLotNumber_ from %s b", "TranB3B")
                .add("inner join %s p on p.CorpNo_=b.CorpNo_ and p.Code_=b.PartCode_", "PartInfo")
                .add("where b.CorpNo_='%s' and b.TBNo_='%s'", this.getCorpNo(), escapeSql(tbNo))
                .openReadonly();

        dataOut().appendDataSet(cdsTranB);

        // SumRecord totals the two derived columns over every body line returned.
        SumRecord sum = new SumRecord(cdsTranB);
        sum.addField("NumWeight", "NumVolume");
        sum.run();
        // TWeight_ takes the larger of total weight and total volume; for example, totals 12.5 and
        // 0.8 give 12.5, and totals 3 and 7.2 give 7.2.
        headOut.setValue("TWeight_", Math.max(sum.getDouble("NumWeight"), sum.getDouble("NumVolume")));

        return true;
    }

    // 保存
    public boolean Save() throws TBNoNotFindException, DataException {
        // Creates or updates a draft transfer and its body in one transaction. An empty TBNo_ gets
        // a new AH number, and a confirmed document (Status_ 1) is refused. Stored lines missing
        // from the input are deleted together with their lot records. Each input row then updates
        // the line with the same It_ or appends a new one, and lines are renumbered by position.
        try (Transaction tx = new Transaction(this)) {
            DataRow headIn = this.dataIn().head();
            // Source and target warehouse must differ. fail returns false before anything is
            // written, and the transaction is left uncommitted.
            if (headIn.getString("SrcWHCode_").equals(headIn.getString("TarWHCode_"))) {
                this.fail(Lang.as("源头存储仓别与目标存储仓别一致，无法执行调拨作业！"));
                return false;
            }
            String tbNo = headIn.getString("TBNo_");
            if ("".equals(tbNo))
                tbNo = BuildTBNo.CreateOfTB(this, TBType.AH);

            MysqlQuery cdsTranH = new MysqlQuery(this);
            MysqlQuery cdsTranB = new MysqlQuery(this);
            // AllowEof true lets a new number open with no header row; cdsTranB is empty in that
            // case.
            OpenTranDetail(cdsTranH, cdsTranB, tbNo, true);

            // 是否有保存过调拨单
            if (!cdsTranB.eof() && !headIn.getString("TarWHCode_").equals(cdsTranH.getString("TarWHCode_"))) {
                // Once lines are stored, the target warehouse cannot change, because every line
                // carries the header's TarWHCode_ as its TarCWCode_ (set further down).
                this.fail(Lang.as("单身存在调拨记录，无法变更目标存储仓别！"));
                return false;
            }

            // 1.单头
            if (cdsTranH.eof()) {
                // An empty header query means a new document: it gets a GUID, and the applicant
                // and application time come from the current session.
                cdsTranH.append();
                cdsTranH.setValue("ID_", Utils.newGuid());
                cdsTranH.setValue("AppUser_", this.getUserCode());
                cdsTranH.setValue("AppDate_", new Datetime());
            } else {
                // Status_ 1 is the confirmed state set by UpdateStatus1; drafts, documents
                // awaiting approval and other states can still be edited here.
                if (cdsTranH.getInt("Status_") == 1)
                    throw new DataValidateException(Lang.as("已确认的单据不可以进行修改保存！"));

                cdsTranH.edit();
            }

            // Only the listed input columns are copied. Document type, corporation, number and
            // update stamps are then set on the server side after the copy.
            cdsTranH.copyRecord(headIn, "TBDate_", "ManageNo_", "Remark_", "Status_",
                    "Final_", "SrcWHCode_", "TarWHCode_", "EndWHCode_", "RDCode_");
            cdsTranH.setValue("TB_", TBType.AH.name());
            cdsTranH.setValue("CorpNo_", this.getCorpNo());
            cdsTranH.setValue("TBNo_", tbNo);
            cdsTranH.setValue("UpdateUser_", this.getUserCode());
            cdsTranH.setValue("UpdateDate_", new Datetime());
            cdsTranH.setValue("UpdateKey_", Utils.newGuid());

            // TrackNo_ is written only when the input supplies one, so a stored tracking number
            // survives a save that leaves it out.
            if (headIn.hasValue("TrackNo_")) {
                cdsTranH.setValue("TrackNo_", headIn.getString("TrackNo_"));
            }
            cdsTranH.post();

            // 清理已删除单身对应的批号记录
            var ahNo = tbNo;
            DataSet dataIn = this.dataIn();
            // first() resets the cursor so that fetch walks every stored line from the start.
            cdsTranB.first();
            while (cdsTranB.fetch()) {
                // A stored line whose It_ is absent from the input was removed by the user. Its
                // LotNoDetailEntity rows for this part, lot and document are deleted first, then
                // the line itself.
                if (!dataIn.locate("It_", cdsTranB.getInt("It_"))) {
                    // tbNo is reassigned above, so it is not effectively final; the ahNo copy is
                    // what the lambda can capture.
                    EntityMany.open(this, LotNoDetailEntity.class, (query) -> {
                        query.eq("PartCode_", cdsTranB.getString("PartCode_"))
                                .eq("LotNo_", cdsTranB.getString("LotNo_"))
                                .eq("TBNo_", ahNo);
                    }).deleteAll();
                    cdsTranB.delete();
                }
            }

            // 2.表体
            var lotNoChangeNum = new LotNoChangeNum(this, tbNo).isAH(true); // 调拨

            // stopRun throws when its condition is true, so more than 1000 input rows abort the
            // save before any line is written, and the header posted above stays uncommitted.
            DataValidateException.stopRun(Lang.as("单身记录超过1000笔，不允许保存，请您分多张单据保存！"), dataIn.size() > 1000);

            dataIn.first();
            while (dataIn.fetch()) {
                // Lines are matched by It_. A match keeps the stored part data; an unmatched input
                // row becomes a new line whose part code, description, spec and unit come from the
                // input.
                if (cdsTranB.locate("It_", dataIn.getInt("It_"))) {
                    cdsTranB.edit();
                    // The comparison uses the stored quantity before it is overwritten below; for
                    // example, stored 10 and input 12 triggers the check, while input 10 does not.
                    // The LotNoChangeNum instance is created once per save in AH mode and
                    // consulted only here.
                    if (cdsTranB.getDouble("Num_") != dataIn.getDouble("Num_")) {
                        // 判断是否可以更改数量
                        lotNoChangeNum.check(dataIn.current());
                    }
                } else {
                    // 添加商品to调拨单
                    cdsTranB.append();

                    // Part identity fields are set only when a line is appended, so editing an
                    // existing line never changes its part.
                    cdsTranB.setValue("CorpNo_", this.getCorpNo());
                    cdsTranB.setValue("TBNo_", tbNo);
                    cdsTranB.setValue("PartCode_", dataIn.getString("PartCode_"));
                    cdsTranB.setValue("Desc_", dataIn.getString("Desc_"));
                    cdsTranB.setValue("Spec_", dataIn.getString("Spec_"));
                    cdsTranB.setValue("Unit_", dataIn.getString("Unit_"));
                    cdsTranB.setValue("UpdateKey_", Utils.newGuid());
                }

                cdsTranB.setValue("It_", cdsTranB.recNo());
                // Both line warehouse codes are copied from the header on every save, so a change
                // of source warehouse in the header reaches every line.
                cdsTranB.setValue("SrcCWCode_", cdsTranH.getString("SrcWHCode_"));
                cdsTranB.setValue("Stock_", dataIn.getDouble("Stock_"));
                cdsTranB.setValue("TarCWCode_", cdsTranH.getString("TarWHCode_"));
                cdsTranB.setValue("Num_", dataIn.getDouble("Num_"));
                cdsTranB.setValue("Num1_", dataIn.getDouble("Num1_"));
                cdsTranB.setValue("Rate1_", dataIn.getDouble("Rate1_"));
                cdsTranB.setValue("ManageNo_", dataIn.getString("ManageNo_").trim());
                cdsTranB.setValue("LotNo_", dataIn.getString("LotNo_"));
                cdsTranB.setValue("PostCode_", dataIn.getString("PostCode_"));
                cdsTranB.setValue("Remark_", dataIn.getString("Remark_"));
                cdsTranB.setValue("Final_", dataIn.getBoolean("Final_"));
                cdsTranB.setValue("WayDays_", dataIn.getInt("WayDays_"));
                cdsTranB.setValue("OriUP_", dataIn.getDouble("OriUP_"));
                cdsTranB.post();
            }

            // The response carries the saved header and every body line, including the renumbered
            // It_ values.
            DataSet dataOut = this.dataOut();
            dataOut.head().copyValues(cdsTranH.current());

            dataOut.appendDataSet(cdsTranB);

            // The commit happens only after the header and all lines are posted; any exception
            // before it leaves the whole save uncommitted.
            tx.commit();
        }
        return true;
    }

    // 撤销确认
    private boolean UpdateStatus0(MysqlQuery cdsTranH, MysqlQuery cdsTranB, String tbNo) throws DataException {
        // Returns a transfer to draft (Status_ 0). It undoes the stock postings with mirrored
        // quantities, rolls back lot and security-code state, and asks a cloud warehouse to cancel
        // when exactly one side is cloud. It then uploads the document to ERP again. The isAsync
        // input flag skips the origin check, the permission check and the cloud messages.
        OpenTranDetail(cdsTranH, cdsTranB, tbNo);

        // isAsync comes from the current request's head, so one flag governs every check below.
        boolean isAsync = dataIn().head().getBoolean("isAsync");
        // 由云仓库别调拨单生成的单据不允许手动撤销
        String trackNo = cdsTranH.getString("TrackNo_");
        // Unless the call is asynchronous, documents whose TrackNo_ starts with EH are refused;
        // the message sends the user to the cloud-warehouse transfer named in TrackNo_.
        if (!isAsync && trackNo.startsWith("EH"))
            throw new DataValidateException(
                    String.format(Lang.as("单据%s由云仓库别调拨单%s生成，不允许手动撤销，如需撤销请前往云仓库别调拨单撤销单据 %s"), tbNo, trackNo, trackNo));

        // 判断是否有调拨单撤销权限
        PassportRecord ps = new PassportRecord(this, "stock.tran.ah");
        // The stock.tran.ah passport must grant cancel rights unless the call is asynchronous.
        DataValidateException.stopRun(Lang.as("您没有调拨单撤销权限，不允许撤销！"), !ps.isCancel() && !isAsync);

        // 检查账期是否已关闭
        TAppACLockedSet.checkBusinessColse(this, cdsTranH.getFastDate("TBDate_").format("yyyyMM"));

        // 检查是否已同步至U8
        var u8 = PluginFactory.getPlugin(this, Plugin_SearchU8.class);
        // When a plugin of this type is registered, it gets the number and the record kinds
        // otherin and otherout before any data is changed.
        if (u8.isPresent()) {
            u8.get().isSyncToU8(this, tbNo, List.of("otherin", "otherout"));
        }

        // Reverting a draft again or reverting a voided document is refused; the void message
        // names who voided it and when, taken from UpdateUser_ and UpdateDate_.
        if (cdsTranH.getInt("Status_") == 0)
            throw new DataValidateException(Lang.as("不可以重复撤消单据！"));
        if (cdsTranH.getInt("Status_") == -1)
            throw new DataValidateException(
                    String.format(Lang.as("此单据已于 %s 被 %s 作废，不允许再次撤销！"), cdsTranH.getDatetime("UpdateDate_"), cdsTranH.getString("UpdateUser_")));

        var tb = TBType.ofElseThrow(cdsTranH.getString("TB_"));
        // Whether workflow is on for this document type comes from a local service call; when it
        // is on, the approval status is updated before stock is touched.
        boolean workFlowEnabled = AdminServices.TAppTBOptions.workflowEnabled
                .callLocal(this, DataRow.of(
                        "tb", tb.name()
                )).getHeadOutElseThrow().getBoolean("WorkFlowEnabled_");
        if (workFlowEnabled) {
            // 更新审批状态
            WorkflowConfig.updateFlowStatus(this, cdsTranH.getString("TBNo_"));
        }

        // 获取调入调出仓别信息
        Optional<StockCWListEntity> tarWHCode = EntityQuery.findOne(this, StockCWListEntity.class,
                cdsTranH.getString("TarWHCode_"));
        Optional<StockCWListEntity> srcWHCode = EntityQuery.findOne(this, StockCWListEntity.class,
                cdsTranH.getString("SrcWHCode_"));

        // 判断调出调入仓别是否为云仓，以便后续处理
        boolean srcIsCsm = srcWHCode.map(StockCWListEntity::getIsCsm_).orElse(false);
        // A warehouse code missing from StockCWListEntity counts as non-cloud on either side.
        boolean tarIsCsm = tarWHCode.map(StockCWListEntity::getIsCsm_).orElse(false);

        // 更新库存账
        UpdateManager um = new UpdateManager(this);
        // The book month comes from the document date, not from today, so the reversal lands in
        // the month of TBDate_.
        um.setBookMonth(cdsTranH.getDatetime("TBDate_").getYearMonth());

        // 添加库存汇总账
        um.addBook(new StockTotalBook());
        // 添加流水账表
        um.addBook(new StockDetailBook().setEnableCWAccessCheck(CorpConfig.enableWHAccess(this)));

        // 是否启用防伪码模块
        boolean isMenusSecurity = CusMenus.isOrderMenu(this, "FrmPartSecurity");
        // These queries exist only when the security-code module is ordered; the helper clears and
        // reuses them for each line.
        MysqlQuery ds1 = null, ds2 = null;
        if (isMenusSecurity) {
            ds1 = new MysqlQuery(this);
            ds2 = new MysqlQuery(this);
        }
        // 库存数量日志
        StockNumLogAppend stockLog1 = new StockNumLogAppend();
        StockNumLogAppend stockLog2 = new StockNumLogAppend();

        LotNo_AH bean = Application.getBean(this, LotNo_AH.class);
        // A set, so each lot-managed part is reset only once after the loop, however many lines it
        // appears on.
        Set<String> items = new HashSet<>();
        cdsTranB.first();
        while (cdsTranB.fetch()) {
            // Each line's Final_ goes back to false before its postings are queued.
            cdsTranB.edit();
            cdsTranB.setValue("Final_", false);
            cdsTranB.post();

            // 回退批号记录的状态
            if (bean.isUseLotNo(this, cdsTranB.getString("PartCode_"))) {
                // 云仓调出的不修改状态
                if (!srcIsCsm) {
                    // Per-line lot rollback with -1 happens only when the source is not a cloud
                    // warehouse and the line has no BoxGauge_. The part is still collected below
                    // for the per-part reset.
                    if (Utils.isEmpty(cdsTranB.getString("BoxGauge_")))
                        bean.updateNum_Status(tbNo, cdsTranB.getString("LotNo_"), cdsTranB.getString("PartCode_"), cdsTranB.getDouble("Num_"), -1);
                }
                // The part code is collected whenever the part is lot-managed, whatever the
                // warehouse kind.
                items.add(cdsTranB.getString("PartCode_"));
            }

            // 1.调出仓别
            var stockData1 = um.add(new StockData());
            // The source warehouse gets the quantity back: Num_ 5 is posted as +5 stock and +5
            // transfer quantity, the mirror of the -5 that confirmation posted. The log call
            // passes 0 where confirmation passes 1.
            stockData1.setDate(cdsTranH.getFastDate("TBDate_"));
            stockData1.setPartCode(cdsTranB.getString("PartCode_"));
            stockData1.setCwCode(cdsTranB.getString("SrcCWCode_"));
            stockData1.setStock(cdsTranB.getDouble("Num_"));
            stockData1.setAhNum(cdsTranB.getDouble("Num_")).setAhAmount(0.0);
            stockLog1.append(this, cdsTranH.getString("TBNo_"), cdsTranH.getFastDate("TBDate_"), cdsTranB.getString("PartCode_"), cdsTranB.getString("SrcCWCode_"), cdsTranB.getDouble("Num_"), 0);

            // 2.调入仓别
            var stockData2 = um.add(new StockData());
            // The target warehouse gives it up again: Num_ 5 becomes -5, mirroring the +5 from
            // confirmation. Amounts stay 0.0, so only quantities move.
            stockData2.setDate(cdsTranH.getFastDate("TBDate_"));
            stockData2.setPartCode(cdsTranB.getString("PartCode_"));
            stockData2.setCwCode(cdsTranB.getString("TarCWCode_")).setStock(cdsTranB.getDouble("Num_") * -1);
            stockData2.setAhNum(cdsTranB.getDouble("Num_") * -1).setAhAmount(0.0);
            stockLog2.append(this, cdsTranH.getString("TBNo_"), cdsTranH.getFastDate("TBDate_"), cdsTranB.getString("PartCode_"), cdsTranB.getString("TarCWCode_"), cdsTranB.getDouble("Num_") * -1, 0);

            // Security codes on this line lose their final flag and go back to the line's source
            // warehouse.
            if (isMenusSecurity) {
                // 将当前单身下的所有防伪码状态修改为 未审核状态
                isCwCodeAndAddStatus0(ds1, ds2, tbNo, cdsTranB.getString("It_"), cdsTranB.getString("SrcCWCode_"));
            }
        }

        // 回退各商品的批号状态
        for (String key : items) {
            // The per-part lot status is reset with -1 only after all lines have been processed.
            bean.updateNum_Status(tbNo, key, -1);
        }

        // 涉及云仓时发消息通知云仓撤销
        DataSet data = new DataSet();
        // The message carries only the header. A cloud target with a local source cancels on the
        // inbound queue, and a cloud source with a local target cancels on the outbound queue;
        // when both or neither side is cloud, nothing is sent.
        data.head().copyValues(cdsTranH.current());
        // 调入仓为云仓
        if (tarIsCsm && !srcIsCsm && !isAsync)
            sendQueue("TarWHCode_", data, RemoteSyncQueueData.ConsumerType.Cancel);
        // 调出仓为云仓
        if (srcIsCsm && !tarIsCsm && !isAsync)
            sendQueue("SrcWHCode_", data, RemoteSyncQueueData.ConsumerType.Cancel);

        // um.execute applies every queued StockData to the total and detail books in one pass,
        // after all line checks and state changes. A throw here keeps update_status from
        // committing.
        um.execute();

        // Status_ 0 and Final_ false mark the header as a draft again. SyncStatus_ is reset to 0,
        // as UpdateStatus1 and UpdateStatus3 also do.
        cdsTranH.edit();
        cdsTranH.setValue("Status_", 0);
        cdsTranH.setValue("Final_", false);
        cdsTranH.setValue("SyncStatus_", 0);
        cdsTranH.setValue("UpdateUser_", this.getUserCode());
        cdsTranH.setValue("UpdateDate_", new Datetime());
        cdsTranH.post();

        // 推送信息到ERP
        SyncERP sync = new SyncERP(this);
        // The ERP upload sends the current header and all body lines under the name TranAH,
        // together with the request input.
        DataSet dsErp = new DataSet();
        dsErp.head().copyValues(cdsTranH.current());
        dsErp.appendDataSet(cdsTranB);
        // The upload runs after the header post, so it sees Status_ 0.
        sync.upload(dataIn(), "TranAH", dsErp);

        // 跨月时触发库存回算
        if (cdsTranH.getFastDate("TBDate_").subtract(Datetime.DateType.Month, new FastDate()) < 0) {
            // Reached when the month difference between TBDate_ and today is below zero. A stock
            // recalculation task for this number is then started through a MessageGroup.
            MessageGroup group = new MessageGroup(this, Lang.as("调拨单跨月撤销库存回算") + tbNo);
            QueueAutoTBCalStock queue = SpringBean.get(QueueAutoTBCalStock.class);
            group.addItem(queue.getToLocal(this,
                    DataRow.of("TBNo_", tbNo)));
            group.start();
        }

        // 写入历史通知
        String tempStr = String.format(Lang.as("%s 撤消了已生效的调拨单据 %s"), this.getSession().getUserName(), tbNo);
        // The history entry is kept at the HistoryLevel.Year1 level.
        HistoryLevel.Year1.append(this, tempStr);

        // ValidityDate runs only when the corporation's validity-date option is on, using the
        // document date.
        if (CorpConfig.validityDate(this)) {
            TbUtils.ValidityDate(this, cdsTranH.getFastDate("TBDate_"), true);
        }

        // AO
        List<Plugin_TAppTranAH_updateStatus0> pluginList = PluginFactory.getPlugins(this,
                Plugin_TAppTranAH_updateStatus0.class);
        // Every registered Plugin_TAppTranAH_updateStatus0 gets cancelAO with the number inside
        // the same transaction, so a plugin exception stops the commit.
        for (Plugin_TAppTranAH_updateStatus0 plugin : pluginList) {
            plugin.cancelAO(this,tbNo);
        }

        return true;
    }

    // 撤回审批
    public boolean updateFlowH_B() throws TBNoNotFindException, WorkingException, DataValidateException {
        // Withdraws a document from approval: the workflow record is updated first, then the
        // header goes back to Status_ 0 unless it is already confirmed.
        DataRow headIn = this.dataIn().head();
        String tbNo = headIn.getString("TBNo_");
        if (Utils.isEmpty(tbNo)) {
            throw new DataValidateException(Lang.as("单号不允许为空"));
        }
        // The workflow withdrawal runs before the header is read, so it also runs for a number
        // whose header then turns out to be missing or confirmed and an exception follows.
        WorkflowConfig.updateFlowH_B(this, tbNo);
        MysqlQuery dsH = new MysqlQuery(this);
        dsH.add("select * from %s", "TranB3H");
        dsH.add("where CorpNo_='%s' and TBNo_='%s'", this.getCorpNo(), escapeSql(tbNo));
        dsH.open();
        if (dsH.eof()) {
            throw new TBNoNotFindException(tbNo);
        }
        // Only Status_ 1 blocks the withdrawal; every other state is set to 0.
        if (dsH.getInt("Status_") == 1) {
            throw new DataValidateException(String.format(Lang.as("单据 %s 已生效，不允许撤销，请重新进入此页面！"), tbNo));
        }

        dsH.edit();
        dsH.setValue("Status_", 0);
        dsH.setValue("UpdateUser_", this.getUserCode());
        dsH.setValue("UpdateDate_", new Datetime());
        dsH.post();
        return true;
    }

    // 生效
    private boolean UpdateStatus1(MysqlQuery cdsTranH, MysqlQuery cdsTranB, String tbNo) throws DataException {
        // Confirms a transfer. If workflow is on and its check fails, the document only moves to
        // Status_ 2 and WorkFlow_ is set in the output head. Otherwise it validates warehouses,
        // permission, period, security codes, lots and cloud stock, and posts source -Num_ and
        // target +Num_ to the stock books. It also records lot movements, moves security codes,
        // notifies cloud warehouses, and marks the header and lines final.
        OpenTranDetail(cdsTranH, cdsTranB, tbNo);

        var tb = TBType.ofElseThrow(cdsTranH.getString("TB_"));
        boolean workFlowEnabled = AdminServices.TAppTBOptions.workflowEnabled
                .callLocal(this, DataRow.of(
                        "tb", tb.name()
                )).getHeadOutElseThrow().getBoolean("WorkFlowEnabled_");
        // The flow class is looked up per document type and obtained as a bean; its check decides
        // whether confirmation goes ahead now.
        if (workFlowEnabled) {
            String flowClass = TbUtils.getFlowClass(this, tb);
            WorkflowImpl obj = Application.getBean(this, flowClass);
            // Returning true here lets update_status commit the Status_ 2 change, while WorkFlow_
            // true makes it skip the external sync and the cost queue.
            if (!obj.check(cdsTranH.current())) {
                cdsTranH.edit();
                cdsTranH.setValue("Status_", 2);
                cdsTranH.setValue("UpdateUser_", this.getUserCode());
                cdsTranH.setValue("UpdateDate_", new Datetime());
                cdsTranH.post();
                dataOut().head().setValue("WorkFlow_", true);
                return true;
            }
        }

        // Checked again at confirmation because documents built by lost, appendWHList and appendAH
        // never pass through Save.
        if (cdsTranH.getString("SrcWHCode_").equals(cdsTranH.getString("TarWHCode_"))) {
            throw new DataValidateException(Lang.as("源头存储仓别与目标存储仓别一致，无法执行调拨作业！"));
        }

        // isAsync is read from the current request's input, also when this method is called from
        // lost, appendWHList or appendAH.
        boolean isAsync = dataIn().head().getBoolean("isAsync");
        // 判断是否有调拨单生效权限
        PassportRecord ps = new PassportRecord(this, "stock.tran.ah");
        DataValidateException.stopRun(Lang.as("您没有调拨单生效权限，不允许生效！"), !ps.isFinish() && !isAsync);
        // toMonthBof compares month starts, so any date within the current month passes and any
        // date in a later month is refused, even the 1st of next month.
        if (cdsTranH.getDatetime("TBDate_").toMonthBof().after(new Datetime().toMonthBof()))
            throw new DataValidateException(String.format(Lang.as("单据日期 %s 大于当月，不允许生效"), cdsTranH.getFastDate("TBDate_")));

        // 是否启用防伪码模块
        boolean isMenusSecurity = CusMenus.isOrderMenu(this, "FrmPartSecurity");

        MysqlQuery ds1 = null, ds2 = null;
        // The scan check runs before the status checks, against the stored lines and their scan
        // rows.
        if (isMenusSecurity) {
            ds1 = new MysqlQuery(this);
            ds2 = new MysqlQuery(this);
            // 验证是否满足防伪码要求
            this.validatePartSecurity(tbNo);
        }

        // The prior status is captured before any edit; the cloud stock check and checkUpdateByCsm
        // use this value. Because && binds tighter than ||, the condition below reads as (status
        // not 1, 3 or 4) or isAsync: status 0 or 2 goes ahead, and status 3 is refused for a
        // manual call but accepted for an asynchronous one.
        int status = cdsTranH.getInt("Status_");
        TAppACLockedSet.checkBusinessColse(this, cdsTranH.getFastDate("TBDate_").format("yyyyMM"));

        // 状态为1、3、4的单据不允许重复确认，异步调用除外
        if (status != 1 && status != 3 && status != 4 || isAsync) {
            if (cdsTranH.getInt("Status_") == -1)
                throw new DataValidateException(Lang.as("不可以确认已作废单据！"));

            cdsTranH.edit();
            // 更新生效日期为当前日期
            if (UpdateTBDateToEffectiveDate.isOn(this)) {
                // When the option is on, the document date becomes today before anything else
                // reads TBDate_, so postings, lot records and the book month all use today.
                cdsTranH.setValue("TBDate_", new FastDate());
            }
            cdsTranH.post();

            // The empty-body check comes after the header post, and the exception keeps the
            // transaction from committing.
            if (cdsTranB.eof())
                throw new DataValidateException(Lang.as("单身记录为空，不允许确认单据！"));

            String tarCode = cdsTranH.getString("TarWHCode_");
            Optional<StockCWListEntity> tarWHCode = EntityQuery.findOne(this, StockCWListEntity.class,
                    cdsTranH.getString("TarWHCode_"));
            Optional<StockCWListEntity> endWHCode = EntityQuery.findOne(this, StockCWListEntity.class,
                    cdsTranH.getString("EndWHCode_"));

            // An in-transit target (在途仓) needs an end warehouse that is set and is not itself in
            // transit; warehouses missing from StockCWListEntity count as 标准仓. Such documents get
            // WayStatus_ 1, and searchArrival only lists documents whose WayStatus_ is not 0.
            if (tarWHCode.map(StockCWListEntity::getRepairedCW_).orElse(StockCWListEntity.RepairedCWEnum.标准仓) == StockCWListEntity.RepairedCWEnum.在途仓) {
                if (Utils.isEmpty(cdsTranH.getString("EndWHCode_"))) {
                    throw new DataValidateException(Lang.as("调入仓别的属性为在途仓，终点仓不允许为空！"));
                }
                if (endWHCode.map(StockCWListEntity::getRepairedCW_).orElse(StockCWListEntity.RepairedCWEnum.标准仓) == StockCWListEntity.RepairedCWEnum.在途仓) {
                    throw new DataValidateException(Lang.as("调入仓别的属性为在途仓，终点仓别的属性不允许为在途仓"));
                }
                cdsTranH.edit();
                cdsTranH.setValue("WayStatus_", 1);
                cdsTranH.post();
            }

            String srcCode = cdsTranH.getString("SrcWHCode_");
            Optional<StockCWListEntity> srcWHCode = EntityQuery.findOne(this, StockCWListEntity.class,
                    cdsTranH.getString("SrcWHCode_"));
            boolean srcIsCsm = srcWHCode.map(StockCWListEntity::getIsCsm_).orElse(false);
            boolean tarIsCsm = tarWHCode.map(StockCWListEntity::getIsCsm_).orElse(false);

            // 同一家云仓本地不允许调拨
            if (srcIsCsm && tarIsCsm && !isAsync) {
                // Two cloud warehouses of the same origin are refused for manual calls; the
                // message points to an entrusted transfer inside the cloud instead.
                if (CsmCommonTools.checkCWCodeOrigin(this, srcCode, tarCode))
                    throw new DataValidateException(Lang.as("调出调入仓别均为同一个云仓归属，请前往云仓进行委托调拨！"));
            }

            // 更新库存账
            var um = new UpdateManager(this);
            um.setBookMonth(cdsTranH.getDatetime("TBDate_").getYearMonth());
            // 添加库存汇总账
            um.addBook(new StockTotalBook());
            // 添加流水账表
            um.addBook(new StockDetailBook().setEnableCWAccessCheck(CorpConfig.enableWHAccess(this)));
            // 库存数量日志
            StockNumLogAppend stockLog1 = new StockNumLogAppend();
            StockNumLogAppend stockLog2 = new StockNumLogAppend();

            LotNo_AH bean = Application.getBean(this, LotNo_AH.class);
            // LinkedHashMap sums Num_ per lot-managed part across lines and keeps first-seen order
            // for the status update after the loop; for example, part A on lines of 3 and 4 gives
            // A=7.
            Map<String, Double> items = new LinkedHashMap<>();
            cdsTranB.first();
            while (cdsTranB.fetch()) {
                double num = cdsTranB.getDouble("Num_");
                String lotNo = cdsTranB.getString("LotNo_");
                String partCode = cdsTranB.getString("PartCode_");
                String srcCWCode = cdsTranB.getString("SrcCWCode_");

                /* 判断云仓库存是否不足 */
                if (srcIsCsm && status != 4 && !isAsync) {
                    // Remote cloud stock is checked per line rather than summed per part, and is
                    // skipped for prior status 4 and for async calls; for example, remote stock 5
                    // against Num_ 6 gives -1 and stops.
                    double srock = GetCsmStockDetail.getRemoteStockNum(this, partCode, srcCWCode);
                    DataValidateException.stopRun(String.format(Lang.as("商品【%s】在【%s】中库存不足！"), partCode, srcCWCode), srock - num < 0);
                }


                // Lot handling applies only to parts that LotNo_AH reports as lot-managed; a
                // missing lot is refused unless the source is cloud or the call is async.
                if (bean.isUseLotNo(this, partCode)) {
                    // 校验批号并登记批号出入记录
                    if (Utils.isEmpty(lotNo) && !srcIsCsm && !isAsync)
                        throw new DataValidateException(String.format(Lang.as("商品 %s,%s 已启用批号管理，批号不允许为空！"), cdsTranB.getString("Desc_"), cdsTranB.getString("Spec_")));

                    // Lines with BoxGauge_ set skip every lot record below but are still added to
                    // the per-part total.
                    if (Utils.isEmpty(cdsTranB.getString("BoxGauge_"))) {
                        // The source lot must hold at least Num_; for example, lot stock 8 with
                        // Num_ 10 throws, while Num_ 8 passes.
                        if (!srcIsCsm && !isAsync && (num > SvrLotNo.getLotNoStock(this, srcCWCode, partCode, lotNo)))
                            throw new DataValidateException(String.format(Lang.as("商品 %s 扣减批号数量 %s 后将变成负数！"), partCode, num));

                        // The inbound lot record goes to the target warehouse with a positive
                        // quantity and no source document; it is skipped when the target is a
                        // cloud warehouse.
                        if (!tarIsCsm && !isAsync)
                            bean.save(tbNo, cdsTranB.getString("LotNo_"), cdsTranH.getFastDate("TBDate_"), cdsTranB.getString("PartCode_"), cdsTranB.getDouble("Num_"), cdsTranB.getString("TarCWCode_"), "");

                        // The outbound quantity is spread over the source documents from
                        // searchSrcNo in the order returned, each recorded as a negative amount
                        // against that document. For example, Num_ 10 with sources of 4 and 8
                        // records -4 against the first, leaves 6, then records -6 against the
                        // second and stops.
                        if (!srcIsCsm && !isAsync) {
                            DataRow dataRow = new DataRow();
                            dataRow.copyValues(cdsTranB.current());
                            dataRow.setValue("CWCode_", cdsTranB.getString("SrcCWCode_"));
                            DataSet data = SvrLotNo.searchSrcNo(this, dataRow);
                            double total = cdsTranB.getDouble("Num_");
                            while (data.fetch()) {
                                if (data.getDouble("Num_") >= total) {
                                    bean.save(tbNo, lotNo, cdsTranH.getFastDate("TBDate_"), cdsTranB.getString("PartCode_"), total * -1, cdsTranB.getString("SrcCWCode_"), data.getString("TBNo_"));
                                    break;
                                } else {
                                    bean.save(tbNo, lotNo, cdsTranH.getFastDate("TBDate_"), cdsTranB.getString("PartCode_"), data.getDouble("Num_") * -1, cdsTranB.getString("SrcCWCode_"), data.getString("TBNo_"));
                                    // roundTo with -4 keeps four decimals, so repeated subtraction
                                    // does not leave tiny float remainders such as 5.99999999.
                                    total = Utils.roundTo(total - data.getDouble("Num_"), -4);
                                }
                            }
                        }
                    }
                    // 累计启用批号商品的调拨数量
                    if (items.containsKey(cdsTranB.getString("PartCode_"))) {
                        // The running total per part counts every lot-managed line, including
                        // lines with BoxGauge_ or a cloud source.
                        items.put(cdsTranB.getString("PartCode_"), items.get(cdsTranB.getString("PartCode_")) + cdsTranB.getDouble("Num_"));
                    } else {
                        items.put(cdsTranB.getString("PartCode_"), cdsTranB.getDouble("Num_"));
                    }
                }

                // 1.源头存储仓别扣账
                var stockData1 = um.add(new StockData());
                // Source posting: Num_ 5 becomes -5 stock and -5 transfer quantity with zero
                // amount, and the log gets flag 1.
                stockData1.setDate(cdsTranH.getFastDate("TBDate_"));
                stockData1.setPartCode(cdsTranB.getString("PartCode_"));
                stockData1.setCwCode(cdsTranB.getString("SrcCWCode_"));
                stockData1.setStock(cdsTranB.getDouble("Num_") * -1);
                stockData1.setAhNum(cdsTranB.getDouble("Num_") * -1).setAhAmount(0.0);
                stockLog1.append(this, cdsTranH.getString("TBNo_"), cdsTranH.getFastDate("TBDate_"), cdsTranB.getString("PartCode_"), cdsTranB.getString("SrcCWCode_"), cdsTranB.getDouble("Num_") * -1, 1);
                // 2. 目标仓别入账
                var stockData2 = um.add(new StockData());
                // The target posting mirrors it with +5, so the two warehouses' totals for the
                // part change by equal and opposite amounts.
                stockData2.setDate(cdsTranH.getFastDate("TBDate_"));
                stockData2.setPartCode(cdsTranB.getString("PartCode_"));
                stockData2.setCwCode(cdsTranB.getString("TarCWCode_"));
                stockData2.setStock(cdsTranB.getDouble("Num_"));
                stockData2.setAhNum(cdsTranB.getDouble("Num_")).setAhAmount(0.0);
                stockLog2.append(this, cdsTranH.getString("TBNo_"), cdsTranH.getFastDate("TBDate_"), cdsTranB.getString("PartCode_"), cdsTranB.getString("TarCWCode_"), cdsTranB.getDouble("Num_"), 1);

                // With the module on, every code linked to this line must sit in the source
                // warehouse; the codes then move to the target.
                if (isMenusSecurity) {
                    // 验证仓别及其余信息是否一致，若一致则修改防伪码的仓别
                    isCwCodeAndAddStatus1(ds1, ds2, cdsTranB.getString("SrcCWCode_"), cdsTranB.getString("TarCWCode_"), tbNo,
                            cdsTranB.getString("It_"), String.format("%s,%s", cdsTranB.getString("Desc_"), cdsTranB.getString("Spec_")),
                            cdsTranH.getString("TBDate_"), cdsTranB.getString("Remark_"));
                }

                // Lines are marked Final_ before um.execute runs; an exception later still leaves
                // the transaction uncommitted.
                cdsTranB.edit();
                cdsTranB.setValue("Final_", true);
                cdsTranB.post();
            }
            // After all lines, each part's summed quantity goes to checkLotNo, and only parts that
            // pass get lot status 1; cloud-source and async calls skip this.
            for (String partCode : items.keySet()) {
                // 批号数量满足时更新批号状态
                if (!srcIsCsm && !isAsync && bean.checkLotNo(this, tbNo, partCode, items.get(partCode).doubleValue())) {
                    // The lot status is set per part and document, not per line.
                    bean.updateNum_Status(tbNo, partCode, 1);
                }
            }
            // 调出或调入仓为云仓时通知云仓
            if (!isAsync)
                checkUpdateByCsm(srcIsCsm, tarIsCsm, cdsTranH, cdsTranB, status);

            // The cloud message has already been queued by this point, based on the prior status;
            // the books are posted now, and only afterwards does the header become Status_ 1 and
            // Final_ true.
            um.execute();

            cdsTranH.edit();
            cdsTranH.setValue("Status_", 1);
            cdsTranH.setValue("Final_", true);
            cdsTranH.setValue("SyncStatus_", 0);
            cdsTranH.setValue("UpdateUser_", this.getUserCode());
            cdsTranH.setValue("UpdateDate_", new Datetime());
            cdsTranH.post();

            // 推送信息到ERP
            SyncERP sync = new SyncERP(this);
            DataSet dsErp = new DataSet();
            dsErp.head().copyValues(cdsTranH.current());
            dsErp.appendDataSet(cdsTranB);
            sync.upload(dataIn(), "TranAH", dsErp);

            // 跨月时触发库存回算
            if (cdsTranH.getFastDate("TBDate_").subtract(Datetime.DateType.Month, new FastDate()) < 0) {
                MessageGroup group = new MessageGroup(this, Lang.as("调拨单跨月生效库存回算") + tbNo);
                QueueAutoTBCalStock queue = SpringBean.get(QueueAutoTBCalStock.class);
                group.addItem(queue.getToLocal(this,
                        DataRow.of("TBNo_", tbNo)));
                group.start();
            }

            // 写入历史通知
            String tempStr = String.format(Lang.as("%s 确认了草稿状态的调拨单据 %s"), this.getSession().getUserName(), tbNo);
            HistoryLevel.Year1.append(this, tempStr);

            if (CorpConfig.validityDate(this)) {
                TbUtils.ValidityDate(this, cdsTranH.getFastDate("TBDate_"), true);
            }

            //AO
            List<Plugin_TAppTranAH_updateStatus1> pluginList = PluginFactory.getPlugins(this,
                    Plugin_TAppTranAH_updateStatus1.class);
            // Every registered Plugin_TAppTranAH_updateStatus1 gets the confirmed header row and
            // the full body inside the same transaction, so a plugin exception aborts the
            // confirmation.
            for (Plugin_TAppTranAH_updateStatus1 plugin : pluginList) {
                plugin.createAO(this, cdsTranH.current(), cdsTranB);
            }


            return true;
        } else
            throw new DataValidateException(Lang.as("不可以重复确认单据！"));
    }

    /**
     * 调出或调入仓为云仓且单据原为草稿时，将单据推送至云仓
     */
    private void checkUpdateByCsm(boolean srcIsCsm, boolean tarIsCsm, MysqlQuery cdsTranH, MysqlQuery cdsTranB, int status) throws DataException {
        // Only a prior status of 0 leads to a push, so a document confirmed from approval state 2
        // sends nothing; nothing is sent either when both sides are cloud. The header is copied
        // into cdsTranB's head so the message carries the header and all lines together.
        if (srcIsCsm) {
            if (!tarIsCsm && status == 0) {
                cdsTranB.head().copyValues(cdsTranH.current());
                // 调出仓别的消息放入队列
                sendQueue("SrcWHCode_", cdsTranB, RemoteSyncQueueData.ConsumerType.Finish);
            }
        } else if (tarIsCsm && status == 0) {
            cdsTranB.head().copyValues(cdsTranH.current());
            // 调入仓别的消息放入队列
            sendQueue("TarWHCode_", cdsTranB, RemoteSyncQueueData.ConsumerType.Finish);
        }
    }

    /**
     * @param field    调拨方向
     * @param data     单據信息
     * @param operator 操作對象
     */
    private void sendQueue(String field, DataSet data, RemoteSyncQueueData.ConsumerType operator) throws DataQueryException {
        // Finds the cloud mapping for the warehouse in the named head field and throws
        // DataQueryException when this account has none. That head field is then overwritten in
        // place with the cloud's own warehouse code.
        ContrastStockcwEntity contrast = CsmCommonTools.getContrastCW(this, data.head().getString(field))
                .orElseThrow(() -> new DataQueryException(Lang.as("当前帐套未申请接入云仓，请检查数据！")));
        // 替换为云仓对应的库别
        data.head().setValue(field, contrast.getNet_cw_code_());
        AbstractObjectSyncQueue<RemoteSyncQueueData> queue = null;
        // SrcWHCode_ goes to the outbound transfer queue; any other field, in practice TarWHCode_,
        // goes to the inbound queue.
        if ("SrcWHCode_".equals(field)) {
            queue = Application.getBean(QueueAsyncTranOW.class);
        } else {
            queue = Application.getBean(QueueAsyncTranIW.class);
        }
        // The message is addressed to the cloud's corp number; the callback sets the action
        // (Finish or Cancel) and tags the source document type as AH.
        queue.pushByCumsumer(this, contrast.getNet_corp_no_(), item -> {
            item.setConsumerType(operator);
            item.setData(data).setSrcTB(TBType.AH);
        });
    }

    /**
     * 获取单据默认部门
     */
    private String getTBDeptCode(String tb) {
        // Returns DeptCode_ from TBOptions for this corporation and document type, or an empty
        // string when there is no row; appendBR treats an empty result as not set.
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select DeptCode_ from %s", "TBOptions");
        ds.add("where CorpNo_='%s' and TB_='%s'", this.getCorpNo(), tb);
        ds.openReadonly();
        return ds.eof() ? "" : ds.getString("DeptCode_");
    }

    /**
     * Before confirmation, the scans on each body line must match its quantity; parts that have no
     * codes registered in partsecurity need no scan at all.
     */
    private void validatePartSecurity(String tbNo) throws DataException {
        MysqlQuery dsB = new MysqlQuery(this);
        dsB.add("select TBNo_,It_,PartCode_,Num_,Desc_,Spec_ from %s", "TranB3B");
        dsB.add("where CorpNo_='%s' and TBNo_='%s'", this.getCorpNo(), escapeSql(tbNo));
        dsB.open();

        // 获取防伪码的信息
        MysqlQuery dsPart = new MysqlQuery(this);
        // Scans are counted per TBNo_ and It_, so each line is compared with its own scan rows
        // only.
        dsPart.add("select TBNo_,It_,PartCode_,count(*) as ScanNum from %s", "transecurity");
        dsPart.add("where CorpNo_='%s' and TBNo_='%s'", this.getCorpNo(), escapeSql(tbNo));
        dsPart.add("group by TBNo_,It_");
        dsPart.open();

        MysqlQuery ds = new MysqlQuery(this);
        while (dsB.fetch()) {
            String partCode = dsB.getString("PartCode_");
            // A line with scans needs a count equal to Num_; for example, Num_ 10 with 9 scans
            // throws.
            if (dsPart.locate("TBNo_;It_", dsB.getString("TBNo_"), dsB.getString("It_"))) {
                int num = dsB.getInt("Num_");
                int scanNum = dsPart.getInt("ScanNum");
                if (num != scanNum) {
                    throw new DataValidateException(String.format(Lang.as("%s-%s 商品[%s,%s] 入库数量 %s 已扫描数量 %s，二者不一致，不允许生效！"),
                            tbNo, dsB.getString("It_"), dsB.getString("Desc_"), dsB.getString("Spec_"), num, scanNum));
                }
            } else {
                // A line without scans is refused only when its part has at least one security
                // code registered, so parts outside the module pass.
                if (existsScan(ds, partCode)) {
                    throw new DataValidateException(String.format(Lang.as("%s-%s 商品[%s,%s] 还未扫描，不允许生效！"),
                            tbNo, dsB.getString("It_"), dsB.getString("Desc_"), dsB.getString("Spec_")));
                }
            }
        }
    }

    /**
     * Reuses the given query: clear drops the previous SQL, and one row is enough to tell whether
     * any code exists for the part.
     */
    private boolean existsScan(MysqlQuery ds, String partCode) {
        ds.clear();
        ds.setMaximum(1);
        ds.add("select * from %s where CorpNo_='%s' and PartCode_='%s'", "partsecurity", this.getCorpNo(), partCode);
        ds.open();
        return !ds.eof();
    }

    /**
     * 判断防伪码仓别与调出仓别是否一致，一致则将防伪码改到调入仓别，并将防伪码流水账置为生效
     */
    private void isCwCodeAndAddStatus1(MysqlQuery ds, MysqlQuery ds2, String _cwCode, String tarCWCode, String ahNo, String ahIt, String descDesc, String tbDate, String remark) throws DataValidateException {
        // Reads the codes linked to this document line and refuses confirmation, naming descDesc,
        // when any of them sits outside the source warehouse. Matching codes move to the target
        // warehouse. The line's scan rows get the document date and target warehouse, the line
        // remark when it is not empty, and Final_ true.
        ds.clear();
        ds.add("select * from %s", "partsecurity");
        ds.add("where CorpNo_='%s' and AHNo_='%s' and AHIt_='%s'", this.getCorpNo(), escapeSql(ahNo), escapeSql(ahIt));
        ds.open();
        while (ds.fetch()) {
            // The check and the move happen in one pass, so codes handled before a mismatch are
            // already edited; the exception keeps the transaction from committing.
            if (!_cwCode.equals(ds.getString("CWCode_"))) {
                throw new DataValidateException(String.format(Lang.as("商品[%s]二者仓别不一致，不允许生效！"), descDesc));
            }
            ds.edit();
            ds.setValue("CWCode_", tarCWCode);
            ds.post();
        }

        ds2.clear();
        ds2.add("select * from %s", "transecurity");
        ds2.add("where CorpNo_='%s' and TBNo_='%s' and It_='%s'", this.getCorpNo(), escapeSql(ahNo), escapeSql(ahIt));
        ds2.open();
        while (ds2.fetch()) {
            ds2.edit();
            ds2.setValue("TBDate_", tbDate);
            ds2.setValue("CWCode_", tarCWCode);
            // An empty remark keeps whatever remark the scan row already has.
            if (!"".equals(remark)) {
                ds2.setValue("Remark_", remark);
            }
            ds2.setValue("Final_", true);
            ds2.post();
        }
    }

    /**
     * 将当前调拨单下的防伪码修改为未审核状态，并恢复防伪码的仓别
     */
    private void isCwCodeAndAddStatus0(MysqlQuery ds1, MysqlQuery ds2, String ahNo, String ahIt, String srcCWCode) {
        // Works in the same order as the revert: the line's scan rows lose Final_ first, then the
        // linked codes go back to srcCWCode. ds1 and ds2 must not be null, which UpdateStatus0
        // ensures by calling this only when the module is on.
        ds1.clear();
        ds1.add("select * from %s", "transecurity");
        ds1.add("where CorpNo_='%s' and TBNo_='%s' and It_='%s'", this.getCorpNo(), escapeSql(ahNo), escapeSql(ahIt));
        ds1.open();
        while (ds1.fetch()) {
            ds1.edit();
            ds1.setValue("Final_", false);
            ds1.post();
        }

        // 恢复防伪码的仓别
        ds2.clear();
        // Codes are found by their link to the document and line, not by their current warehouse.
        ds2.add("select * from %s", "partsecurity");
        ds2.add("where CorpNo_='%s' and AHNo_='%s' and AHIt_='%s'", this.getCorpNo(), escapeSql(ahNo), escapeSql(ahIt));
        ds2.open();
        while (ds2.fetch()) {
            ds2.edit();
            ds2.setValue("CWCode_", srcCWCode);
            ds2.post();
        }
    }

    // 调拨作废
    private boolean UpdateStatus3(MysqlQuery cdsTranH, MysqlQuery cdsTranB, String ATBNo)
            throws TBNoNotFindException, DataValidateException {
        // Voids a draft. It requires recycle permission and refuses an already voided or final
        // document. It then sets Status_ -1, detaches security codes and deletes scan rows when
        // the module is on, and deletes the document's lot records.
        OpenTranDetail(cdsTranH, cdsTranB, ATBNo);

        // 判断是否有作废单据权限
        PassportRecord ps = new PassportRecord(this, "stock.tran.ah");
        DataValidateException.stopRun(Lang.as("您没有调拨单作废权限，不允许作废！"), !ps.isRecycle());

        // Final_ decides below, not Status_, so a confirmed document has to go through
        // UpdateStatus0 first, which clears Final_ on header and lines.
        if (cdsTranH.getInt("Status_") == -1)
            throw new DataValidateException(Lang.as("不可以重复作废单据！"));

        // 已生效的单据不可以直接作废
        if (cdsTranH.getBoolean("Final_"))
            throw new DataValidateException(Lang.as("您不可以直接作废已生效的单据！"));

        cdsTranH.edit();
        cdsTranH.setValue("Status_", -1);
        cdsTranH.setValue("SyncStatus_", 0);
        cdsTranH.setValue("UpdateUser_", this.getUserCode());
        cdsTranH.setValue("UpdateDate_", new Datetime());
        cdsTranH.post();

        // All codes linked to the document are detached first, then each line's scan rows are
        // deleted; the empty code argument makes deleteTransecurity remove every scan on the line.
        if (CusMenus.isOrderMenu(this, "FrmPartSecurity")) {
            //清除防伪码索引表中对应的调拨单号
            changePartSecurity(ATBNo);

            MysqlQuery ds = new MysqlQuery(this);
            while (cdsTranB.fetch()) {
                //遍历单身中每一条数据，都删除防伪码流水账单身对应AHIt_的记录
                deleteTransecurity(ds, ATBNo, cdsTranB.getString("It_"), "");
            }
        }
        // 删除该单据的批号记录
        Application.getBean(this, LotNo_AH.class).delete(this, ATBNo);

        // 写入历史通知
        String tempStr = String.format(Lang.as("%s 作废了草稿状态的调拨单据 %s"), this.getSession().getUserName(), ATBNo);
        HistoryLevel.Year1.append(this, tempStr);

        return true;
    }

    // 修改防伪码索引表中的AHNo_和AHIt_
    private void changePartSecurity(String ahNo) {
        // Detaches every code linked to this document by setting AHNo_ to empty and AHIt_ to 0,
        // stamped with the current user and time.
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s", "partsecurity");
        ds.add("where CorpNo_='%s' and AHNo_='%s'", this.getCorpNo(), escapeSql(ahNo));
        ds.open();
        while (ds.fetch()) {
            ds.edit();
            ds.setValue("AHNo_", "");
            ds.setValue("AHIt_", 0);
            ds.setValue("UpdateUser_", this.getUserCode());
            ds.setValue("UpdateDate_", new Datetime());
            ds.post();
        }
    }

    // 删除防伪码流水账单身对应AHIt_的记录
    private void deleteTransecurity(MysqlQuery ds, String ahNo, String ahIt, String securityCode) {
        // Deletes the scan rows of one line: an empty securityCode removes all of them, a
        // non-empty one removes only that code's row.
        ds.clear();
        ds.add("select * from %s", "transecurity");
        ds.add("where CorpNo_='%s' and TBNo_='%s' and It_='%s'", this.getCorpNo(), escapeSql(ahNo), escapeSql(ahIt));
        if (!"".equals(securityCode)) {
            ds.add("and SecurityCode_='%s'", escapeSql(securityCode));
        }
        ds.open();
        while (ds.fetch()) {
            ds.delete();
        }
    }


    // 保存-追加
    public boolean append() throws TBNoNotFindException, DataException {
        // Both entry points run the same Save; whether it inserts or updates depends only on TBNo_
        // and whether that header exists.
        return this.Save();
    }

    // 保存-修改
    public boolean modify() throws TBNoNotFindException, DataException {
        return this.Save();
    }

    /**
     * Single entry point for status changes: -1 voids, 0 reverts, 1 confirms, and any other value
     * throws. The chosen step runs in one transaction that commits only on a true result.
     * Afterwards, unless the document went to approval or NotSendQueue_ is set, the registered
     * external plugin gets the new status; for 0 or 1 under moving weighted average costing, a
     * cost price task is also queued.
     */
    public boolean update_status() throws DataException {
        boolean result = false;
        int status = dataIn().head().getInt("Status_");
        String tbNo = dataIn().head().getString("TBNo_");

        // Both query objects are created here and filled by the chosen step through
        // OpenTranDetail.
        try (Transaction tx = new Transaction(this)) {
            MysqlQuery cdsTranH = new MysqlQuery(this);
            MysqlQuery cdsTranB = new MysqlQuery(this);
            switch (status) {
                case -1:
                    result = UpdateStatus3(cdsTranH, cdsTranB, tbNo);
                    break;
                case 0:
                    // mrNotFinishLock runs for revert and confirm but not for void, before the
                    // document is opened.
                    DitengCommon.mrNotFinishLock(this);
                    result = UpdateStatus0(cdsTranH, cdsTranB, tbNo);
                    break;
                case 1:
                    DitengCommon.mrNotFinishLock(this);
                    result = UpdateStatus1(cdsTranH, cdsTranB, tbNo);
                    break;
                default:
                    throw new DataValidateException(Lang.as("错误的调用方式，NewStatus = ") + Utils.intToStr(status));
            }
            // Each of the three steps either returns true or throws, so a thrown exception is what
            // keeps the transaction from committing.
            if (result)
                tx.commit();
        }

        // 同步更新U9信息
        if (result && !dataOut().head().getBoolean("WorkFlow_")
                && !dataIn().head().getBoolean("NotSendQueue_")) {
            // These steps run after the commit, so a failure in them no longer undoes the status
            // change; WorkFlow_ is set only by UpdateStatus1 when the document went to approval.
            var pluginsOne = PluginFactory.getPlugin(this, Plugin_SearchU9.class);
            if (pluginsOne.isPresent())
                pluginsOne.get().syncToU9(this, tbNo, status);

            // Voiding never queues a cost task; only revert and confirm change stock.
            if (status == 0 || status == 1) {
                // 加权成本计算方式'移动加权'
                var method = CostCalMethod.getMethod(this);
                // Cost recalculation is queued only under the moving weighted average method;
                // other methods get no task.
                if (method == CostCalMethod.CostCalMethodEnum.移动加权平均) {
                    // 生成异步任务计算成本单价
                    CostPriceData data = new CostPriceData(tbNo, status);
                    QueueCostPrice queue = SpringBean.get(QueueCostPrice.class);
                    queue.appendToLocal(this, data);
                }
            }
        }
        return result;
    }

    /**
     * Short form: a missing header throws TBNoNotFindException.
     */
    private void OpenTranDetail(MysqlQuery cdsTranH, MysqlQuery cdsTranB, String tbNo) throws TBNoNotFindException {
        OpenTranDetail(cdsTranH, cdsTranB, tbNo, false);
    }

    /**
     * Fills both given queries for one document. Only Save passes AllowEof true, to allow a new
     * number; the body query runs either way and may return no rows.
     */
    private void OpenTranDetail(MysqlQuery cdsTranH, MysqlQuery cdsTranB, String tbNo, boolean AllowEof)
            throws TBNoNotFindException {
        cdsTranH.add("select * from %s where CorpNo_=N'%s' and TBNo_='%s'", "TranB3H", getCorpNo(), escapeSql(tbNo));
        cdsTranH.open();
        // The throw comes before the body query, so cdsTranB stays unopened for a missing
        // document.
        if (!AllowEof && cdsTranH.eof()) {
            throw new TBNoNotFindException(tbNo);
        }
        cdsTranB.add("select * from %s where CorpNo_='%s' and TBNo_='%s'", "TranB3B", getCorpNo(), escapeSql(tbNo));
        cdsTranB.open();
    }

    /**
     * Doubles every backslash and single quote so the value stays inside a quoted SQL literal; for
     * example, A'B becomes A''B and one backslash becomes two. Null returns null, which
     * String.format then writes as the text null.
     */
    private static String escapeSql(String value) {
        if (value == null)
            return null;
        return value.replace("\\", "\\\\").replace("'", "''");
    }

    /**
     * Builds print data: header fields with corporation name, printing user and applicant name,
     * and body lines joined to PartInfo with a computed PackageNum. Lines can be reordered by
     * default warehouse.
     */
    public boolean GetReportData1() {
        ReportOptions app = new ReportOptions(this);
        DataRow cdsTranH = dataOut().head();
        DataSet cdsTranB = dataOut();

        MysqlQuery cdsTmp = new MysqlQuery(this);
        cdsTmp.add("select TBDate_,TBNo_,SrcWHCode_,TarWHCode_,ManageNo_,AppUser_,Remark_");
        cdsTmp.add("from %s", "TranB3H");
        cdsTmp.add("where CorpNo_=N'%s' and TBNo_=N'%s'", this.getCorpNo(), escapeSql(dataIn().head().getString("TBNo_")));
        cdsTmp.open();
        // When the header is missing, the head stays empty but the body query still runs.
        if (!cdsTmp.eof()) {
            cdsTranH.setValue("OurCorpName_", app.getCorpName());
            cdsTranH.setValue("TBDate_", cdsTmp.getFastDate("TBDate_"));
            cdsTranH.setValue("TBNo_", cdsTmp.getString("TBNo_"));
            cdsTranH.setValue("SrcWHCode_", cdsTmp.getString("SrcWHCode_"));
            cdsTranH.setValue("TarWHCode_", cdsTmp.getString("TarWHCode_"));
            cdsTranH.setValue("ManageNo_", cdsTmp.getString("ManageNo_"));
            cdsTranH.setValue("Remark_", cdsTmp.getString("Remark_"));
            cdsTranH.setValue("PrintUser_", userList.getName(this.getUserCode()));
            // 申请人名称
            var appUser = cdsTmp.getString("AppUser_");
            // AppUser_ in the output holds the applicant's name, not the code.
            cdsTranH.setValue("AppUser_", userList.getName(appUser));
            cdsTranH.setValue("CorpNo_", this.getCorpNo());
        }

        // clear lets the same query object be reused for the body SQL.
        cdsTmp.clear();
        cdsTmp.add(
                "select b.TBNo_,b.It_,b.PartCode_,b.Desc_,b.Spec_,b.Unit_,pi.DefaultCW_,pi.EnDesc_,pi.EnSpec_,");
        cdsTmp.add("pi.BoxNum_,pi.BoxUnit_,b.Num_,b.Remark_,b.Stock_,b.SrcCWCode_,b.TarCWCode_");
        cdsTmp.add("from %s b", "TranB3B");
        cdsTmp.add("inner join %s pi on pi.CorpNo_=b.CorpNo_ and pi.Code_=b.PartCode_",
                "PartInfo");
        cdsTmp.add("where b.CorpNo_=N'%s' and b.TBNo_=N'%s'", this.getCorpNo(),
                escapeSql(dataIn().head().getString("TBNo_")));
        cdsTmp.open();
        cdsTranB.appendDataSet(cdsTmp);
        cdsTranB.first();
        while (!cdsTranB.eof()) {
            // PackageNum is Num_ divided by the part's BoxNum_, rounded to three decimals; for
            // example, Num_ 25 and BoxNum_ 12 give 2.083. With BoxNum_ 0 there is no division and
            // Num_ itself is used.
            if (cdsTranB.getDouble("BoxNum_") != 0)
                cdsTranB.setValue("PackageNum",
                        Utils.roundTo(cdsTranB.getDouble("Num_") / cdsTranB.getDouble("BoxNum_"), -3));
            else
                cdsTranB.setValue("PackageNum", cdsTranB.getDouble("Num_"));
            cdsTranB.next();
        }
        cdsTranB.first();
        // With the default-warehouse option on, lines are sorted by DefaultCW_ and It_ is
        // renumbered 1 to n in the new order; only the output changes and nothing is written.
        if (CorpConfig.showPartDefaultCW(this)) {
            cdsTranB.setSort("DefaultCW_");
            while (cdsTranB.fetch())
                cdsTranB.setValue("It_", cdsTranB.recNo());
        }
        return true;
    }

    // 按料号或条码查询商品
    public boolean search_Import() throws DataValidateException {
        // Finds a part for import by Code_ when that key exists in the head, even if its value is
        // empty, and by Barcode_ otherwise. Exactly one match fills the output head with code,
        // description, spec and unit; no match or several matches throw.
        BuildQuery f = new BuildQuery(this);
        f.byField("CorpNo_", this.getCorpNo());

        String PartCode;
        if (dataIn().head().exists("Code_")) {
            f.byField("Code_", dataIn().head().getString("Code_"));
            PartCode = dataIn().head().getString("Code_");
        } else {
            f.byField("Barcode_", dataIn().head().getString("Barcode_"));
            PartCode = dataIn().head().getString("Barcode_");
        }
        f.add(String.format("select Code_ as PartCode_,Desc_,Spec_,Unit_ from %s", "PartInfo"));
        MysqlQuery cdsTmp = f.open();
        if (!cdsTmp.eof()) {
            // More than one row means the code or barcode is not unique, and the row is refused
            // rather than guessed.
            if (cdsTmp.size() == 1) {
                dataOut().head().copyValues(cdsTmp.current());
                return true;
            }
            else
                throw new DataValidateException(String.format(Lang.as("商品料号 %s 在系统中重复 ，此笔数据不予导入！"), PartCode));
        } else {
            throw new DataValidateException(String.format(Lang.as("没有找到商品料号 %s ，此笔数据无法导入！"), PartCode));
        }
    }

    // 更新单身库存
    public boolean updateAHBStock() throws DataValidateException {
        // Writes Stock_ into body lines of one document, one input row per part code; an empty
        // number or part code stops the call.
        DataSet dataIn = this.dataIn();
        String tbNo = dataIn().head().getString("TBNo_");
        DataValidateException.stopRun(Lang.as("单据编号不允许为空！"), tbNo, "");

        while (dataIn.fetch()) {
            String partCode = dataIn.getString("PartCode_");
            DataValidateException.stopRun(Lang.as("需更新库存的商品料号不允许为空！"), partCode, "");
            double stock = dataIn.getDouble("Stock_");
            // Rows before a failing one are already written; no transaction wraps this loop.
            this.updateStock(tbNo, partCode, stock);
        }
        return true;
    }

    // 从扫描页面进行调拨
    public boolean appendSecurityAH() throws DataException {
        // Links one scanned security code to a line of a transfer. The code must exist, have
        // Status_ 1 and not appear in any unfinished scan row, and its part must be on the
        // document. The line is chosen as described below; then partsecurity gets AHNo_ and AHIt_,
        // and a scan row is added to transecurity.
        DataRow headIn = this.dataIn().head();
        DataValidateException.stopRun(Lang.as("防伪码不允许为空！"), !headIn.hasValue("SecurityCode_"));
        DataValidateException.stopRun(Lang.as("调拨单号不允许为空！"), !headIn.hasValue("AHNo_"));

        String securityCode = headIn.getString("SecurityCode_");
        String ahNo = headIn.getString("AHNo_");
        // The AHIt_ given in the input is replaced by the line chosen below.
        String ahIt = headIn.getString("AHIt_");
        String corpNo = this.getCorpNo();

        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s", "partsecurity");
        ds.add("where CorpNo_='%s'", corpNo);
        ds.add("and SecurityCode_='%s'", escapeSql(securityCode));
        ds.open();
        // Status_ 1 on partsecurity is the only state accepted for scanning.
        DataValidateException.stopRun(Lang.as("此防伪码不存在，不允许扫描！"), ds.eof());

        // 判断防伪码是否已入库
        DataValidateException.stopRun(Lang.as("尚未入库，不允许扫描！"), ds.getInt("Status_") != 1);

        // 判断该条防伪码是否在草稿单据中
        MysqlQuery dsTran = new MysqlQuery(this);
        dsTran.add("select * from %s", "transecurity");
        // A code found in any unfinished scan row, on this document or another, is refused; one
        // row is enough to name that document in the message.
        dsTran.add("where CorpNo_='%s' and SecurityCode_='%s' and Final_=0", this.getCorpNo(), escapeSql(securityCode));
        dsTran.setMaximum(1);
        dsTran.open();
        if (!dsTran.eof()) {
            throw new DataQueryException(String.format(Lang.as("此防伪码 %s 已存在草稿单据%s，不允许重复扫描！"), securityCode, dsTran.getString("TBNo_")));
        }

        // 判断该调拨单中是否存在相同料号
        MysqlQuery dsBR = new MysqlQuery(this);
        dsBR.add("select * from %s", "TranB3B");
        dsBR.add("where CorpNo_='%s' and TBNo_='%s' and PartCode_='%s'", this.getCorpNo(), escapeSql(ahNo), escapeSql(ds.getString("PartCode_")));
        dsBR.open();
        // The part must appear on at least one line of the document.
        DataValidateException.stopRun(String.format(Lang.as("该防伪码 %s 对应商品不在此调拨单中！"), securityCode), dsBR.eof());
        // 获取单身编号
        String it = dsBR.getString("It_");
        // With several lines of the same part, the code goes to the first line whose scan count is
        // below its Num_; for example, It_ 2 (Num_ 3, 3 scans) and It_ 5 (Num_ 4, 1 scan) give It_
        // 5. When every line is full, the last line visited is used.
        if (dsBR.size() > 1) {
            // 单身行数大于1，判断是否防伪码已全部扫描单身编号
            while (dsBR.fetch()) {
                it = dsBR.getString("It_");
                MysqlQuery dsPart = new MysqlQuery(this);
                dsPart.add("select count(*) as ScanNum from %s", "transecurity");
                dsPart.add("where CorpNo_='%s' and TBNo_='%s' and It_=%s", this.getCorpNo(), escapeSql(ahNo), it);
                dsPart.open();
                // 代表未扫描完,故放入单身编号
                if (dsPart.getDouble("ScanNum") < dsBR.getDouble("Num_"))
                    break;
            }
        }
        // A single matching line is used directly, without counting its scans.
        ahIt = it;

        // 修改防伪码索引表中的AHNo_和AHIt_
        ds.edit();
        ds.setValue("AHNo_", ahNo);
        ds.setValue("AHIt_", ahIt);
        ds.setValue("UpdateUser_", this.getUserCode());
        ds.setValue("UpdateDate_", new Datetime());
        ds.post();

        // 向防伪码流水账添加一条出仓记录
        addTransecurity(ahNo, ahIt, securityCode, ds.getString("PartCode_"));

        // The chosen line number is returned in the output head.
        this.dataOut().head().setValue("AHIt_", ahIt);

        return true;
    }

    /**
     * Registers every code of one outer box on a transfer in a single transaction, with the same
     * checks and line choice as appendSecurityAH for each code, so one failing code leaves none
     * registered. The chosen line of the last code ends up in this service's dataOut head, and the
     * returned DataSet only carries state 1.
     */
    public DataSet appendSecurityAHAll(IHandle handle, DataRow headIn) throws DataException {
        // 按外箱箱码将整箱防伪码登记到调拨单
        try (Transaction tx = new Transaction(this)) {
            String outBoxCode = headIn.getString("OutBoxCode_");
            String ahNo = headIn.getString("AHNo_");
            String ahIt = headIn.getString("AHIt_");

            DataValidateException.stopRun(Lang.as("外箱箱码不允许为空！"), Utils.isEmpty(outBoxCode));
            DataValidateException.stopRun(Lang.as("调拨单号不允许为空！"), Utils.isEmpty(ahIt));

            MysqlQuery ds = new MysqlQuery(this);
            ds.add("select * from %s", "partsecurity");
            ds.add("where CorpNo_='%s'", this.getCorpNo());
            ds.add("and OutBoxCode_='%s'", escapeSql(outBoxCode));
            ds.open();
            DataValidateException.stopRun(Lang.as("不存在此外箱箱码！"), ds.eof());

            // 遍历外箱箱码
            while (ds.fetch()) {
                // 判断防伪码是否已入库
                String securityCode = ds.getString("SecurityCode_");
                DataValidateException.stopRun(String.format(Lang.as("该外箱箱码存在防伪码 %s 还未入库，不允许进行调拨扫描！"), securityCode), ds.getInt("Status_") != 1);

                // 判断该条防伪码是否在草稿单据中
                MysqlQuery dsTran = new MysqlQuery(this);
                dsTran.add("select * from %s", "transecurity");
                dsTran.add("where CorpNo_='%s' and SecurityCode_='%s' and Final_=0", this.getCorpNo(), escapeSql(securityCode));
                dsTran.open();
                if (!dsTran.eof()) {
                    throw new DataQueryException(String.format(Lang.as("防伪码 %s 已存在草稿单据%s，不允许重复扫描！"), securityCode, dsTran.getString("TBNo_")));
                }
                // 判断该调拨单中是否存在相同料号
                MysqlQuery dsBR = new MysqlQuery(this);
                dsBR.add("select * from %s", "TranB3B");
                dsBR.add("where CorpNo_='%s' and TBNo_='%s' and PartCode_='%s'", this.getCorpNo(), escapeSql(ahNo), escapeSql(ds.getString("PartCode_")));
                dsBR.open();
                DataValidateException.stopRun(String.format(Lang.as("该防伪码 %s 对应商品不在此调拨单中！"), securityCode), dsBR.eof());
                // 获取单身编号
                String it = dsBR.getString("It_");
                // Each registered code adds a scan row inside the same transaction, so later codes
                // of the box see higher counts and move on to the next line that is not yet full.
                if (dsBR.size() > 1) {
                    // 单身行数大于1，判断是否防伪码已全部扫描单身编号
                    while (dsBR.fetch()) {
                        it = dsBR.getString("It_");
                        MysqlQuery dsPart = new MysqlQuery(this);
                        dsPart.add("select count(*) as ScanNum from %s", "transecurity");
                        dsPart.add("where CorpNo_='%s' and TBNo_='%s' and It_=%s", this.getCorpNo(), escapeSql(ahNo), it);
                        dsPart.open();
                        // 代表未扫描完,故放入单身编号
                        if (dsPart.getDouble("ScanNum") < dsBR.getDouble("Num_"))
                            break;
                    }
                }
                ahIt = it;

                // 修改防伪码索引表中的AHNo_和AHIt_
                ds.edit();
                ds.setValue("AHNo_", ahNo);
                ds.setValue("AHIt_", ahIt);
                ds.setValue("UpdateUser_", this.getUserCode());
                ds.setValue("UpdateDate_", new Datetime());
                ds.post();

                // 向防伪码流水账添加一条出仓记录
                addTransecurity(ahNo, ahIt, securityCode, ds.getString("PartCode_"));

                this.dataOut().head().setValue("AHIt_", ahIt);
            }
            // The commit comes only after every code of the box has passed.
            tx.commit();
            return new DataSet().setState(1);
        }
    }

    // 删除当前的防伪码和对应的防伪码流水账
    public boolean deleteSecurityAH() throws DataValidateException {
        // Undoes a scan. The code must exist and be linked to a document that exists and is not
        // confirmed; its scan row on that line is deleted and the link is cleared.
        DataRow headIn = this.dataIn().head();
        DataValidateException.stopRun(Lang.as("防伪码不允许为空！"), !headIn.hasValue("SecurityCode_"));

        String securityCode = headIn.getString("SecurityCode_");

        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s", "partsecurity");
        ds.add("where CorpNo_='%s'", this.getCorpNo());
        ds.add("and SecurityCode_='%s'", escapeSql(securityCode));
        ds.open();
        DataValidateException.stopRun(Lang.as("退回失败，不存在此防伪码！"), ds.eof());

        String ahNo = ds.getString("AHNo_");
        // An empty AHNo_ means the code is linked to no transfer, so there is nothing to undo.
        DataValidateException.stopRun(Lang.as("退回失败，该防伪码未使用，请先入库再进行退回扫描！"), "".equals(ahNo));

        MysqlQuery dsAH = new MysqlQuery(this);
        dsAH.add("select Status_ from %s", "TranB3H");
        dsAH.add("where CorpNo_='%s' and TBNo_='%s'", this.getCorpNo(), escapeSql(ahNo));
        dsAH.open();
        DataValidateException.stopRun(String.format(Lang.as("调拨单 %s 不存在，无法删除防伪码！"), ahNo), dsAH.eof());
        // Only Status_ 1 blocks removal; drafts and every other state allow it.
        DataValidateException.stopRun(String.format(Lang.as("调拨单 %s 已生效，不允许删除防伪码！"), ahNo), dsAH.getInt("Status_") == 1);

        // The scan row is deleted with the code argument, so other scans on the same line remain.
        MysqlQuery ds2 = new MysqlQuery(this);

        // 删除当前的防伪码流水账
        deleteTransecurity(ds2, ahNo, ds.getString("AHIt_"), securityCode);

        // 清除防伪码索引表对应的AHNo_和AHIt_
        ds.edit();
        ds.setValue("AHNo_", "");
        ds.setValue("AHIt_", 0);
        ds.setValue("UpdateUser_", this.getUserCode());
        ds.setValue("UpdateDate_", new Datetime());
        ds.post();

        return true;
    }

    // 获取单据详情
    public boolean getDetailData() {
        // Reads a reduced set of header and body columns for one document; a missing header leaves
        // the head empty.
        DataRow headIn = dataIn().head();
        String tbNo = headIn.getString("TBNo_");
        DataRow cdsTranH = dataOut().head();
        DataSet cdsTranB = dataOut();

        MysqlQuery cdsTmp = new MysqlQuery(this);
        cdsTmp.add("select TBNo_,TBDate_,ManageNo_,SrcWHCode_,TarWHCode_,Status_,Remark_");
        cdsTmp.add("from %s", "TranB3H");
        cdsTmp.add("where CorpNo_='%s' and TBNo_='%s'", this.getCorpNo(), escapeSql(tbNo));
        cdsTmp.open();
        if (!cdsTmp.eof()) {
            cdsTranH.copyValues(cdsTmp.current());
        }

        cdsTmp.clear();
        cdsTmp.add("select TBNo_,It_,PartCode_,Desc_,Spec_,Unit_,SrcCWCode_,TarCWCode_,Num_,Remark_,Stock_,Num1_");
        cdsTmp.add("from %s", "TranB3B");
        cdsTmp.add("where CorpNo_='%s' and TBNo_='%s'", this.getCorpNo(), escapeSql(tbNo));
        cdsTmp.open();
        cdsTranB.appendDataSet(cdsTmp);

        return true;
    }

    // 向防伪码流水账添加一条出仓记录
    private void addTransecurity(String ahNo, String ahIt, String securityCode, String partCode) {
        // Adds a scan row for a code on a document line unless one already exists, so repeated
        // calls insert at most one row per document, line and code. Date and type come from the
        // stored header.
        String corpNo = this.getCorpNo();
        MysqlQuery dsH = new MysqlQuery(this);
        dsH.add("select * from %s where CorpNo_='%s' and TBNo_='%s'", "TranB3H", corpNo, escapeSql(ahNo));
        dsH.open();

        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s where CorpNo_='%s' and TBNo_='%s'", "transecurity", corpNo, escapeSql(ahNo));
        ds.add("and It_='%s' and SecurityCode_='%s'", escapeSql(ahIt), escapeSql(securityCode));
        ds.setMaximum(1);
        ds.open();
        // An existing row is left untouched, so rescanning never changes its date or final flag.
        if (ds.eof()) {
            ds.append();
            ds.setValue("CorpNo_", corpNo);
            ds.setValue("TBDate_", dsH.getString("TBDate_"));
            ds.setValue("TB_", dsH.getString("TB_"));
            ds.setValue("TBNo_", ahNo);
            ds.setValue("It_", ahIt);
            ds.setValue("PartCode_", partCode);
            ds.setValue("SecurityCode_", securityCode);
            ds.post();
        }
    }

    // 根据料号更新库存
    private void updateStock(String tbNo, String partCode, double stock) {
        // Updates Stock_ on the first body line of the document that matches the part; other lines
        // with the same part keep their value, and no match writes nothing.
        BuildQuery f = new BuildQuery(this);
        f.byField("CorpNo_", this.getCorpNo());
        f.byField("TBNo_", tbNo);
        f.byField("PartCode_", partCode);
        f.add("select * from %s ", "TranB3B");
        MysqlQuery ds = f.open();
        if (!ds.eof()) {
            ds.edit();
            ds.setValue("Stock_", stock);
            ds.post();
        }
    }

    /**
     * Lists confirmed lines (b.Final_ 1) of in-transit documents (WayStatus_ not 0) for arrival
     * tracking, with filters from the input head and a computed ArrivalDate.
     */
    public boolean searchArrival() {
        DataRow headIn = this.dataIn().head();

        BuildQuery f = new BuildQuery(this);
        f.byField("h.CorpNo_", this.getCorpNo());

        if (headIn.hasValue("TBDate_From"))
            f.byBetween("h.TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        if (headIn.hasValue("TarCWCode_"))
            f.byField("b.TarCWCode_", headIn.getString("TarCWCode_"));
        if (headIn.hasValue("EndWHCode_"))
            f.byField("h.EndWHCode_", headIn.getString("EndWHCode_"));
        if (headIn.hasValue("SearchPart_"))
            f.byLink(new String[]{"b.PartCode_", "b.Desc_", "b.Spec_", "b.Remark_"}, headIn.getString("SearchPart_"));
        if (headIn.hasValue("SearchText_"))
            f.byLink(new String[]{"h.Logistics_", "h.TrackNo_", "h.DestinationCWCode_"}, headIn.getString("SearchText_"));
        if (headIn.hasValue("CusCode_"))
            f.byField("h.CusCode_", headIn.getString("CusCode_"));
        //管理编号模糊查询
        if (headIn.hasValue("SearchManage_"))
            f.byLink(new String[]{"b.ManageNo_"}, headIn.getString("SearchManage_"));
        //查询商品分类
        if (headIn.hasValue("PartType_"))
            f.byLink(new String[]{"pi.PartType_"}, headIn.getString("PartType_"));
        // 0-全部、1-未完成、2-已完成、3-已结案
        if (headIn.getInt("arrivalStatus") != 0) {
            // Input filter codes differ from the output column: 1 selects open lines on documents
            // still in transit, 2 selects fully arrived lines not yet closed, and any other
            // non-zero value selects closed lines.
            if (headIn.getInt("arrivalStatus") == 1) {
                //未到货的记录
                f.byParam("b.ArrivalNum_<b.Num_ and b.IsFinish_=0 and h.WayStatus_=1");
            } else if (headIn.getInt("arrivalStatus") == 2) {
                //已完成（到货数量已经足够）的记录
                f.byParam("b.ArrivalNum_>=b.Num_ and b.IsFinish_=0");
            } else {
                //已结案的记录
                f.byField("b.IsFinish_", true);
            }
        }
        // These two conditions apply whatever filter is chosen.
        f.byParam("h.WayStatus_<>0");
        f.byField("b.Final_", 1);
        if (headIn.hasValue("MaxRecord_"))
            f.setMaximum(headIn.getInt("MaxRecord_"));

        f.add("select h.TBDate_,b.TBNo_,b.It_,b.PartCode_,b.Desc_,b.Spec_,b.Unit_,b.ManageNo_,b.Num_,b.ArrivalNum_,b.WayDays_,");
        // Output arrivalStatus is 2 when closed, otherwise 1 when the arrived quantity reaches
        // Num_, otherwise 0.
        f.add("(case when b.IsFinish_ then 2 when b.ArrivalNum_>=b.Num_ then 1 else 0 end) as arrivalStatus,h.EndWHCode_,");
        f.add("h.Logistics_,h.TrackNo_,h.DestinationCWCode_,h.CusCode_,b.IsFinish_,b.SrcCWCode_,b.TarCWCode_,b.Remark_");
        f.add("from %s h", "TranB3H");
        f.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "TranB3B");
        f.add("inner join %s pi on b.corpNo_=pi.CorpNo_ and b.PartCode_=pi.Code_",
                "PartInfo");
        f.setOrderText("order by h.TBDate_ desc,b.TBNo_,b.It_");
        f.openReadonly();
        dataOut().appendDataSet(f.dataSet());
        BatchCache<CusInfoEntity> cl = EntityQuery.findBatch(this, CusInfoEntity.class);
        while (dataOut().fetch()) {
            dataOut().setValue("CusName_",
                    cl.getOrDefault(CusInfoEntity::getShortName_, dataOut().getString("CusCode_")));
            // ArrivalDate is TBDate_ plus WayDays_ days; for example, a document dated the 1st
            // with WayDays_ 12 gives the 13th.
            dataOut().setValue("ArrivalDate",
                    dataOut().getFastDate("TBDate_").inc(Datetime.DateType.Day, dataOut().getInt("WayDays_")).getDate());
        }
        return true;
    }

    /**
     * Writes off the undelivered rest of in-transit lines. For each input TBNo_ and It_, a new
     * transfer moves Num_ minus ArrivalNum_ from the line's target warehouse to the lost warehouse
     * and is confirmed at once; the old line is then closed with a remark. The new numbers come
     * back comma-separated in TBNos, and everything runs in one transaction.
     */
    public boolean lost() throws DataException {
        try (Transaction tx = new Transaction(this)) {
            DataSet dataIn = this.dataIn();
            DataValidateException.stopRun(Lang.as("传入数据为空，无法执行！"), dataIn.eof());

            StringBuilder str = new StringBuilder();
            while (dataIn.fetch()) {
                String tbNo = dataIn.getString("TBNo_");
                int it = dataIn.getInt("It_");
                MysqlQuery ds = new MysqlQuery(this);
                ds.add("select * from %s", "TranB3B");
                ds.add("where CorpNo_='%s' and TBNo_='%s' and It_=%s", this.getCorpNo(), escapeSql(tbNo), it);
                ds.open();
                DataValidateException.stopRun(String.format(Lang.as("调拨单%s-%s不存在！"), tbNo, it), ds.eof());

                // A fresh AH number is created for every input row.
                String newTBNo = BuildTBNo.CreateOfTB(this, TBType.AH);
                MysqlQuery dsNewH = new MysqlQuery(this);
                dsNewH.add("select * from %s", "TranB3H");
                dsNewH.add("where CorpNo_='%s' and TBNo_='%s'", this.getCorpNo(), newTBNo);
                dsNewH.open();
                // A clash with an existing header throws instead of overwriting it.
                if (!dsNewH.eof())
                    throw new DataQueryException(String.format(Lang.as("此单号%s 已存在，请重新尝试！"), newTBNo));
                dsNewH.append();
                dsNewH.setValue("ID_", Utils.newGuid());
                dsNewH.setValue("CorpNo_", this.getCorpNo());
                dsNewH.setValue("TB_", TBType.AH.name());
                dsNewH.setValue("TBNo_", newTBNo);
                dsNewH.setValue("TBDate_", new FastDate());
                dsNewH.setValue("Status_", 0);
                // ManageNo_ holds the old document's number, so the new document can be traced
                // back to it.
                dsNewH.setValue("ManageNo_", tbNo);
                dsNewH.setValue("Final_", false);
                dsNewH.setValue("UpdateUser_", this.getUserCode());
                dsNewH.setValue("UpdateDate_", new Datetime());
                dsNewH.setValue("AppUser_", this.getUserCode());
                dsNewH.setValue("AppDate_", new Datetime());
                dsNewH.setValue("UpdateKey_", Utils.newGuid());
                dsNewH.setValue("SrcWHCode_", ds.getString("TarCWCode_"));
                // The target warehouse code is the localized name of the lost warehouse.
                dsNewH.setValue("TarWHCode_", Lang.as("遗失仓"));
                dsNewH.post();

                MysqlQuery dsNewB = new MysqlQuery(this);
                dsNewB.setMaximum(0);
                dsNewB.add("select * from %s", "TranB3B");
                dsNewB.add("where CorpNo_='%s' and TBNo_='%s'", this.getCorpNo(), newTBNo);
                dsNewB.open();

                // For example, Num_ 100 with ArrivalNum_ 92 writes off 8.
                double num = ds.getDouble("Num_") - ds.getDouble("ArrivalNum_");
                dsNewB.append();
                dsNewB.setValue("CorpNo_", this.getCorpNo());
                dsNewB.setValue("TBNo_", newTBNo);
                dsNewB.setValue("It_", dsNewB.recNo());
                dsNewB.setValue("PartCode_", ds.getString("PartCode_"));
                dsNewB.setValue("Desc_", ds.getString("Desc_"));
                dsNewB.setValue("Spec_", ds.getString("Spec_"));
                dsNewB.setValue("Unit_", ds.getString("Unit_"));
                dsNewB.setValue("Num_", num);
                dsNewB.setValue("Remark_", ds.getString("Remark_"));
                dsNewB.setValue("Final_", false);
                dsNewB.setValue("UpdateKey_", Utils.newGuid());
                dsNewB.setValue("Stock_", ds.getDouble("Stock_"));
                dsNewB.setValue("Unit1_", ds.getString("Unit1_"));
                dsNewB.setValue("Rate1_", ds.getDouble("Rate1_"));
                if (dsNewB.getDouble("Rate1_") == 0) // no box quantity: one a box, as appendBody takes it
                    dsNewB.setValue("Rate1_", 1);
                // Num1_ is the box count: 8 units at Rate1_ 12 give about 0.667, and at Rate1_ 1
                // they give 8.
                dsNewB.setValue("Num1_", dsNewB.getDouble("Num_") / dsNewB.getDouble("Rate1_"));
                dsNewB.setValue("SrcCWCode_", dsNewH.getString("SrcWHCode_"));
                dsNewB.setValue("TarCWCode_", dsNewH.getString("TarWHCode_"));
                dsNewB.post();

                MysqlQuery dsH = new MysqlQuery(this);
                MysqlQuery dsB = new MysqlQuery(this);
                // Confirmation calls UpdateStatus1 directly inside this transaction, so
                // mrNotFinishLock, the external plugin sync and the cost price queue of
                // update_status do not run. With workflow on and its check unmet, the new document
                // stays at Status_ 2.
                UpdateStatus1(dsH, dsB, newTBNo);
                str.append(newTBNo).append(",");

                // The old line is closed through IsFinish_, and its remark gets the lost quantity
                // with up to four decimals.
                ds.edit();
                ds.setValue("IsFinish_", true);
                ds.setValue("Remark_", ds.getString("Remark_") +
                        String.format(Lang.as("，遗失数量%s个")
                                , Utils.formatFloat("#.####", num)));
                ds.post();
            }
            if (!Utils.isEmpty(str.toString())) {
                // The trailing comma is cut off; for example, A,B, becomes A,B.
                dataOut().head().setValue("TBNos", str.toString().substring(0, str.toString().length() - 1));
            }
            tx.commit();
        }
        return true;
    }

    /**
     * Closes (IsFinish_ true in the head) or reopens (false) the listed lines, and writes each
     * change to history.
     */
    public boolean finishArrival() throws DataValidateException {
        DataRow headIn = this.dataIn().head();
        DataSet dataIn = this.dataIn();

        DataValidateException.stopRun(Lang.as("传入数据为空，无法执行！"), dataIn.eof());

        // One flag in the head applies to every input row.
        boolean isFinish = headIn.getBoolean("IsFinish_");
        MysqlQuery ds = new MysqlQuery(this);
        while (dataIn.fetch()) {
            String tbNo = dataIn.getString("TBNo_");
            int it = dataIn.getInt("It_");

            ds.clear();
            ds.add("select * from %s", "TranB3B");
            ds.add("where CorpNo_='%s' and TBNo_='%s' and It_=%s", this.getCorpNo(), escapeSql(tbNo), it);
            ds.open();
            DataValidateException.stopRun(String.format(Lang.as("调拨单%s-%s不存在！"), tbNo, it), ds.eof());
            // Closing needs an open line whose arrivals are below Num_; reopening needs a closed
            // line. For example, Num_ 10 with ArrivalNum_ 10 cannot be closed because it is
            // already complete.
            DataValidateException.stopRun(String.format(Lang.as("调拨单%s-%s已结案，不允许重复结案！"), tbNo, it), isFinish && ds.getBoolean("IsFinish_"));
            DataValidateException.stopRun(String.format(Lang.as("调拨单%s-%s还未结案，不允许反结案！"), tbNo, it), !isFinish && !ds.getBoolean("IsFinish_"));
            DataValidateException.stopRun(String.format(Lang.as("调拨单%s-%s已完成，不需要结案！"), tbNo, it), isFinish && ds.getDouble("Num_") <= ds.getDouble("ArrivalNum_"));

            ds.edit();
            ds.setValue("IsFinish_", isFinish);
            ds.post();

            String tempStr = String.format(Lang.as("%s 在 %s %s了调拨单 %s-%d"),
                    this.getSession().getUserName(),
                    new Datetime(),
                    isFinish ? Lang.as("结案") : Lang.as("反结案"),
                    tbNo,
                    it);
            HistoryLevel.Year1.append(this, tempStr);
        }

        return true;
    }

    /**
     * Books arrivals. Each input row becomes a new confirmed transfer from SrcWHCode_ to
     * TarWHCode_ for Num_, copied from the matching old line (by TBNo_, ManageNo_ and PartCode_).
     * Num_ is added to that line's ArrivalNum_, and the old document's WayStatus_ is recomputed.
     * New numbers come back in TBNos, and one transaction covers all rows.
     */
    public boolean appendWHList() throws DataException {
        try (Transaction tx = new Transaction(this)) {
            DataSet dataIn = this.dataIn();
            StringBuilder str = new StringBuilder();
            while (dataIn.fetch()) {
                String tbNo = dataIn.getString("TBNo_");
                String manageNo = dataIn.getString("ManageNo_");
                String partCode = dataIn.getString("PartCode_");
                String srcCWCode = dataIn.getString("SrcWHCode_");
                // Both warehouse codes must be present before any document is created for the row.
                DataValidateException.stopRun(String.format(Lang.as("调拨单%s的目标库别没有设置"), tbNo), Utils.isEmpty(srcCWCode));
                String tarCWCode = dataIn.getString("TarWHCode_");
                DataValidateException.stopRun(String.format(Lang.as("调拨单%s的终点库别没有设置"), tbNo), Utils.isEmpty(tarCWCode));
                double num = dataIn.getDouble("Num_");
                String newTBNo = BuildTBNo.CreateOfTB(this, TBType.AH);
                MysqlQuery dsNewH = new MysqlQuery(this);
                dsNewH.add("select * from %s", "TranB3H");
                dsNewH.add("where CorpNo_='%s' and TBNo_='%s'", this.getCorpNo(), newTBNo);
                dsNewH.open();
                if (!dsNewH.eof())
                    throw new DataQueryException(String.format(Lang.as("此单号%s 已存在，请重新尝试！"), newTBNo));
                dsNewH.append();
                dsNewH.setValue("ID_", Utils.newGuid());
                dsNewH.setValue("CorpNo_", this.getCorpNo());
                dsNewH.setValue("TB_", TBType.AH.name());
                dsNewH.setValue("TBNo_", newTBNo);
                dsNewH.setValue("TBDate_", new FastDate());
                dsNewH.setValue("Status_", 0);
                dsNewH.setValue("ManageNo_", manageNo);
                dsNewH.setValue("Final_", false);
                dsNewH.setValue("UpdateUser_", this.getUserCode());
                dsNewH.setValue("UpdateDate_", new Datetime());
                dsNewH.setValue("AppUser_", this.getUserCode());
                dsNewH.setValue("AppDate_", new Datetime());
                dsNewH.setValue("UpdateKey_", Utils.newGuid());
                dsNewH.setValue("SrcWHCode_", srcCWCode);
                dsNewH.setValue("TarWHCode_", tarCWCode);
                dsNewH.post();

                MysqlQuery dsNewB = new MysqlQuery(this);
                dsNewB.setMaximum(0);
                dsNewB.add("select * from %s", "TranB3B");
                dsNewB.add("where CorpNo_='%s' and TBNo_='%s'", this.getCorpNo(), newTBNo);
                dsNewB.open();
                MysqlQuery dsOldB = new MysqlQuery(this);
                dsOldB.add("select * from %s", "TranB3B");
                dsOldB.add("where CorpNo_='%s' and TBNo_='%s'", this.getCorpNo(), escapeSql(tbNo));
                dsOldB.add("and ManageNo_='%s'", escapeSql(manageNo));
                dsOldB.add("and PartCode_='%s'", escapeSql(partCode));
                // The first old line with this management number and part supplies description,
                // unit, remark and box data.
                dsOldB.open();
                dsNewB.append();
                dsNewB.setValue("CorpNo_", this.getCorpNo());
                dsNewB.setValue("TBNo_", newTBNo);
                dsNewB.setValue("It_", dsNewB.recNo());
                dsNewB.setValue("PartCode_", dsOldB.getString("PartCode_"));
                dsNewB.setValue("Desc_", dsOldB.getString("Desc_"));
                dsNewB.setValue("Spec_", dsOldB.getString("Spec_"));
                dsNewB.setValue("Unit_", dsOldB.getString("Unit_"));
                dsNewB.setValue("Num_", num);
                dsNewB.setValue("Remark_", dsOldB.getString("Remark_"));
                dsNewB.setValue("Final_", false);
                dsNewB.setValue("UpdateKey_", Utils.newGuid());
                dsNewB.setValue("Stock_", dsOldB.getDouble("Stock_"));
                dsNewB.setValue("Unit1_", dsOldB.getString("Unit1_"));
                dsNewB.setValue("Rate1_", dsOldB.getDouble("Rate1_"));
                if (dsNewB.getDouble("Rate1_") == 0) // no box quantity: one a box, as appendBody takes it
                    dsNewB.setValue("Rate1_", 1);
                dsNewB.setValue("Num1_", dsNewB.getDouble("Num_") / dsNewB.getDouble("Rate1_"));
                dsNewB.setValue("SrcCWCode_", dsNewH.getString("SrcWHCode_"));
                dsNewB.setValue("TarCWCode_", dsNewH.getString("TarWHCode_"));
                dsNewB.post();

                dsOldB.edit();
                // ArrivalNum_ grows by the arrived quantity before the completion check below
                // reads it.
                dsOldB.setValue("ArrivalNum_", dsOldB.getDouble("ArrivalNum_") + num);
                dsOldB.post();

                MysqlQuery cdsTmp = new MysqlQuery(this);
                // Completion is judged per part over the whole old document: a part is done when
                // its summed Num_ minus summed ArrivalNum_ is at most zero.
                cdsTmp.add("select if(sum(Num_)-sum(ArrivalNum_)<=0,1,0) as Finish_ from %s", "TranB3B");
                cdsTmp.add("where CorpNo_='%s' and TBNo_='%s' group by PartCode_", this.getCorpNo(), escapeSql(tbNo));
                cdsTmp.open();
                boolean isFinish = true;
                while (cdsTmp.fetch()) {
                    if (cdsTmp.getInt("Finish_") == 0) {
                        isFinish = false;
                        break;
                    }
                }

                MysqlQuery dsOldH = new MysqlQuery(this);
                dsOldH.add("select * from %s where CorpNo_='%s' and TBNo_='%s'",
                        "TranB3H", this.getCorpNo(), escapeSql(tbNo));
                dsOldH.open();
                dsOldH.edit();
                // WayStatus_ becomes 2 only when every part is done, otherwise 1; for example,
                // part A at 10 of 10 and part B at 3 of 5 keep the document at 1.
                if (isFinish)
                    dsOldH.setValue("WayStatus_", 2);
                else
                    dsOldH.setValue("WayStatus_", 1);
                dsOldH.post();

                MysqlQuery dsH = new MysqlQuery(this);
                MysqlQuery dsB = new MysqlQuery(this);
                // Confirmed directly as in lost, so the update_status follow-up steps do not run
                // for these documents.
                UpdateStatus1(dsH, dsB, newTBNo);
                str.append(newTBNo).append(",");
            }
            if (!Utils.isEmpty(str.toString())) {
                dataOut().head().setValue("TBNos", str.toString().substring(0, str.toString().length() - 1));
            }
            // The Month3 history entry records the file name and the row count of the input.
            HistoryLevel.Month3.append(this, String.format(Lang.as("%s 导入了亚马逊到货数据-%s，文件笔数：%s"),
                    this.getSession().getUserName(), dataIn.head().getString("FileName_"), dataIn.size()));
            tx.commit();
        }
        return true;
    }

    /**
     * Updates logistics data on an existing document and its lines without any status check; lines
     * are matched by It_, and unmatched input rows are skipped.
     */
    public boolean modifyLogistics() throws DataValidateException, TBNoNotFindException {
        DataRow headIn = this.dataIn().head();
        String tbNo = headIn.getString("TBNo_");

        DataValidateException.stopRun(Lang.as("单号不允许为空！"), Utils.isEmpty(tbNo));

        MysqlQuery cdsTranH = new MysqlQuery(this);
        MysqlQuery cdsTranB = new MysqlQuery(this);
        // AllowEof false makes a missing document throw before any edit.
        OpenTranDetail(cdsTranH, cdsTranB, tbNo, false);

        cdsTranH.edit();
        cdsTranH.setValue("TWeight_", headIn.getDouble("TWeight_"));
        cdsTranH.setValue("LogisticsWeight_", headIn.getDouble("LogisticsWeight_"));
        cdsTranH.setValue("TOriAmount_", headIn.getDouble("TOriAmount_"));
        cdsTranH.setValue("TBoxNumber_", headIn.getDouble("TBoxNumber_"));
        cdsTranH.setValue("Logistics_", headIn.getString("Logistics_"));
        cdsTranH.setValue("FastMail_", headIn.getString("FastMail_"));
        cdsTranH.setValue("DestinationCWCode_", headIn.getString("DestinationCWCode_"));
        cdsTranH.setValue("TrackNo_", headIn.getString("TrackNo_"));
        cdsTranH.setValue("CusCode_", headIn.getString("CusCode_"));
        cdsTranH.setValue("UpdateUser_", this.getUserCode());
        cdsTranH.setValue("UpdateDate_", new Datetime());
        cdsTranH.post();

        DataSet dataIn = this.dataIn();
        dataIn.first();
        while (dataIn.fetch()) {
            // Only the listed logistics columns change; quantities and warehouses stay as stored.
            if (cdsTranB.locate("It_", dataIn.getInt("It_"))) {
                cdsTranB.edit();
                cdsTranB.setValue("Weight_", dataIn.getDouble("Weight_"));
                cdsTranB.setValue("OriUP_", dataIn.getDouble("OriUP_"));
                cdsTranB.setValue("Volume_", dataIn.getDouble("Volume_"));
                cdsTranB.setValue("BoxGauge_", dataIn.getString("BoxGauge_"));
                cdsTranB.setValue("BoxNumber_", dataIn.getDouble("BoxNumber_"));
                // OriAmount_ is weight times unit price, not quantity times price: Weight_ 2.5 and
                // OriUP_ 4 give 10.
                cdsTranB.setValue("OriAmount_", cdsTranB.getDouble("Weight_") * cdsTranB.getDouble("OriUP_"));
                cdsTranB.setValue("PostCode_", dataIn.getString("PostCode_"));
                cdsTranB.setValue("ArrivalCWCode_", dataIn.getString("ArrivalCWCode_"));
                cdsTranB.post();
            }
        }

        return true;
    }

    /**
     * Stores arrival dates as way days. Each input row names a line as TBNo_ and It_ joined by a
     * hyphen, and WayDays_ becomes the day difference between ArrivalDate and TBDate_, the reverse
     * of how searchArrival derives ArrivalDate.
     */
    public boolean saveArrivalDate() throws DataValidateException {
        DataSet dataIn = this.dataIn();
        DataValidateException.stopRun(Lang.as("传入数据为空，无法执行！"), dataIn.eof());

        MysqlQuery ds = new MysqlQuery(this);
        while (dataIn.fetch()) {
            // Only the first two parts are used: for X-3 the document is X and the line is 3.
            String[] tbNo = dataIn.getString("TBNo_").split("-");
            FastDate arrivalDate = dataIn.getFastDate("ArrivalDate");
            FastDate tbDate = dataIn.getFastDate("TBDate_");

            // For example, a document dated the 1st with an arrival date of the 13th stores 12.
            int wayDays = arrivalDate.subtract(Datetime.DateType.Day, tbDate);
            ds.clear();
            ds.add("select * from %s where CorpNo_='%s' and TBNo_='%s' and It_='%s'",
                    "TranB3B", this.getCorpNo(), escapeSql(tbNo[0]), escapeSql(tbNo[1]));
            ds.open();

            ds.edit();
            ds.setValue("WayDays_", wayDays);
            ds.setValue("Remark_", dataIn.getString("Remark_"));
            ds.post();
        }

        return true;
    }

    /**
     * Duplicates one line directly after itself within a transaction, shifting every later line up
     * by one and clearing the copy's ManageNo_.
     */
    public boolean copyItem() throws DataValidateException {
        DataRow headIn = this.dataIn().head();
        DataValidateException.stopRun(Lang.as("调拨单号不允许为空"), !headIn.hasValue("TBNo_"));
        DataValidateException.stopRun(Lang.as("单序不允许为空"), !headIn.hasValue("It_"));
        String tbNo = headIn.getString("TBNo_");
        int it = headIn.getInt("It_");

        try (Transaction tx = new Transaction(this)) {
            MysqlQuery ds = new MysqlQuery(this);
            ds.add("select * from %s ", "TranB3B");
            ds.add("where CorpNo_='%s' and TBNo_='%s'", this.getCorpNo(), escapeSql(tbNo));
            ds.add("and It_='%s'", it);
            ds.open();
            DataValidateException.stopRun(Lang.as("记录不存在，无法复制"), ds.eof());


            MysqlQuery items = new MysqlQuery(this);
            items.add("select * from %s ", "TranB3B");
            items.add("where CorpNo_='%s' and TBNo_='%s'", this.getCorpNo(), escapeSql(tbNo));
            items.add("and It_>'%s'", it);
            items.add("order by It_ desc");
            items.open();
            while (items.fetch()) {
                items.edit();
                items.setValue("It_", items.getInt("It_") + 1);
                items.post();
            }

            // The old row is captured before append moves the cursor to the new row.
            DataRow originItem = ds.current();
            ds.append();
            ds.copyRecord(originItem);
            // The copy keeps every other column of the old line, including quantity and
            // warehouses.
            ds.setValue("It_", it + 1);
            ds.setValue("ManageNo_", "");
            ds.post();

            tx.commit();
        }
        return true;
    }

    /**
     * Turns removal rows into documents. Each row's Sku maps to a part through t_part_way_sku, and
     * OrderId picks the outcome: its first letter, a two-letter region in positions 2 and 3, and
     * its fourth letter choose between a confirmed transfer (appendAH) and a confirmed write-off
     * (appendBR). All rows share one transaction, and the new numbers come back in TBNos.
     */
    @Description("远星客制化，导入亚马逊移出库存表")
    public DataSet importOutStock(IHandle handle, DataSet dataIn) throws DataException {
        try (Transaction tx = new Transaction(this);) {
            String fileName = dataIn.head().getString("FileName_");
            DataValidateException.stopRun(String.format(Lang.as("导入文件 %s 传入数据为空！"), fileName), dataIn.eof());

            DataSet dataOut = new DataSet();
            StringBuilder str = new StringBuilder();

            dataIn.first();
            MysqlQuery ds;
            while (dataIn.fetch()) {
                String sku = dataIn.getString("Sku");

                ds = new MysqlQuery(this);
                ds.add("select PartCode_ from %s", "t_part_way_sku");
                ds.add("where CorpNo_='%s' and Sku_='%s'", this.getCorpNo(), escapeSql(sku));
                ds.openReadonly();

                // A SKU with no mapping, or a mapped part missing from PartinfoEntity, aborts the
                // whole import.
                DataValidateException.stopRun(String.format(Lang.as("sku %s 还未对照商品编号，导入失败！"), sku), ds.eof());
                String partCode = ds.getString("PartCode_");
                PartinfoEntity entity =
                        EntityQuery.findOne(this, PartinfoEntity.class, partCode)
                                .orElseThrow(() -> new PartNotFindException(partCode));
                DataRow record = new DataRow().loadFromEntity(entity);

                String orderId = dataIn.getString("OrderId");
                double num = dataIn.getDouble("Num");

                String tbNo;
                // OrderId needs at least four characters; a shorter one makes substring throw
                // StringIndexOutOfBoundsException.
                String cwCode = orderId.substring(1, 3).toUpperCase();
                // Examples: R, US, S transfers from US to the US overseas warehouse; R, US, U
                // transfers from US to the disposal-sellable warehouse; R, EU, U goes to 小燕仓; Q,
                // DE, S transfers from DE to disposal-sellable; Q, DE, X writes off in DE; any
                // other first letter writes off in US.
                String lastCh = orderId.substring(3, 4).toUpperCase();

                // 按单号首字母、库别与第4位字母决定生成调拨单或报损单
                if ("R".equals(orderId.substring(0, 1))) {
                    if ("S".equals(lastCh)) {
                        // 调拨至对应海外仓
                        if ("UK".equals(cwCode)) {
                            // The UK region is stored as warehouse GB in every branch that meets
                            // it; other regions keep the two letters as read.
                            tbNo = appendAH(record, num, "GB", Lang.as("英国海外仓"));
                        } else if ("EU".equals(cwCode)) {
                            tbNo = appendAH(record, num, cwCode, Lang.as("欧洲海外仓"));
                        } else {
                            tbNo = appendAH(record, num, cwCode, Lang.as("美国海外仓"));
                        }
                    } else if ("U".equals(lastCh)) {
                        // 欧洲调拨至小燕仓，其余调拨至弃置可售仓
                        if ("EU".equals(cwCode)) {
                            tbNo = appendAH(record, num, cwCode, Lang.as("小燕仓"));
                        } else {
                            if ("UK".equals(cwCode)) {
                                cwCode = "GB";
                            }
                            tbNo = appendAH(record, num, cwCode, Lang.as("弃置可售仓"));
                        }
                    } else {
                        // 调拨至弃置可售仓
                        if ("UK".equals(cwCode)) {
                            cwCode = "GB";
                        }
                        tbNo = appendAH(record, num, cwCode, Lang.as("弃置可售仓"));
                    }
                } else if ("Q".equals(orderId.substring(0, 1))) {
                    if ("S".equals(lastCh)) {
                        // 调拨至弃置可售仓
                        if ("UK".equals(cwCode)) {
                            cwCode = "GB";
                        }
                        tbNo = appendAH(record, num, cwCode, Lang.as("弃置可售仓"));
                    } else {
                        // 生成报损单
                        if ("UK".equals(cwCode)) {
                            cwCode = "GB";
                        }
                        tbNo = appendBR(record, num, cwCode);
                    }
                } else {
                    // 生成报损单
                    tbNo = appendBR(record, num, "US");
                }

                str.append(tbNo).append(",");
            }

            // dataIn was checked to be non-empty and every row either adds a number or throws, so
            // the string is not empty when its trailing comma is cut.
            dataOut.head().setValue("TBNos", str.toString().substring(0, str.toString().length() - 1));

            HistoryLevel.Month3.append(this, String.format(Lang.as("%s 导入了亚马逊移出库存-%s，文件笔数：%s"),
                    this.getSession().getUserName(), fileName, dataIn.size()));

            tx.commit();

            return dataOut.setState(1);
        }
    }

    /**
     * Creates a one-line write-off document (TranC2H and TranC2B) for the part in warehouse cwCode
     * and confirms it through the TAppTranBR service; the default department for BR documents must
     * be set.
     */
    private String appendBR(DataRow ds, double num, String cwCode) throws DataValidateException, ServiceExecuteException {
        // 取报损单默认部门
        String deptCode = this.getTBDeptCode(TBType.BR.name());
        // Nothing is written until the department is known, so a missing default stops the import
        // before this row creates a document.
        if ("".equals(deptCode)) {
            throw new DataValidateException(Lang.as("报损单默认部门为空，请先维护！"));
        }

        // 1.单头
        String brNo = BuildTBNo.CreateOfTB(this, TBType.BR);
        MysqlQuery dsBRH = new MysqlQuery(this);
        dsBRH.add("select * from %s where CorpNo_='%s' and TBNo_='%s'", "TranC2H", this.getCorpNo(), brNo);
        dsBRH.open();

        dsBRH.append();
        dsBRH.setValue("CorpNo_", this.getCorpNo()).setValue("TBNo_", brNo).setValue("TB_", TBType.BR.name());
        dsBRH.setValue("TBDate_", new FastDate()).setValue("DeptCode_", deptCode);
        dsBRH.setValue("WHCode_", cwCode);
        // Header money fields are fixed: currency CNY at rate 1, with zero totals, tax and cash.
        dsBRH.setValue("ID_", Utils.newGuid()).setValue("Currency_", "CNY").setValue("ExRate_", 1);
        dsBRH.setValue("TOriAmount_", 0).setValue("Tax_", 0).setValue("Status_", 0);
        dsBRH.setValue("Final_", false).setValue("PayType_", 1).setValue("CashAmount_", 0);
        dsBRH.setValue("UpdateUser_", this.getUserCode());
        dsBRH.setValue("UpdateDate_", new Datetime());
        dsBRH.setValue("UpdateKey_", Utils.newGuid());
        dsBRH.setValue("AppUser_", this.getUserCode());
        dsBRH.setValue("AppDate_", new Datetime());
        dsBRH.setValue("CostCorpNo_", "");
        dsBRH.post();

        // The part row is given the current warehouse stock, which the body stores as CurStock_.
        ds.setValue("Stock_", GetStockDetail.getStockNum(this, ds.getString("Code_"), cwCode));
        // 2.表体
        MysqlQuery dsBRB = new MysqlQuery(this);
        dsBRB.add("select * from %s where CorpNo_='%s' and TBNo_='%s'", "TranC2B", this.getCorpNo(), brNo);
        dsBRB.open();

        dsBRB.append();
        dsBRB.setValue("CorpNo_", this.getCorpNo()).setValue("TBNo_", brNo).setValue("It_", 1);
        dsBRB.setValue("PartCode_", ds.getString("Code_")).setValue("Num_", num);
        dsBRB.copyRecord(ds, "Desc_", "Spec_", "Unit_");
        dsBRB.setValue("Final_", false).setValue("OriUP_", ds.getDouble("ListUP_"));
        // OriAmount_ is Num_ times the part's ListUP_; for example, 3 units at 20 give 60.
        dsBRB.setValue("OriAmount_", dsBRB.getDouble("Num_") * dsBRB.getDouble("OriUP_"));
        dsBRB.setValue("CWCode_", cwCode).setValue("CurStock_", ds.getDouble("Stock_"));
        dsBRB.setValue("SpareNum_", 0).setValue("CostUP_", 0);
        dsBRB.setValue("UpdateKey_", Utils.newGuid());
        dsBRB.post();

        // 单据确认
        StockServices.TAppTranBR.update_status.callLocal(this, DataRow.of(
                "TBNo_", brNo,
                "Status_", 1)).isOkElseThrow();

        // Reached only when the write-off confirmation succeeded, since isOkElseThrow throws
        // otherwise and the import's transaction is not committed.
        return brNo;
    }

    /**
     * Creates a one-line draft transfer of num units of the part from srcCwCode to tarCwCode, with
     * the source stock as a snapshot and box data from BoxUnit_ and BoxNum_. It then confirms it
     * through UpdateStatus1 and returns its number.
     */
    private String appendAH(DataRow ds, double num, String srcCwCode, String tarCwCode) throws DataException {
        String newTBNo = BuildTBNo.CreateOfTB(this, TBType.AH);
        MysqlQuery dsNewH = new MysqlQuery(this);
        dsNewH.add("select * from %s", "TranB3H");
        dsNewH.add("where CorpNo_='%s' and TBNo_='%s'", this.getCorpNo(), newTBNo);
        dsNewH.open();
        if (!dsNewH.eof())
            throw new DataQueryException(String.format(Lang.as("此单号%s 已存在，请重新尝试！"), newTBNo));
        dsNewH.append();
        dsNewH.setValue("ID_", Utils.newGuid());
        dsNewH.setValue("CorpNo_", this.getCorpNo());
        dsNewH.setValue("TB_", TBType.AH.name());
        dsNewH.setValue("TBNo_", newTBNo);
        dsNewH.setValue("TBDate_", new FastDate());
        dsNewH.setValue("Status_", 0);
        dsNewH.setValue("Final_", false);
        dsNewH.setValue("Remark_", Lang.as("由导入移出库存数据生成"));
        dsNewH.setValue("UpdateUser_", this.getUserCode());
        dsNewH.setValue("UpdateDate_", new Datetime());
        dsNewH.setValue("AppUser_", this.getUserCode());
        dsNewH.setValue("AppDate_", new Datetime());
        dsNewH.setValue("UpdateKey_", Utils.newGuid());
        dsNewH.setValue("SrcWHCode_", srcCwCode);
        dsNewH.setValue("TarWHCode_", tarCwCode);
        dsNewH.post();

        MysqlQuery dsNewB = new MysqlQuery(this);
        dsNewB.setMaximum(0);
        dsNewB.add("select * from %s", "TranB3B");
        dsNewB.add("where CorpNo_='%s' and TBNo_='%s'", this.getCorpNo(), newTBNo);
        dsNewB.open();

        // The stock snapshot is read from the source warehouse before the line is built.
        ds.setValue("Stock_", GetStockDetail.getStockNum(this, ds.getString("Code_"), srcCwCode));
        dsNewB.append();
        dsNewB.setValue("CorpNo_", this.getCorpNo());
        dsNewB.setValue("TBNo_", newTBNo);
        dsNewB.setValue("It_", dsNewB.recNo());
        dsNewB.setValue("PartCode_", ds.getString("Code_"));
        dsNewB.setValue("Desc_", ds.getString("Desc_"));
        dsNewB.setValue("Spec_", ds.getString("Spec_"));
        dsNewB.setValue("Unit_", ds.getString("Unit_"));
        dsNewB.setValue("Num_", num);
        dsNewB.setValue("Final_", false);
        dsNewB.setValue("UpdateKey_", Utils.newGuid());
        dsNewB.setValue("Stock_", ds.getDouble("Stock_"));
        dsNewB.setValue("Unit1_", ds.getString("BoxUnit_"));
        // Rate1_ takes the part's BoxNum_, so Num1_ below is the box count; for example, 24 units
        // at 12 per box give 2.
        dsNewB.setValue("Rate1_", ds.getDouble("BoxNum_"));
        if (dsNewB.getDouble("Rate1_") == 0) // no box quantity: one a box, as appendBody takes it
            dsNewB.setValue("Rate1_", 1);
        dsNewB.setValue("Num1_", dsNewB.getDouble("Num_") / dsNewB.getDouble("Rate1_"));
        dsNewB.setValue("SrcCWCode_", srcCwCode);
        dsNewB.setValue("TarCWCode_", tarCwCode);
        dsNewB.post();

        MysqlQuery dsH = new MysqlQuery(this);
        MysqlQuery dsB = new MysqlQuery(this);
        // Confirmed directly inside the import's transaction; a failed confirmation throws and
        // aborts the whole import.
        UpdateStatus1(dsH, dsB, newTBNo);

        return newTBNo;
    }

    /**
     * Hook that UpdateStatus1 runs after a successful confirmation, receiving the confirmed header
     * row and every body line.
     */
    public interface Plugin_TAppTranAH_updateStatus1 extends Plugin {
        void createAO(IHandle handle, DataRow head, DataSet body) throws DataException;
    }

    /**
     * Hook that UpdateStatus0 runs at the end of a revert, receiving only the document number.
     */
    public interface Plugin_TAppTranAH_updateStatus0 extends Plugin {
        void cancelAO(IHandle handle, String tbNo) throws DataException;
    }
}
