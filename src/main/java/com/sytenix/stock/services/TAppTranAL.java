/*
 * Stores TBType.AL stock documents as one header row in TranD2H and numbered body rows in TranD2B,
 * keyed by CorpNo_ and TBNo_. Save creates or updates a draft, and update_status moves a document
 * between void (-1), draft (0) and effective (1) inside one transaction. Confirming or reverting
 * posts stock through UpdateManager books: body rows with Type_ true count as stock into WHCode1_,
 * and rows with Type_ false count as stock out of WHCode0_. After a committed status change, the
 * service notifies ERP and accounting plugins and may queue cost-price work. Other entry points
 * print, copy and check documents, record security-code scans in partsecurity and transecurity,
 * keep lot-number detail, and derive a TBType.BR document; static helpers create and confirm, or
 * revert and void, documents for production records.
 */
package com.sytenix.stock.services;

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
import cn.cerc.db.core.Variant;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.db.queue.MessageGroup;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.plugins.PluginFactory;
import cn.cerc.mis.security.PassportRecord;

import com.sytenix.stock.forms.lotNo.LotNo_AL;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.accounting.entity.AcSourceDataEntity;
import site.diteng.common.accounting.queue.transfer.ITransferAcc;
import site.diteng.common.accounting.services.TAppACLockedSet;
import site.diteng.common.accounting.services.book.UpdateManager;
import site.diteng.common.accounting.utils.FinanceTools;
import site.diteng.common.admin.entity.DeptEntity;
import site.diteng.common.admin.entity.HistoryLevel;
import site.diteng.common.admin.entity.UserPriceControlEnum;
import site.diteng.common.admin.other.ReportOptions;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.exception.ErrorListException;
import site.diteng.common.admin.other.exception.TBNoNotFindException;
import site.diteng.common.admin.services.cache.UserList;
import site.diteng.common.admin.services.options.corp.CostCalMethod;
import site.diteng.common.admin.services.options.corp.EnableSyncERP;
import site.diteng.common.admin.services.options.corp.UpdateTBDateToEffectiveDate;
import site.diteng.common.admin.services.options.user.HideHistory;
import site.diteng.common.admin.services.options.user.LocalDefaultWHIn;
import site.diteng.common.admin.utils.BuildTBNo;
import site.diteng.common.admin.utils.DitengCommon;
import site.diteng.common.api.u8.Plugin_SearchU8;
import site.diteng.common.api.u9.Plugin_SearchU9;
import site.diteng.common.make.form.CorpConfig;
import site.diteng.common.menus.utils.CusMenus;
import site.diteng.common.pdm.entity.PartinfoEntity;
import site.diteng.common.sign.StockServices;
import site.diteng.common.stock.bo.GetStockDetail;
import site.diteng.common.stock.bo.StockData;
import site.diteng.common.stock.bo.StockDetailBook;
import site.diteng.common.stock.bo.StockNumLogAppend;
import site.diteng.common.stock.bo.StockTotalBook;
import site.diteng.common.stock.entity.LotNoDetailEntity;
import site.diteng.common.stock.entity.TWHControl;
import site.diteng.common.stock.lotNo.LotNoManager;
import site.diteng.common.stock.services.QueueAutoTBCalStock;
import site.diteng.common.trade.queue.QueueCostPrice;
import site.diteng.common.trade.queue.data.CostPriceData;

/**
 * Prototype scope makes Spring build a new instance on each getBean call; the static helpers near
 * the end rely on this to get their own TAppTranAL for the caller's handle.
 */
@Component
@Scope("prototype")
public class TAppTranAL extends CustomService {
    /**
     * Turns user codes into display names for the AppName, UpdateName and related output fields.
     */
    @Autowired
    private UserList userList;

    /**
     * Puts the header fields, plus the resolved department, applicant and last-editor names, into
     * dataOut's head, and appends every body row as records. It throws when TBNo_ is empty, and
     * OpenTranDetail throws when no header exists for the number.
     */
    public boolean download() throws TBNoNotFindException, DataValidateException {
        MysqlQuery cdsTranH = new MysqlQuery(this);
        MysqlQuery cdsTranB = new MysqlQuery(this);

        String tbNo = dataIn().head().getString("TBNo_");
        if (Utils.isEmpty(tbNo)) {
            throw new DataValidateException(Lang.as("单号为空，请重新进入单据！"));
        }
        OpenTranDetail(cdsTranH, cdsTranB, tbNo);

        // The header is copied first so the derived name fields below sit next to the raw codes
        // they come from.
        dataOut().head().copyValues(cdsTranH.current());

        // 部门名称
        var findDeptBatch = EntityQuery.findBatch(this, DeptEntity.class);
        // The department name is read through the batch cache, keyed by the header's DeptCode_.
        String deptName = findDeptBatch.getOrDefault(DeptEntity::getName_, cdsTranH.getString("DeptCode_"));
        dataOut().head().setValue("DeptName", deptName);

        // 经办人
        String appUser = cdsTranH.getString("AppUser_");
        dataOut().head().setValue("AppName", userList.getName(appUser));

        // 单据更改人
        String updateUser = cdsTranH.getString("UpdateUser_");
        dataOut().head().setValue("UpdateName", userList.getName(updateUser));

        dataOut().appendDataSet(cdsTranB);
        return true;
    }

    /**
     * Lists headers that match the conditions in the request head, sorted by TBNo_ then TBDate_,
     * and fills in names for each row. total counts only conditions that narrow the result.
     * SearchText_, the hide-history option and the Status_ -2 case do not raise it, so a request
     * with only those still gets the 100-row cap.
     */
    public boolean findDownload() {
        DataRow headIn = dataIn().head();

        BuildQuery f = new BuildQuery(this);
        // The corp and TB_ filters are always applied, whatever the caller sends.
        f.byField("CorpNo_", this.getCorpNo());
        f.byField("TB_", TBType.AL.name());

        // 前端查询字段处理
        int total = 0;
        if (headIn.hasValue("DeptCode_")) {
            f.byField("DeptCode_", headIn.getString("DeptCode_"));
            total++;
        }

        if (headIn.hasValue("TBNo_")) {
            f.byField("TBNo_", headIn.getString("TBNo_"));
            total++;
        }

        if (headIn.hasValue("WHCode0_")) {
            f.byField("WHCode0_", headIn.getString("WHCode0_"));
            total++;
        }

        if (headIn.hasValue("WHCode1_")) {
            f.byField("WHCode1_", headIn.getString("WHCode1_"));
            total++;
        }

        if (headIn.hasValue("AppUser_")) {
            f.byField("AppUser_", headIn.getString("AppUser_"));
            total++;
        }

        if (headIn.hasValue("UpdateUser_")) {
            f.byField("UpdateUser_", headIn.getString("UpdateUser_"));
            total++;
        }

        if (headIn.hasValue("Status_")) {
            // -2 is a sentinel that selects every status greater than -1, which leaves out voided
            // (-1) documents. Any other value filters on that exact status.
            if (headIn.getInt("Status_") != -2) {
                f.byField("Status_", headIn.getInt("Status_"));
                total++;
            } else {
                f.byParam("Status_>-1");
            }
        }

        if (headIn.hasValue("TBDate_From")) {
            // The date range uses TBDate_From as the lower bound and TBDate_To as the upper bound
            // of TBDate_.
            f.byBetween("TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
            total++;
        }

        // 隐藏历史单据
        Variant ADay = new Variant();
        // When the user's HideHistory option is on, it puts a day count into ADay. Documents dated
        // before today minus that many days are then left out; for example, ADay 30 keeps only
        // TBDate_ values from the last 30 days.
        if (HideHistory.isHideHistoryData(this, ADay)) {
            f.byParam(String.format("(TBDate_>='%s')", new FastDate().inc(Datetime.DateType.Day, -ADay.getInt()).toString()));
        }

        if (headIn.hasValue("SearchText_")) {
            // Matches SearchText_ against both Remark_ and ManageNo_ in one condition.
            f.byLink(new String[]{"Remark_", "ManageNo_"}, headIn.getString("SearchText_"));
        }

        if (headIn.hasValue("MaxRecord_")) {
            // A caller-supplied MaxRecord_ counts as a condition, so it replaces the default cap
            // instead of triggering it.
            f.setMaximum(headIn.getInt("MaxRecord_"));
            total++;
        }
        // With no counted condition, the result is capped at 100 rows and a message field tells
        // the caller why the list is short.
        if (total == 0) {
            f.setMaximum(100);
            dataOut().head().setValue("message",
                    Lang.as("您没有输入任何查询条件，为保障系统性能，只显示前100笔"));
        }

        f.add("select * from %s", "TranD2H");
        f.setOrderText("order by TBNo_,TBDate_");
        MysqlQuery cdsTmp = f.open();
        dataOut().appendDataSet(cdsTmp);

        // 获取人员与部门名称
        BatchCache<DeptEntity> findDeptBatch = EntityQuery.findBatch(this, DeptEntity.class);
        // Walks the rows just appended to dataOut and sets the names on each row. The batch cache
        // avoids a separate department query for every row.
        while (dataOut().fetch()) {
            String updateUser = dataOut().getString("UpdateUser_");
            String appUser = dataOut().getString("AppUser_");
            dataOut().setValue("UpdateName", userList.getName(updateUser));
            dataOut().setValue("AppName", userList.getName(appUser));

            String deptName = findDeptBatch.getOrDefault(DeptEntity::getName_, dataOut().getString("DeptCode_"));
            dataOut().setValue("DeptName", deptName);
        }
        return true;
    }

    /**
     * Defaults AllowEof to false, so a number with no header throws TBNoNotFindException.
     */
    private void OpenTranDetail(MysqlQuery cdsTranH, MysqlQuery cdsTranB, String ATBNo) throws TBNoNotFindException {
        OpenTranDetail(cdsTranH, cdsTranB, ATBNo, false);
    }

    /**
     * Loads the header and all of its body rows into the queries the caller passes in, clearing
     * any earlier command text first so the same query objects can be reused. With AllowEof true,
     * a missing header leaves cdsTranH empty instead of throwing. Save, appendALBody and
     * AppendTranAL rely on this to append a new header, and the body query is opened in either
     * case.
     */
    private void OpenTranDetail(MysqlQuery cdsTranH, MysqlQuery cdsTranB, String ATBNo, boolean AllowEof) throws TBNoNotFindException {
        cdsTranH.clear();
        cdsTranH.add("select * From %s where CorpNo_=N'%s' and TBNo_='%s'", "TranD2H", this.getCorpNo(), ATBNo);
        cdsTranH.open();
        if (!AllowEof && cdsTranH.eof())
            throw new TBNoNotFindException(ATBNo);

        cdsTranB.clear();
        cdsTranB.add("select * From %s where CorpNo_='%s' and TBNo_='%s'", "TranD2B", this.getCorpNo(), ATBNo);
        cdsTranB.open();
    }

    /**
     * Creates or updates a draft from dataIn inside one transaction, then returns the saved header
     * in head and the body as records. It refuses when ERP sync is on, when head asks for Final_,
     * when the department does not exist, or when the stored document already has Status_ 1. Body
     * rows are matched to input rows by It_.
     */
    public boolean Save() throws TBNoNotFindException, DataValidateException {
        try (Transaction tx = new Transaction(this)) {
            boolean syncErp = EnableSyncERP.isOn(this);
            // Only the presence of the SyncERPToVine key matters here, not its value; having it
            // turns the ERP-sync block off.
            if (dataIn().head().exists("SyncERPToVine")) {
                syncErp = false;
            }

            if (syncErp) {
                return this.fail("您已启动与ERP软件同步，不能再执行此操作！");
            }

            DataRow headIn = dataIn().head();
            if (headIn.getBoolean("Final_")) {
                return fail(Lang.as("调用错误，不能保存已生效的数据！"));
            }

            EntityQuery.findOne(this, DeptEntity.class, headIn.getString("DeptCode_"))
                    .orElseThrow(() -> new DataValidateException(Lang.as("部门名称不存在，请检查您的输入或退出系统再试一次！")));
            String tbNo = headIn.getString("TBNo_");
            // Only an exactly empty TBNo_ draws a new number. A non-empty number with no stored
            // header is saved under that number, because the header is then appended.
            if ("".equals(tbNo)) {
                tbNo = BuildTBNo.CreateOfTB(this, TBType.AL);
            }

            MysqlQuery cdsTranH = new MysqlQuery(this);
            MysqlQuery cdsTranB = new MysqlQuery(this);
            OpenTranDetail(cdsTranH, cdsTranB, tbNo, true);
            // Only Status_ 1 blocks the save here; a draft or a voided document can be written.
            if (!cdsTranH.eof() && cdsTranH.getInt("Status_") == 1) {
                return fail(Lang.as("已确认的单据不可以进行修改保存！"));
            }

            // A new header gets an ID_, the corp, the type, the number, the applicant, the
            // application time and a fresh UpdateKey_. An existing header keeps all of these.
            if (cdsTranH.eof()) {
                cdsTranH.append();
                cdsTranH.setValue("ID_", Utils.newGuid());
                cdsTranH.setValue("CorpNo_", this.getCorpNo());
                cdsTranH.setValue("TB_", TBType.AL.name());
                cdsTranH.setValue("TBNo_", tbNo);
                cdsTranH.setValue("AppUser_", this.getUserCode());
                cdsTranH.setValue("AppDate_", new Datetime());
                // 新建单据的Guid值
                cdsTranH.setValue("UpdateKey_", Utils.newGuid());
            } else {
                cdsTranH.edit();
            }
            // These fields are overwritten from input for both new and existing headers. Final_ is
            // always false at this point because of the check above.
            cdsTranH.setValue("TBDate_", headIn.getFastDate("TBDate_"));
            cdsTranH.setValue("DeptCode_", headIn.getString("DeptCode_"));
            cdsTranH.setValue("SalesCode_", headIn.getString("SalesCode_"));
            cdsTranH.setValue("ManageNo_", headIn.getString("ManageNo_"));
            cdsTranH.setValue("WHCode0_", headIn.getString("WHCode0_"));
            cdsTranH.setValue("WHCode1_", headIn.getString("WHCode1_"));
            cdsTranH.setValue("Remark_", headIn.getString("Remark_"));
            cdsTranH.setValue("Status_", headIn.getInt("Status_"));
            cdsTranH.setValue("Final_", headIn.getBoolean("Final_"));
            cdsTranH.setValue("UpdateUser_", this.getUserCode());
            cdsTranH.setValue("UpdateDate_", new Datetime());

            // 判断仓区控制
            TWHControl whs = TWHControl.getWHControl(this);
            // With no warehouse control, both warehouse codes are forced to the same fixed
            // localized label, so the empty-warehouse check below only rejects input when control
            // is on.
            if (whs.equals(TWHControl.whcNone)) {
                cdsTranH.setValue("WHCode0_", Lang.as("仓库"));
                cdsTranH.setValue("WHCode1_", Lang.as("仓库"));
            }
            // The header is posted before the warehouse check, so the check reads the stored
            // values, including any forced labels.
            cdsTranH.post();

            String WHCode0 = cdsTranH.getString("WHCode0_");
            String WHCode1 = cdsTranH.getString("WHCode1_");
            // fail returns before tx.commit, so this method never commits the header it just
            // posted.
            if (WHCode0.length() == 0 || WHCode1.length() == 0) {
                return this.fail(Lang.as("仓别不允许为空"));
            }

            DataSet dataIn = this.dataIn();
            // 删除传入数据中已不存在的单身
            cdsTranB.first();
            while (cdsTranB.fetch()) {
                if (!dataIn.locate("It_", cdsTranB.getInt("It_"))) {
                    cdsTranB.delete();
                }
            }
            // The 500-row limit is checked after the deletions but before any row is written; more
            // input rows than that abort the whole save.
            DataValidateException.stopRun(Lang.as("单身记录超过500笔，不允许保存，请您分多张单据保存！"), dataIn.size() > 500);

            // locate in the deletion loop moved dataIn's cursor, so the write loop restarts from
            // the first input row.
            dataIn.first();
            while (dataIn.fetch()) {
                // An empty Num_ passes this check; only a non-empty value that is not numeric
                // aborts.
                DataValidateException.stopRun(Lang.as("【商品数量】只能传数值"), !Utils.isEmpty(dataIn.getString("Num_")) && Utils.isNotNumeric(dataIn.getString("Num_")));
                // Edits the stored row with the same It_ as the input row; otherwise it appends a
                // row with the corp, the number and a new UpdateKey_.
                if (cdsTranB.locate("It_", dataIn.getInt("It_"))) {
                    cdsTranB.edit();
                } else {
                    cdsTranB.append();
                    cdsTranB.setValue("CorpNo_", this.getCorpNo());
                    cdsTranB.setValue("TBNo_", tbNo);
                    cdsTranB.setValue("UpdateKey_", Utils.newGuid());
                }
                // It_ is renumbered from recNo, the row's position in cdsTranB, instead of being
                // kept from input.
                cdsTranB.setValue("It_", cdsTranB.recNo());
                cdsTranB.setValue("Type_", dataIn.getBoolean("Type_"));
                cdsTranB.setValue("PartCode_", dataIn.getString("PartCode_"));
                cdsTranB.setValue("Desc_", dataIn.getString("Desc_"));
                cdsTranB.setValue("Spec_", dataIn.getString("Spec_"));
                cdsTranB.setValue("Unit_", dataIn.getString("Unit_"));
                cdsTranB.setValue("CurStock_", dataIn.getDouble("CurStock_"));
                cdsTranB.setValue("Remark_", dataIn.getString("Remark_"));
                cdsTranB.setValue("Num_", dataIn.getDouble("Num_"));
                cdsTranB.setValue("OriUP_", dataIn.getDouble("OriUP_"));
                // OriAmount_ is stored exactly as sent here; UpdateStatus1 recomputes it as OriUP_
                // times Num_ when the document is confirmed.
                cdsTranB.setValue("OriAmount_", dataIn.getDouble("OriAmount_"));
                cdsTranB.setValue("Final_", dataIn.getBoolean("Final_"));
                cdsTranB.post();
            }
            // The output reflects the posted rows, including the generated number and any forced
            // warehouse labels.
            dataOut().head().copyValues(cdsTranH.current());
            dataOut().appendDataSet(cdsTranB);
            tx.commit();
        }
        return true;
    }

    /**
     * Reverts an effective document to draft. It checks the cancel permission, the accounting
     * transfer, the closed month, the Plugin_SearchU8 sync state and the current status. It then
     * posts every body row to stock with the opposite sign to UpdateStatus1, logs each row with
     * flag 0, resets lot numbers and security codes, and sets the header back to Status_ 0. Every
     * rejection is thrown; the method returns true otherwise.
     */
    private boolean UpdateStatus0(MysqlQuery cdsTranH, MysqlQuery cdsTranB, String tbNo) throws DataException {
        OpenTranDetail(cdsTranH, cdsTranB, tbNo);

        PassportRecord ps = new PassportRecord(this, "stock.tran.al");
        DataValidateException.stopRun(Lang.as("您没有商品拆装单撤销权限，不允许撤销！"), !ps.isCancel());

        // 判断单据是否已转财务
        var accBean = ITransferAcc.getBean(TBType.AL);
        // accBean is null when no transfer bean exists for the type; the accounting check is then
        // skipped.
        if (accBean != null && accBean.isToAcc(this, tbNo)) {
            throw new DataValidateException(Lang.as("此单已抛转至财务不允许撤销！"));
        }
        // 检查单据所在月份是否已关账
        TAppACLockedSet.checkBusinessColse(this, cdsTranH.getFastDate("TBDate_").format("yyyyMM"));

        // 检查是否已同步至U8
        var u8 = PluginFactory.getPlugin(this, Plugin_SearchU8.class);
        // Runs only when the plugin is registered, and its return value is not used here.
        if (u8.isPresent()) {
            u8.get().isSyncToU8(this, tbNo, List.of("otherin", "otherout"));
        }

        // Draft and voided headers are rejected after the permission and period checks, so those
        // checks run for every call.
        if (cdsTranH.getInt("Status_") == 0) {
            throw new DataValidateException(Lang.as("不可以重复撤消单据！"));
        }

        if (cdsTranH.getInt("Status_") == -1) {
            throw new DataValidateException(String.format(
                    Lang.as("此单据已于 %s 被 %s 作废，不允许再次撤销！"), cdsTranH.getDatetime("UpdateDate_"), cdsTranH.getString("UpdateUser_")));
        }

        //判断是否防伪码
        boolean isMenusSecurity = CusMenus.isOrderMenu(this, "FrmPartSecurity");
        // The two scratch queries are created only when the FrmPartSecurity menu is ordered.
        // Otherwise they stay null, and the helper that takes them is never called.
        MysqlQuery cdsTmp1 = null;
        MysqlQuery cdsTmp2 = null;
        if (isMenusSecurity) {
            cdsTmp1 = new MysqlQuery(this);
            cdsTmp2 = new MysqlQuery(this);
        }

        // 修改单据的item并进行单据日志追加
        UpdateManager um = new UpdateManager(this);
        // Stock books post into the year-month of TBDate_. The loop adds StockData entries, and
        // um.execute() runs once after the loop.
        um.setBookMonth(cdsTranH.getDatetime("TBDate_").getYearMonth());
        um.addBook(new StockTotalBook());
        // The detail book checks warehouse access when the corp config enables it.
        um.addBook(new StockDetailBook().setEnableCWAccessCheck(CorpConfig.enableWHAccess(this)));
        StockNumLogAppend stockLog = new StockNumLogAppend();

        LotNo_AL bean = Application.getBean(this, LotNo_AL.class);
        // Collects the part codes of outgoing lot-tracked rows so each part's lot status is reset
        // once, even when the part appears on several rows.
        Set<String> items = new HashSet<>();

        cdsTranB.first();
        while (cdsTranB.fetch()) {
            cdsTranB.edit();
            // Each body row is un-finalized before its stock reversal is computed.
            cdsTranB.setValue("Final_", false);
            cdsTranB.post();

            String cwCode;
            double oriUP = cdsTranB.getDouble("OriUP_");
            double num;
            // The signs are the reverse of UpdateStatus1: an incoming row (Type_ true) now removes
            // Num_ from WHCode1_, and an outgoing row adds it back to WHCode0_. For example, an
            // incoming row with Num_ 5 gives num -5 in WHCode1_.
            if (cdsTranB.getBoolean("Type_")) {
                num = -cdsTranB.getDouble("Num_");
                cwCode = cdsTranH.getString("WHCode1_");
                // Incoming lot-tracked rows are reset one by one, passing the row's lot number,
                // quantity and status -1.
                if (bean.isUseLotNo(this, cdsTranB.getString("PartCode_"))) {
                    bean.updateNum_Status(tbNo, cdsTranB.getString("LotNo_"),
                            cdsTranB.getString("PartCode_"), cdsTranB.getDouble("Num_"), -1);
                }

            } else {
                num = cdsTranB.getDouble("Num_");
                cwCode = cdsTranH.getString("WHCode0_");

                // Outgoing lot-tracked parts are only collected here and reset after the loop.
                if (bean.isUseLotNo(this, cdsTranB.getString("PartCode_"))) {
                    items.add(cdsTranB.getString("PartCode_"));
                }
            }

            StockData stockData = um.add(new StockData());
            stockData.setDate(cdsTranH.getFastDate("TBDate_"));
            stockData.setPartCode(cdsTranB.getString("PartCode_"));
            stockData.setCwCode(cwCode);
            stockData.setStock(num);
            // AlAmount is num times OriUP_, so it carries num's sign; reversing an incoming 5 at
            // 2.0 gives -10.
            stockData.setAlNum(num).setAlAmount(num * oriUP);

            // 追加库存日志
            stockLog.append(this, cdsTranH.getString("TBNo_"), cdsTranH.getFastDate("TBDate_"),
                        cdsTranB.getString("PartCode_"), cwCode, num, 0);

            // Security codes are handled per row, using the row's It_ and Type_.
            if (isMenusSecurity) {
                isCwCodeAndAddStatus0(cdsTmp1, cdsTmp2, tbNo, cdsTranB.getString("It_"), cdsTranB.getBoolean("Type_"));
            }
        }

        // Each collected outgoing part gets one reset with status -1 for the whole document.
        for (String key : items) {
            bean.updateNum_Status(tbNo, key, -1);
        }

        // 更新每种料件对应的总计数量与日志
        um.execute();

        // 修改主档信息
        cdsTranB.first();
        // The header returns to draft with SyncStatus_ reset to 0 and the current user recorded as
        // editor.
        cdsTranH.edit();
        cdsTranH.setValue("Status_", 0);
        cdsTranH.setValue("Final_", false);
        cdsTranH.setValue("SyncStatus_", 0);
        cdsTranH.setValue("UpdateUser_", this.getUserCode());
        cdsTranH.setValue("UpdateDate_", new Datetime());
        cdsTranH.post();

        // 跨月单据加入库存回算队列
        if (cdsTranH.getFastDate("TBDate_").subtract(Datetime.DateType.Month, new FastDate()) < 0) {
            // Runs when subtract reports a negative month difference between TBDate_ and today,
            // that is, the document is dated in another month. A message group queues
            // QueueAutoTBCalStock for this number so the stock figures get recalculated.
            var group = new MessageGroup(this, Lang.as("拆装单跨月撤销库存回算") + tbNo);
            var queue = SpringBean.get(QueueAutoTBCalStock.class);
            group.addItem(queue.getToLocal(this, DataRow.of("TBNo_", tbNo)));
            group.start();
        }

        String tempStr = String.format(Lang.as("%s 撤消了已生效的拆装单据 %s"), this.getSession().getUserName(), tbNo);
        // The undo is written to the history log at the Year1 level with the user name and number.
        HistoryLevel.Year1.append(this, tempStr);
        return true;
    }

    /**
     * Undoes the security-code effects of one body row. partsecurity rows linked through ALNo_ and
     * ALIt_ go to Status_ 0 for an incoming row or 1 for an outgoing row, and the matching
     * transecurity rows lose Final_. Confirmation sets 1 and 2, so each code steps back one state.
     */
    private void isCwCodeAndAddStatus0(MysqlQuery ds, MysqlQuery ds2, String alNo, String alIt, boolean type) {
        ds.clear();
        ds.add("select * from %s", "partsecurity");
        ds.add("where CorpNo_='%s' and ALNo_='%s' and ALIt_='%s'", this.getCorpNo(), alNo, alIt);
        ds.open();
        while (ds.fetch()) {
            ds.edit();
            ds.setValue("Status_", type ? 0 : 1);
            ds.setValue("UpdateUser_", this.getUserCode());
            ds.setValue("UpdateDate_", new Datetime());
            ds.post();
        }

        ds2.clear();
        ds2.add("select * from %s", "transecurity");
        ds2.add("where CorpNo_='%s' and TBNo_='%s' and It_='%s'", this.getCorpNo(), alNo, alIt);
        ds2.open();
        while (ds2.fetch()) {
            ds2.edit();
            ds2.setValue("Final_", false);
            ds2.post();
        }
    }

    /**
     * Confirms a draft. It checks the finish permission, that the date is not in a later month,
     * that there is at least one outgoing and one incoming row, the scan counts, the closed month
     * and the status. It then finalizes the rows, recomputes OriAmount_, validates and records lot
     * numbers, posts stock and logs it with flag 1, updates security codes, and sets the header to
     * Status_ 1.
     */
    private boolean UpdateStatus1(MysqlQuery cdsTranH, MysqlQuery cdsTranB, String tbNo) throws DataException {
        OpenTranDetail(cdsTranH, cdsTranB, tbNo);

        PassportRecord ps = new PassportRecord(this, "stock.tran.al");
        DataValidateException.stopRun(Lang.as("您没有商品拆装单生效权限，不允许生效！"), !ps.isFinish());

        // Month starts are compared, so any date in the current month passes. If today is in
        // March, a TBDate_ of April 1 has a later month start and is rejected.
        if (cdsTranH.getDatetime("TBDate_").toMonthBof().after(new Datetime().toMonthBof())) {
            throw new DataValidateException(String.format(Lang.as("单据日期 %s 大于当月，不允许生效"), cdsTranH.getFastDate("TBDate_")));
        }

        // Both flags must become true: a confirmable document needs at least one Type_ true row
        // and at least one Type_ false row.
        boolean outStock = false;
        boolean inStock = false;
        cdsTranB.first();
        while (cdsTranB.fetch()) {
            if (cdsTranB.getBoolean("Type_")) {
                inStock = true;
            } else {
                outStock = true;
            }
        }
        DataValidateException.stopRun(Lang.as("没有出库资料，不允许生效！"), !outStock);
        DataValidateException.stopRun(Lang.as("没有入库资料，不允许生效！"), !inStock);

        //判断是否防伪码
        boolean isMenusSecurity = CusMenus.isOrderMenu(this, "FrmPartSecurity");
        MysqlQuery cdsTmp1 = null;
        MysqlQuery cdsTmp2 = null;
        if (isMenusSecurity) {
            cdsTmp1 = new MysqlQuery(this);
            cdsTmp2 = new MysqlQuery(this);
            // Scan counts are validated before anything is written.
            validatePartSecurity(tbNo);
        }

        TWHControl whs = TWHControl.getWHControl(this);
        // The closed-month check reads TBDate_ as stored, before the option below may replace it
        // with today.
        TAppACLockedSet.checkBusinessColse(this, cdsTranH.getFastDate("TBDate_").format("yyyyMM"));
        if (cdsTranH.getInt("Status_") == 1) {
            throw new DataValidateException(Lang.as("不可以重复确认单据！"));
        }
        if (cdsTranH.getInt("Status_") == -1) {
            throw new DataValidateException(Lang.as("不可以确认已作废单据！"));
        }
        cdsTranH.edit();
        // When this option is on, the stock month, lot dates and the cross-month queue check below
        // all use today's date.
        if (UpdateTBDateToEffectiveDate.isOn(this)) { // 根据选项决定是否将单据日期改为生效当天
            cdsTranH.setValue("TBDate_", new FastDate());
        }
        if (whs.equals(TWHControl.whcNone)) {
            cdsTranH.setValue("WHCode0_", Lang.as("仓库"));
            cdsTranH.setValue("WHCode1_", Lang.as("仓库"));
        }
        cdsTranH.post();

        String WHCode0 = cdsTranH.getString("WHCode0_");
        String WHCode1 = cdsTranH.getString("WHCode1_");
        // This throws instead of returning fail, so the whole status change is aborted.
        if (WHCode0.length() == 0 || WHCode1.length() == 0) {
            throw new DataValidateException(Lang.as("仓别不允许为空"));
        }

        //-------------------更库存月结档-------------------
        // 修改单据的item并进行单据日志追加
        UpdateManager um = new UpdateManager(this);
        // Uses TBDate_ after the optional reset to today.
        um.setBookMonth(cdsTranH.getDatetime("TBDate_").getYearMonth());
        um.addBook(new StockTotalBook());
        um.addBook(new StockDetailBook().setEnableCWAccessCheck(CorpConfig.enableWHAccess(this)));
        var stockLog = new StockNumLogAppend();

        LotNo_AL bean = Application.getBean(this, LotNo_AL.class);
        // Sums outgoing Num_ per lot-tracked part in first-seen order; two rows of part P with 3
        // and 4 give P to 7.
        var items = new LinkedHashMap<String, Double>();

        cdsTranB.first();
        while (cdsTranB.fetch()) {
            cdsTranB.edit();
            cdsTranB.setValue("Final_", true);
            // OriAmount_ is recomputed, replacing whatever Save stored; for example, OriUP_ 2.5
            // and Num_ 4 give 10.
            cdsTranB.setValue("OriAmount_", cdsTranB.getDouble("OriUP_")
                    * cdsTranB.getDouble("Num_"));
            cdsTranB.post();

            String cwCode;
            double oriUP = cdsTranB.getDouble("OriUP_");
            double num;
            if (cdsTranB.getBoolean("Type_")) {
                num = cdsTranB.getDouble("Num_");
                cwCode = cdsTranH.getString("WHCode1_");
                if (bean.isUseLotNo(this, cdsTranB.getString("PartCode_"))) {
                    // An incoming lot-tracked row must carry LotNo_. It is then saved as a lot
                    // entry with the document date, the quantity and WHCode1_.
                    if (Utils.isEmpty(cdsTranB.getString("LotNo_"))) {
                        throw new DataValidateException(String.format(Lang.as("商品 %s,%s 已启用批号管理，批号不允许为空！"), cdsTranB.getString("Desc_"), cdsTranB.getString("Spec_")));
                    }
                    bean.save(tbNo, cdsTranB.getString("LotNo_"), cdsTranH.getFastDate("TBDate_"),
                            cdsTranB.getString("PartCode_"), num, cwCode, "");
                }
            } else {
                num = -cdsTranB.getDouble("Num_");
                cwCode = cdsTranH.getString("WHCode0_");

                // Every lot-detail entry for this part on this document must be in WHCode0_. The
                // check runs for all outgoing rows, whether lot-tracked or not.
                EntityMany<LotNoDetailEntity> entityMany = EntityMany.open(this, LotNoDetailEntity.class, where -> {
                    where.eq("PartCode_", cdsTranB.getString("PartCode_")).eq("TBNo_", tbNo);
                });
                for (LotNoDetailEntity item : entityMany) {
                    if (!cwCode.equals(item.getCWCode_())) {
                        throw new DataValidateException(String.format(Lang.as("商品 %s,%s 单身明细仓别和批号明细仓别不一致，请重新选择批号！"), cdsTranB.getString("Desc_"), cdsTranB.getString("Spec_")));
                    }
                }

                if (bean.isUseLotNo(this, cdsTranB.getString("PartCode_"))) {
                    if (items.containsKey(cdsTranB.getString("PartCode_"))) {
                        // A repeated part adds its Num_ to the running total; a new part starts at
                        // its own Num_.
                        items.put(cdsTranB.getString("PartCode_"), items.get(cdsTranB.getString("PartCode_")) + cdsTranB.getDouble("Num_"));
                    } else {
                        items.put(cdsTranB.getString("PartCode_"), cdsTranB.getDouble("Num_"));
                    }
                }
            }

            StockData stockData = um.add(new StockData());
            stockData.setDate(cdsTranH.getFastDate("TBDate_"));
            stockData.setPartCode(cdsTranB.getString("PartCode_"));
            stockData.setCwCode(cwCode);
            stockData.setStock(num);
            // The incoming quantity is positive and the outgoing one negative, and the amount
            // follows the same sign.
            stockData.setAlNum(num).setAlAmount(num * oriUP);

            // 追加库存日志
            stockLog.append(this, cdsTranH.getString("TBNo_"), cdsTranH.getFastDate("TBDate_"),
                        cdsTranB.getString("PartCode_"), cwCode, num, 1);

            if (isMenusSecurity) {
                // Both warehouses are passed and the helper picks one by Type_; TBDate_ is passed
                // as its string form.
                isCwCodeAndAddStatus1(cdsTmp1, cdsTmp2, cdsTranH.getString("WHCode1_"), cdsTranH.getString("WHCode0_"), tbNo,
                        cdsTranB.getString("It_"), String.format("%s,%s", cdsTranB.getString("Desc_"), cdsTranB.getString("Spec_")),
                        cdsTranH.getString("TBDate_"), cdsTranB.getBoolean("Type_"), cdsTranH.getString("DeptCode_"), cdsTranB.getString("Remark_"));
            }
        }

        // checkLotNo receives the summed outgoing quantity, and the lot status is set to 1 only
        // when it returns true.
        for (String partCode : items.keySet()) {
            if (bean.checkLotNo(this, tbNo, partCode, items.get(partCode))) {
                bean.updateNum_Status(tbNo, partCode, 1);
            }
        }

        // 更新每种料件对应的总计数量与日志
        um.execute();

        // 修改主档信息
        cdsTranB.first();
        cdsTranH.edit();
        // The header is marked effective with Status_ 1 and Final_ true, and its sync status is
        // reset.
        cdsTranH.setValue("Status_", 1);
        cdsTranH.setValue("Final_", true);
        cdsTranH.setValue("SyncStatus_", 0);
        cdsTranH.setValue("UpdateUser_", this.getUserCode());
        cdsTranH.setValue("UpdateDate_", new Datetime());
        cdsTranH.post();

        // 跨月单据加入库存回算队列
        if (cdsTranH.getFastDate("TBDate_").subtract(Datetime.DateType.Month, new FastDate()) < 0) {
            // Same cross-month recalculation queue as in the reversal, under a different group
            // title.
            var group = new MessageGroup(this, Lang.as("拆装单跨月生效库存回算") + tbNo);
            var queue = SpringBean.get(QueueAutoTBCalStock.class);
            group.addItem(queue.getToLocal(this, DataRow.of("TBNo_", tbNo)));
            group.start();
        }

        String tempStr = String.format(Lang.as("%s 确认了草稿状态的拆装单据 %s"), this.getSession().getUserName(), tbNo);
        HistoryLevel.Year1.append(this, tempStr);
        return true;
    }

    /**
     * Applies one confirmed row to its scanned codes. An incoming row sets partsecurity Status_ 1
     * and moves the code to WHCode1_. An outgoing row requires each code to already be in WHCode0_
     * and sets Status_ 2. Every matching transecurity row then gets the date, the warehouse,
     * DeptCode_ as ObjCode_, any non-empty remark, and Final_ true.
     */
    private void isCwCodeAndAddStatus1(MysqlQuery ds, MysqlQuery ds2, String whCode1, String whCode0, String tbNo, String it, String descSpec, String tbDate, boolean type, String deptCode, String remark) throws DataValidateException {
        String cwCode = type ? whCode1 : whCode0;

        ds.clear();
        ds.add("select * from %s", "partsecurity");
        ds.add("where CorpNo_='%s' and ALNo_='%s' and ALIt_='%s'", this.getCorpNo(), tbNo, it);
        ds.open();
        while (ds.fetch()) {
            // Only outgoing rows are compared with the code's current warehouse; incoming rows
            // overwrite it below.
            if (!type && !cwCode.equals(ds.getString("CWCode_"))) {
                throw new DataValidateException(String.format(Lang.as("商品[%s]二者仓别不一致，不允许生效！"), descSpec));
            }

            ds.edit();
            ds.setValue("Status_", type ? 1 : 2);
            if (type) {
                ds.setValue("CWCode_", cwCode);
            }
            ds.setValue("UpdateUser_", this.getUserCode());
            ds.setValue("UpdateDate_", new Datetime());
            ds.post();
        }

        ds2.clear();
        ds2.add("select * from %s", "transecurity");
        ds2.add("where CorpNo_='%s' and TBNo_='%s' and It_='%s'", this.getCorpNo(), tbNo, it);
        ds2.open();
        while (ds2.fetch()) {
            ds2.edit();
            ds2.setValue("TBDate_", tbDate);
            ds2.setValue("CWCode_", cwCode);
            ds2.setValue("ObjCode_", deptCode);
            // An empty body remark keeps the remark already on the scan record.
            if (!"".equals(remark)) {
                ds2.setValue("Remark_", remark);
            }
            ds2.setValue("Final_", true);
            ds2.post();
        }
    }

    /**
     * Checks that each body row with scans in transecurity has exactly Num_ scans; for example,
     * Num_ 3 with 2 scans is rejected. A row with no scans fails only when its part has any
     * partsecurity record in the corp.
     */
    private void validatePartSecurity(String tbNo) throws DataValidateException {
        MysqlQuery dsB = new MysqlQuery(this);
        dsB.add("select TBNo_,It_,PartCode_,Num_,Desc_,Spec_ from %s", "TranD2B");
        dsB.add("where CorpNo_='%s' and TBNo_='%s'", this.getCorpNo(), tbNo);
        dsB.open();

        MysqlQuery dsPart = new MysqlQuery(this);
        // Counts scans per document row, grouped by TBNo_ and It_, for lookup with locate.
        dsPart.add("select TBNo_,It_,PartCode_,count(*) as ScanNum from %s", "transecurity");
        dsPart.add("where CorpNo_='%s' and TBNo_='%s'", this.getCorpNo(), tbNo);
        dsPart.add("group by TBNo_,It_");
        dsPart.open();

        // One query object is reused for every existsScan call in the loop.
        MysqlQuery ds = new MysqlQuery(this);
        while (dsB.fetch()) {
            String partCode = dsB.getString("PartCode_");
            if (dsPart.locate("TBNo_;It_", dsB.getString("TBNo_"), dsB.getString("It_"))) {
                int num = dsB.getInt("Num_");
                int scanNum = dsPart.getInt("ScanNum");
                if (num != scanNum) {
                    throw new DataValidateException(String.format(Lang.as("%s-%s 商品[%s,%s] 拆装数量 %s 已扫描数量 %s，二者不一致，不允许生效！"), tbNo, dsB.getString("It_"), dsB.getString("Desc_"), dsB.getString("Spec_"), num, scanNum));
                }
            } else {
                //无拆装扫描，则判断防伪码管理界面有无关联
                if (existsScan(ds, partCode)) {
                    throw new DataValidateException(String.format(Lang.as("%s-%s 商品[%s,%s] 还未扫描，不允许生效！"), tbNo, dsB.getString("It_"), dsB.getString("Desc_"), dsB.getString("Spec_")));
                }
            }
        }
    }

    /**
     * Returns true when the corp has at least one partsecurity record for the part. The maximum of
     * one row is enough for an existence test.
     */
    private boolean existsScan(MysqlQuery ds, String partCode) {
        ds.clear();
        ds.setMaximum(1);
        ds.add("select * from %s where CorpNo_='%s' and PartCode_='%s'",
                "partsecurity", this.getCorpNo(), partCode);
        ds.open();
        return !ds.eof();
    }

    /**
     * Voids a document. It needs the recycle permission and rejects a document that is already
     * void or has Final_ true. It then sets Status_ -1, detaches security codes and their scan
     * records when the security menu is ordered, and removes the document's lot data through
     * LotNo_AL.
     */
    private boolean UpdateStatus3(MysqlQuery cdsTranH, MysqlQuery cdsTranB, String ATBNo) throws TBNoNotFindException, DataValidateException {
        OpenTranDetail(cdsTranH, cdsTranB, ATBNo);

        PassportRecord ps = new PassportRecord(this, "stock.tran.al");
        DataValidateException.stopRun(Lang.as("您没有商品拆装单作废权限，不允许作废！"), !ps.isRecycle());

        if (cdsTranH.getInt("Status_") == -1) {
            throw new DataValidateException(Lang.as("不可以重复作废单据！"));
        }
        // The check uses Final_, not Status_. An effective document must first go through
        // UpdateStatus0, which clears Final_; DeleteAL calls them in that order.
        if (cdsTranH.getBoolean("Final_")) {
            throw new DataValidateException(Lang.as("您不可以直接作废已生效的单据！"));
        }
        cdsTranH.edit();
        cdsTranH.setValue("Status_", -1);
        cdsTranH.setValue("SyncStatus_", 0);
        cdsTranH.setValue("UpdateUser_", this.getUserCode());
        cdsTranH.setValue("UpdateDate_", new Datetime());
        cdsTranH.post();

        if (CusMenus.isOrderMenu(this, "FrmPartSecurity")) {
            MysqlQuery ds = new MysqlQuery(this);
            while (cdsTranB.fetch()) {
                changePartSecurity(ATBNo, cdsTranB.getString("It_"), cdsTranB.getBoolean("Type_"));
                // An empty security code makes deleteTransecurity remove every scan record of the
                // row.
                deleteTransecurity(ds, ATBNo, cdsTranB.getString("It_"), "");
            }
        }

        //作废时删除该单的批号数据
        LotNo_AL bean = Application.getBean(this, LotNo_AL.class);
        // Lot data is deleted for the whole number, whatever the rows' types.
        bean.delete(this, ATBNo);

        String tempStr = String.format(Lang.as("%s 作废了草稿状态的拆装单据 %s"), this.getSession().getUserName(), ATBNo);
        HistoryLevel.Year1.append(this, tempStr);
        return true;
    }

    /**
     * Unlinks the row's codes by clearing ALNo_, ALIt_ and ALType_. For incoming rows it also
     * clears PartCode_ and CWCode_, because an incoming scan binds the code to the part. Status_
     * is left unchanged.
     */
    private void changePartSecurity(String alNo, String alIt, boolean type) {
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s", "partsecurity");
        ds.add("where CorpNo_='%s' and ALNo_='%s' and ALIt_='%s'", this.getCorpNo(), alNo, alIt);
        ds.open();
        while (ds.fetch()) {
            ds.edit();
            ds.setValue("ALNo_", "");
            ds.setValue("ALIt_", 0);
            ds.setValue("ALType_", "");
            if (type) {
                ds.setValue("PartCode_", "");
                ds.setValue("CWCode_", "");
            }
            ds.setValue("UpdateUser_", this.getUserCode());
            ds.setValue("UpdateDate_", new Datetime());
            ds.post();
        }
    }

    /**
     * 拆装单增加
     */
    public boolean append() throws TBNoNotFindException, DataValidateException {
        // Uses the same ERP-sync guard as Save, but throws instead of returning fail. Save repeats
        // the check inside its transaction.
        boolean syncErp = EnableSyncERP.isOn(this);
        if (dataIn().head().exists("SyncERPToVine")) {
            syncErp = false;
        }

        if (syncErp) {
            throw new DataValidateException("您已启动与ERP软件同步，不能再执行此操作！");
        }
        return this.Save();
    }

    /**
     * 拆装单修改
     */
    public boolean modify() throws TBNoNotFindException, DataValidateException {
        // Same as append. Both delegate to Save, which decides between create and update from
        // TBNo_ and the stored header.
        boolean syncErp = EnableSyncERP.isOn(this);
        if (dataIn().head().exists("SyncERPToVine")) {
            syncErp = false;
        }

        if (syncErp) {
            throw new DataValidateException("您已启动与ERP软件同步，不能再执行此操作！");
        }
        return this.Save();
    }

    /**
     * 更新单据的状态（作废、撤销、生效）
     */
    public boolean update_status() throws DataException {
        // Status_ in head is the target state: -1 voids, 0 returns to draft, 1 confirms. Any other
        // value throws inside the transaction.
        int status = this.dataIn().head().getInt("Status_");
        String tbNo = this.dataIn().head().getString("TBNo_");

        MysqlQuery cdsTranH = new MysqlQuery(this);
        MysqlQuery cdsTranB = new MysqlQuery(this);
        boolean result = false;
        // All status work and its checks share one transaction. It is committed only when the
        // helper returns true, and the helpers throw on any rejection.
        try (Transaction tx = new Transaction(this)) {
            boolean syncErp = EnableSyncERP.isOn(this);
            if (dataIn().head().exists("SyncERPToVine")) {
                syncErp = false;
            }

            if (syncErp) {
                throw new DataValidateException("您已启动与ERP软件同步，不能再执行此操作！");
            }

            switch (status) {
                // 转为作废
                case -1:
                    result = UpdateStatus3(cdsTranH, cdsTranB, tbNo);
                    break;
                // 转为草稿
                case 0:
                    // The lock call is made only for the two transitions that post stock, not for
                    // voiding.
                    DitengCommon.mrNotFinishLock(this);
                    result = UpdateStatus0(cdsTranH, cdsTranB, tbNo);
                    break;
                // 转为生效
                case 1:
                    DitengCommon.mrNotFinishLock(this);
                    result = UpdateStatus1(cdsTranH, cdsTranB, tbNo);
                    break;
                default:
                    throw new DataValidateException(Lang.as("错误的调用方式，NewStatus = ") + Utils.intToStr(status));
            }
            if (result) {
                tx.commit();
            }
        }

        // Follow-up work runs after the transaction closes and only on success. cdsTranH and
        // cdsTranB still hold the rows the helper loaded.
        if (result) {
            // 向ERP回传单据
            var pluginsOne = PluginFactory.getPlugin(this, Plugin_SearchU9.class);
            if (pluginsOne.isPresent()) {
                pluginsOne.get().syncToU9(this, tbNo, status);
            }

            // Maps the numeric target to the accounting state enum; the default branch cannot be
            // reached after the earlier switch.
            AcSourceDataEntity.TbStateEnum state = switch (status) {
                case -1 -> AcSourceDataEntity.TbStateEnum.作废;
                case 0 -> AcSourceDataEntity.TbStateEnum.草稿;
                case 1 -> AcSourceDataEntity.TbStateEnum.生效;
                default -> throw new DataValidateException("Unexpected value: " + status);
            };

            // 向财务部发送单据抛转队列
            cdsTranB.first();
            // The accounting queue message is sent only when the document has at least one body
            // row and a transfer bean exists.
            if (!cdsTranB.eof()) {
                ITransferAcc bean = ITransferAcc.getBean(TBType.AL);
                if (bean != null)
                    bean.sendToAccQueue(this, tbNo, cdsTranH.getFastDate("TBDate_"), TBType.AL, state);
            }

            // Cost-price work is queued for confirm and revert only, and only under moving
            // weighted average costing.
            if (status == 0 || status == 1) {
                // 成本计算方式为移动加权平均时，加入成本单价队列
                CostCalMethod.CostCalMethodEnum method = CostCalMethod.getMethod(this);
                if (method == CostCalMethod.CostCalMethodEnum.移动加权平均) {
                    var data = new CostPriceData(tbNo, status);
                    var queue = SpringBean.get(QueueCostPrice.class);
                    queue.appendToLocal(this, data);
                }
            }
        }
        return true;
    }

    /**
     * Fills dataOut for printing: header fields with names resolved, and body rows copied field by
     * field. A missing header leaves the head unfilled, but body rows are still loaded.
     */
    public boolean GetPrintReport1() throws DataValidateException {
        String ATBNo = dataIn().head().getString("TBNo_");
        if ("".equals(ATBNo))
            throw new DataValidateException(Lang.as("单据编号不允许为空!"));

        DataRow cdsTranH = dataOut().head();
        DataSet cdsTranB = dataOut();

        ReportOptions CommonData = new ReportOptions(this);

        MysqlQuery cdsTmp = new MysqlQuery(this);
        cdsTmp.add("select TBDate_,TBNo_,DeptCode_,AppUser_,UpdateUser_,Remark_, SalesCode_,WHCode0_,WHCode1_,ManageNo_ from %s where CorpNo_=N'%s' and TBNo_=N'%s'",
                "TranD2H", this.getCorpNo(), ATBNo);
        cdsTmp.open();
        // Reads the header from cdsTmp and writes to dataOut's head, so the query can be reused
        // for the body afterwards.
        if (!cdsTmp.eof()) {
            cdsTranH.setValue("TBDate_", cdsTmp.getFastDate("TBDate_"));
            cdsTranH.setValue("TBNo_", cdsTmp.getString("TBNo_"));
            cdsTranH.setValue("DeptCode_", cdsTmp.getString("DeptCode_"));
            // 获取部门名称
            var findDeptBatch = EntityQuery.findBatch(this, DeptEntity.class);
            String deptName = findDeptBatch.getOrDefault(DeptEntity::getName_, cdsTranH.getString("DeptCode_"));
            cdsTranH.setValue("DeptName_", deptName);
            cdsTranH.setValue("ManageNo_", cdsTmp.getString("ManageNo_"));
            cdsTranH.setValue("CorpName_", CommonData.getCorpName());
            cdsTranH.setValue("Remark_", cdsTmp.getString("Remark_"));
            // 打印人员
            cdsTranH.setValue("PrintUser", this.getSession().getUserName());
            // 申请人
            String appUser = cdsTmp.getString("AppUser_");
            // In the printed head, AppUser_ and SalesCode_ hold display names instead of codes;
            // AppUser_, UserName_ and AppName all get the applicant's name.
            cdsTranH.setValue("AppUser_", userList.getName(appUser));
            cdsTranH.setValue("UserName_",userList.getName(appUser));
            cdsTranH.setValue("AppName", userList.getName(appUser));

            // 业务员
            String salesCode = cdsTmp.getString("SalesCode_");
            cdsTranH.setValue("SalesCode_", userList.getName(salesCode));
            cdsTranH.setValue("SalesName_", userList.getName(salesCode));
            // 单据更改人
            String updateUser = cdsTmp.getString("UpdateUser_");
            cdsTranH.setValue("UpdateName", userList.getName(updateUser));
            // 仓库
            cdsTranH.setValue("WHCode0_", cdsTmp.getString("WHCode0_"));
            cdsTranH.setValue("WHCode1_", cdsTmp.getString("WHCode1_"));
        }

        cdsTmp.clear();
        cdsTmp.add("select TBNo_,It_,PartCode_,CurStock_,Desc_,Spec_,Unit_,Num_,OriUP_,OriAmount_,Remark_,Final_,Type_ from %s where CorpNo_=N'%s' and TBNo_=N'%s'",
                "TranD2B", this.getCorpNo(), ATBNo);
        cdsTmp.open();
        // Walks with eof and next instead of fetch, appending one output row per body row.
        while (!cdsTmp.eof()) {
            cdsTranB.append();
            cdsTranB.current().copyValues(cdsTmp.current(), new String[]{"TBNo_", "It_",
                    "PartCode_", "Desc_", "Spec_", "Unit_",
                    "Num_", "Type_", "Remark_", "OriUP_", "OriAmount_"});
            // When the user's price setting is upHide, unit prices and amounts print as 0.
            if (CommonData.getShowInUP() == UserPriceControlEnum.upHide) {
                cdsTranB.setValue("OriUP_", 0).setValue("OriAmount_", 0);
            }
            cdsTranB.post();
            cdsTmp.next();
        }
        return true;
    }

    /**
     * 修复未生效单据的财务账簿数据
     */
    public boolean RepairAL() throws DataException {
        // Collects errors in err and raises them together through checkErrors. A Final_ document
        // or an unknown number is reported; otherwise the accounting book data for the number is
        // deleted through FinanceTools.
        ErrorListException err = new ErrorListException();

        String TBNo = "";

        TBNo = dataIn().head().getString("TBNo_");

        BuildQuery f = new BuildQuery(this);
        f.byField("CorpNo_", this.getCorpNo());
        f.byField("TBNo_", TBNo);
        f.add("select * from %s", "TranD2H");
        f.open();

        // Reads the opened result through f.dataSet(), positioned on the first matching header.
        if (!f.dataSet().eof()) {
            if (f.dataSet().getBoolean("Final_"))
                err.add(Lang.as("此单已确认，不需修复！"));
            else {
                // 删除该单的财务账簿数据
                if (!FinanceTools.deleteAccBook(this, TBNo))
                    err.add(Lang.as("此单修复失败，请重新修复！"));

            }
        } else
            err.add(Lang.as("此单号未找到，不允许修复，请核查！"));

        err.checkErrors();
        return true;
    }

    /**
     * 复制商品拆装单
     */
    public boolean copyTBNo() throws DataValidateException {
        // Copies a document into a new draft with a new number, today's date, status 0 and the
        // current user as applicant and editor. Selected header fields and every body row are
        // copied, and the new number is returned in head TBNo_. A missing source header or an
        // empty body throws before tx.commit.
        try (Transaction tx = new Transaction(this)) {
            String tbNo = dataIn().head().getString("TBNo_");

            BuildQuery f1 = new BuildQuery(this);
            f1.setMaximum(1);
            f1.byField("CorpNo_", this.getCorpNo());
            f1.byField("TBNo_", tbNo);
            f1.add("select * from %s ", "TranD2H");
            MysqlQuery ds1 = f1.open();
            if (ds1.eof()) {
                throw new DataValidateException(String.format(Lang.as("不存在单据编号为 %s 的历史拆装单，无法复制！"), tbNo));
            }

            BuildQuery f2 = new BuildQuery(this);
            // The maximum of 0 opens an empty result that serves only as the target for appending
            // the new header.
            f2.setMaximum(0);
            f2.byField("CorpNo_", this.getCorpNo());
            f2.add("select * from %s ", "TranD2H");
            MysqlQuery ds2 = f2.open();

            ds2.append();
            ds2.copyRecord(ds1.current(), new String[]{"CorpNo_", "TB_", "DeptCode_",
                    "ManageNo_", "Remark_", "WHCode0_", "WHCode1_", "SalesCode_"});
            ds2.setValue("ID_", Utils.newGuid());
            // The copy always gets a new number; the source number is only used for the lookups.
            ds2.setValue("TBNo_", BuildTBNo.CreateOfTB(this, TBType.AL));
            // 单据日期取当天
            ds2.setValue("TBDate_", new FastDate());
            ds2.setValue("Status_", 0);
            ds2.setValue("Final_", false);
            ds2.setValue("UpdateKey_", Utils.newGuid());
            ds2.setValue("AppUser_", this.getUserCode());
            ds2.setValue("AppDate_", new Datetime());
            ds2.setValue("UpdateUser_", this.getUserCode());
            ds2.setValue("UpdateDate_", new Datetime());
            ds2.post();
            dataOut().head().setValue("TBNo_", ds2.getString("TBNo_"));

            BuildQuery f3 = new BuildQuery(this);
            f3.byField("CorpNo_", this.getCorpNo());
            f3.byField("TBNo_", tbNo);
            f3.add("select * from %s", "TranD2B");
            MysqlQuery ds3 = f3.open();
            if (ds3.eof()) {
                throw new DataValidateException(String.format(Lang.as("单据编号为 %s 的拆装单不存在单身信息，无法复制！"), tbNo));
            }
            // The warehouse codes come from the copied header and pick which warehouse each row's
            // current stock is read from.
            String whCode0 = ds2.getString("WHCode0_");
            String whCode1 = ds2.getString("WHCode1_");

            BuildQuery f4 = new BuildQuery(this);
            f4.setMaximum(0);
            f4.byField("CorpNo_", this.getCorpNo());
            f4.add("select * from %s", "TranD2B");
            MysqlQuery ds4 = f4.open();

            ds3.first();
            while (ds3.fetch()) {
                ds4.append();
                // It_ is copied, so row numbers match the source. LotNo_ is not copied, and
                // CurStock_ is recomputed below.
                ds4.copyRecord(ds3.current(), new String[]{"CorpNo_", "It_", "PartCode_",
                        "Type_", "Desc_", "Spec_", "Unit_",
                        "Num_", "OriUP_", "OriAmount_", "Remark_"});
                ds4.setValue("TBNo_", ds2.getString("TBNo_"));
                ds4.setValue("Final_", false);
                ds4.setValue("UpdateKey_", Utils.newGuid());
                String cwCode = ds4.getBoolean("Type_") ? whCode1 : whCode0; // 1为入库，取whCode1； 0为出库，取whCode0

                // 取当前库存
                ds4.setValue("CurStock_", GetStockDetail.getStockNum(this, ds4.getString("PartCode_"), cwCode));

                ds4.post();
            }
            tx.commit();
        }
        return true;
    }

    /**
     * 更新库存
     *
     * @return 是否成功
     * @throws DataValidateException 数据检查错误
     */
    public boolean updateStock() throws DataValidateException {
        // Overwrites CurStock_ on every body row of the document whose PartCode_ matches an input
        // row. Rows sharing a part all get that input row's value, and a later input row for the
        // same part wins.
        DataRow headIn = this.dataIn().head();
        DataSet dataIn = this.dataIn();
        String tbNo = headIn.getString("TBNo_");
        DataValidateException.stopRun(Lang.as("单据编号不允许为空！"), tbNo, "");

        MysqlQuery ds = new MysqlQuery(this);
        // Each input row must carry a part code; an empty code stops the whole run.
        while (dataIn.fetch()) {
            String partCode = dataIn.getString("PartCode_");
            DataValidateException.stopRun(Lang.as("需更新库存的商品料号不允许为空！"), partCode, "");

            double curStock = dataIn.getDouble("CurStock_");

            ds.clear();
            ds.add("select * from %s", "TranD2B");
            ds.add("where CorpNo_='%s' and TBNo_='%s' and PartCode_='%s'", this.getCorpNo(), tbNo, partCode);
            ds.open();
            while (ds.fetch()) {
                ds.edit();
                ds.setValue("CurStock_", curStock);
                ds.post();
            }
        }
        return true;
    }

    /**
     * 防伪码新增
     *
     * @return 是否成功
     * @throws DataValidateException 数据检查错误
     */
    public boolean appendSecurityAL() throws DataValidateException {
        // Records one scanned security code against a document row. Type_ "in" registers or
        // rebinds the code through appendALIn after a character check; any other value goes
        // through appendALOut.
        DataRow headIn = this.dataIn().head();
        DataValidateException.stopRun(Lang.as("防伪码不允许为空！"), !headIn.hasValue("SecurityCode_"));
        DataValidateException.stopRun(Lang.as("拆装单号不允许为空！"), !headIn.hasValue("ALNo_"));

        String securityCode = headIn.getString("SecurityCode_");
        String alNo = headIn.getString("ALNo_");
        String alIt = headIn.getString("ALIt_");
        String partCode = headIn.getString("PartCode_");
        String type = headIn.getString("Type_"); //入库in，出库out

        // The character check applies only to incoming scans, where a new code may be inserted.
        if ("in".equals(type)) {
            if (securityCode.contains("&") || securityCode.contains("^") || securityCode.contains("\\")
                    || securityCode.contains("%") || securityCode.contains("\ufffd") || securityCode.contains(",")
                    || securityCode.contains("'")) {
                throw new DataValidateException(Lang.as("防伪码包含特殊符号，请重新扫描！"));
            }
            appendALIn(securityCode, alNo, alIt, partCode, type);
        } else {
            appendALOut(securityCode, alNo, alIt, type);
        }
        return true;
    }

    /**
     * An outgoing scan needs an existing code with Status_ 1, which incoming confirmation sets. It
     * also needs no open draft scan (Final_ 0) and a body row on this document with that It_ and
     * the code's bound part. The code is then linked to the row and the scan is logged.
     */
    private void appendALOut(String securityCode, String alNo, String alIt, String type) throws DataValidateException {
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s", "partsecurity");
        ds.add("where CorpNo_='%s'", this.getCorpNo());
        ds.add("and SecurityCode_='%s'", securityCode);
        ds.open();

        DataValidateException.stopRun(Lang.as("出库失败，不存在此防伪码！"), ds.eof());
        DataValidateException.stopRun(Lang.as("该防伪码还未入库，不允许进行出货扫描！"), ds.getInt("Status_") != 1);

        MysqlQuery dsTran = new MysqlQuery(this);
        dsTran.add("select * from %s", "transecurity");
        dsTran.add("where CorpNo_='%s' and SecurityCode_='%s' and Final_=0", this.getCorpNo(), securityCode);
        dsTran.setMaximum(1);
        dsTran.open();
        if (!dsTran.eof()) {
            // Any unconfirmed scan record for the code, on any document, blocks a second scan.
            throw new DataValidateException(String.format(Lang.as("此防伪码 %s 已存在草稿单据%s，不允许重复扫描！"), securityCode, dsTran.getString("TBNo_")));
        }

        MysqlQuery dsBC = new MysqlQuery(this);
        dsBC.add("select * from %s", "TranD2B");
        // The comparison uses the part already bound to the code, not a part sent by the client.
        dsBC.add("where CorpNo_='%s' and TBNo_='%s' and It_='%s' and PartCode_='%s'", this.getCorpNo(), alNo, alIt, ds.getString("PartCode_"));
        dsBC.open();
        DataValidateException.stopRun(String.format(Lang.as("该防伪码 %s 对应商品与当前扫描商品不一致！"), securityCode), dsBC.eof());

        ds.edit();
        ds.setValue("ALNo_", alNo);
        ds.setValue("ALIt_", alIt);
        ds.setValue("ALType_", type);
        ds.setValue("UpdateUser_", this.getUserCode());
        ds.setValue("UpdateDate_", new Datetime());
        ds.post();

        //记录出货扫码
        addTransecurity(alNo, alIt, securityCode, ds.getString("PartCode_"));
    }

    /**
     * For an incoming scan, an existing code must not be at Status_ 1 or 3, must have no draft
     * scan and must not be bound to another part; an unknown code is inserted. Either way the code
     * is bound to partCode with Status_ 0, linked to the row, and logged.
     */
    private void appendALIn(String securityCode, String alNo, String alIt, String partCode, String type) throws DataValidateException {
        //本身数据集
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s", "partsecurity");
        ds.add("where CorpNo_='%s'", this.getCorpNo());
        ds.add("and SecurityCode_='%s'", securityCode);
        ds.open();

        if (!ds.eof()) {
            DataValidateException.stopRun(Lang.as("此防伪码已扫描，不允许重复扫描！"), ds.getInt("Status_") == 1);
            DataValidateException.stopRun(Lang.as("此防伪码已报废，不允许扫描！"), ds.getInt("Status_") == 3);
            MysqlQuery dsTran = new MysqlQuery(this);
            dsTran.add("select * from %s", "transecurity");
            dsTran.add("where CorpNo_='%s' and SecurityCode_='%s' and Final_=0", this.getCorpNo(), securityCode);
            dsTran.setMaximum(1);
            dsTran.open();
            if (!dsTran.eof()) {
                throw new DataValidateException(String.format(Lang.as("此防伪码 %s 已存在草稿单据%s，不允许重复扫描！"), securityCode, dsTran.getString("TBNo_")));
            }

            // An empty PartCode_ means the code is unbound and accepts any part.
            if (!"".equals(ds.getString("PartCode_")) && !partCode.equals(ds.getString("PartCode_"))) {
                throw new DataValidateException(String.format(Lang.as("该条码已绑定商品编号%s，不允许扫描！"), ds.getString("PartCode_")));
            }
            ds.edit();
        } else {
            ds.append();
            ds.setValue("CorpNo_", this.getCorpNo());
            ds.setValue("SecurityCode_", securityCode);
            ds.setValue("AppUser_", this.getUserCode());
            ds.setValue("AppDate_", new Datetime());
        }

        ds.setValue("PartCode_", partCode);
        ds.setValue("Status_", 0);
        ds.setValue("ALNo_", alNo);
        ds.setValue("ALIt_", alIt);
        ds.setValue("ALType_", type);
        ds.setValue("UpdateUser_", this.getUserCode());
        ds.setValue("UpdateDate_", new Datetime());
        ds.post();

        //记录入库扫码
        addTransecurity(alNo, alIt, securityCode, partCode);
    }

    /**
     * Inserts one transecurity row per document, row and code, taking the date, DeptCode_ as
     * ObjCode_, and TB_ from the header. An existing row with the same key is left as is, so
     * repeated calls add no duplicates.
     */
    private void addTransecurity(String alNo, String alIt, String securityCode, String partCode) {
        String corpNo = this.getCorpNo();
        MysqlQuery dsH = new MysqlQuery(this);
        dsH.add("select * from %s where CorpNo_='%s' and TBNo_='%s'", "TranD2H", corpNo, alNo);
        dsH.open();

        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s where CorpNo_='%s' and TBNo_='%s'", "transecurity", corpNo, alNo);
        ds.add("and It_='%s' and SecurityCode_='%s'", alIt, securityCode);
        ds.setMaximum(1);
        ds.open();
        if (ds.eof()) {
            ds.append();
            ds.setValue("CorpNo_", corpNo);
            ds.setValue("TBDate_", dsH.getString("TBDate_"));
            ds.setValue("ObjCode_", dsH.getString("DeptCode_"));
            ds.setValue("TB_", dsH.getString("TB_"));
            ds.setValue("TBNo_", alNo);
            ds.setValue("It_", alIt);
            ds.setValue("PartCode_", partCode);
            ds.setValue("SecurityCode_", securityCode);
            ds.post();
        }
    }

    /**
     * 防伪码删除
     *
     * @return 是否成功
     * @throws DataValidateException 数据检查错误
     */
    public boolean deleteSecurityAL() throws DataValidateException {
        // Takes back a scan while the document is not effective. It removes the matching scan
        // record, then unlinks the code, also clearing the part and warehouse when the scan was
        // incoming.
        DataRow headIn = this.dataIn().head();
        DataValidateException.stopRun(Lang.as("防伪码不允许为空！"), !headIn.hasValue("SecurityCode_"));

        String securityCode = headIn.getString("SecurityCode_");
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s", "partsecurity");
        ds.add("where CorpNo_='%s'", this.getCorpNo());
        ds.add("and SecurityCode_='%s'", securityCode);
        ds.open();

        DataValidateException.stopRun(Lang.as("退回失败，不存在此防伪码！"), ds.eof());
        String alNo = ds.getString("ALNo_");
        DataValidateException.stopRun(Lang.as("退回失败，请先扫描再进行退回操作！"), "".equals(ds.getString("ALNo_")));

        MysqlQuery dsAL = new MysqlQuery(this);
        dsAL.add("select Status_ from %s", "TranD2H");
        dsAL.add("where CorpNo_='%s' and TBNo_='%s'", this.getCorpNo(), alNo);
        dsAL.open();
        DataValidateException.stopRun(String.format(Lang.as("拆装单 %s 不存在，无法删除防伪码！"), alNo), dsAL.eof());
        // Only Status_ 1 blocks the removal; draft and voided documents allow it.
        DataValidateException.stopRun(String.format(Lang.as("拆装单 %s 已生效，不允许删除防伪码！"), alNo), dsAL.getInt("Status_") == 1);

        //删除记录的防伪码数据
        MysqlQuery ds2 = new MysqlQuery(this);
        // The scan record is removed using the row link stored on the code, before that link is
        // cleared below.
        deleteTransecurity(ds2, alNo, ds.getString("ALIt_"), securityCode);

        String alType = ds.getString("ALType_");
        ds.edit();
        if ("in".equals(alType)) {
            ds.setValue("PartCode_", "");
            ds.setValue("CWCode_", "");
        }
        ds.setValue("ALNo_", "");
        ds.setValue("ALIt_", 0);
        ds.setValue("ALType_", "");
        ds.setValue("UpdateUser_", this.getUserCode());
        ds.setValue("UpdateDate_", new Datetime());
        ds.post();
        return true;
    }

    /**
     * Deletes the scan records of one document row. An empty securityCode removes every code on
     * the row; otherwise only that code is removed.
     */
    private void deleteTransecurity(MysqlQuery ds, String tbNo, String It, String securityCode) {
        ds.clear();
        ds.add("select * from %s", "transecurity");
        ds.add("where CorpNo_='%s' and TBNo_='%s' and It_='%s'", this.getCorpNo(), tbNo, It);
        if (!"".equals(securityCode))
            ds.add("and SecurityCode_='%s'", securityCode);
        ds.open();

        while (ds.fetch()) {
            ds.delete();
        }
    }

    /**
     * 生成拆装报损单
     */
    @DataValidate(value = "TBNo_", message = "拆装单号不允许为空！")
    public boolean createBR() throws TBNoNotFindException, DataValidateException {
        // Builds a draft TBType.BR document from an effective one: a header in TranC2H and one
        // TranC2B row per incoming (Type_ 1) row. The rows are priced at the part's ListUP_ and
        // use WHCode1_. The new number is returned in head TBNo_.
        String tbNo = this.dataIn().head().getString("TBNo_");
        MysqlQuery dsALH = new MysqlQuery(this);
        dsALH.add("select * from %s where CorpNo_='%s' and TBNo_='%s'", "TranD2H", this.getCorpNo(), tbNo);
        dsALH.open();
        if (dsALH.eof()) {
            throw new TBNoNotFindException(tbNo);
        }

        int status = dsALH.getInt("Status_");
        if (status != 1) {
            throw new DataValidateException(String.format(Lang.as("拆装单 %s 不是生效状态，不允许生成报损单！"), tbNo));
        }

        MysqlQuery dsALB = new MysqlQuery(this);
        // The inner joins drop incoming rows whose part has no PartInfo row or no StockNum row for
        // the current month in WHCode1_. CurStock_ is that stock figure.
        dsALB.add("select b.PartCode_,b.Num_,b.Remark_,s.Stock_ as CurStock_,p.Desc_,p.Spec_,p.Unit_,p.ListUP_");
        dsALB.add("from %s b", "TranD2B");
        dsALB.add("inner join %s p on p.CorpNo_=b.CorpNo_ and p.Code_=b.PartCode_", "PartInfo");
        // YM_ comes from today's year-month, not from the document date.
        dsALB.add("inner join %s s on s.CorpNo_=b.CorpNo_ and s.PartCode_=b.PartCode_ and s.YM_=%s and s.CWCode_='%s'", "StockNum", new FastDate().getYearMonth(), dsALH.getString("WHCode1_"));
        dsALB.add("where b.CorpNo_='%s' and b.TBNo_='%s' and b.Type_=1", this.getCorpNo(), tbNo);
        // The source rows are read before the transaction begins, and read-only since they are
        // only copied.
        dsALB.openReadonly();

        try (Transaction tx = new Transaction(this)) {
            //生成报损单
            String brNo = BuildTBNo.CreateOfTB(this, TBType.BR);
            MysqlQuery dsBRH = new MysqlQuery(this);
            // The select uses the newly drawn number and serves as the target for appending the
            // header.
            dsBRH.add("select * from %s where CorpNo_='%s' and TBNo_='%s'", "TranC2H", this.getCorpNo(), brNo);
            dsBRH.open();
            dsBRH.append();
            // Fixed defaults: CNY at rate 1, zero totals and tax, draft status, and PayType_ 1.
            dsBRH.setValue("CorpNo_", this.getCorpNo()).setValue("TBNo_", brNo).setValue("TB_", TBType.BR.name());
            dsBRH.setValue("TBDate_", new FastDate()).setValue("DeptCode_", dsALH.getString("DeptCode_"));
            dsBRH.setValue("ManageNo_", tbNo).setValue("WHCode_", dsALH.getString("WHCode1_"));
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

            MysqlQuery dsBRB = new MysqlQuery(this);
            dsBRB.add("select * from %s where CorpNo_='%s' and TBNo_='%s'", "TranC2B", this.getCorpNo(), brNo);
            dsBRB.open();
            while (dsALB.fetch()) {
                dsBRB.append();
                // It_ follows the source row's position, so the new rows are numbered 1, 2, 3 and
                // so on.
                dsBRB.setValue("CorpNo_", this.getCorpNo()).setValue("TBNo_", brNo).setValue("It_", dsALB.recNo());
                dsBRB.copyRecord(dsALB.current(), new String[]{"PartCode_", "Desc_", "Spec_", "Unit_", "Num_", "Remark_", "CurStock_"});
                dsBRB.setValue("Final_", false).setValue("OriUP_", dsALB.getDouble("ListUP_"));
                // The amount is quantity times list price; for example, Num_ 4 at ListUP_ 2.5
                // gives 10.
                dsBRB.setValue("OriAmount_", dsBRB.getDouble("Num_") * dsBRB.getDouble("OriUP_"));
                dsBRB.setValue("CWCode_", dsALH.getString("WHCode1_"));
                dsBRB.setValue("SpareNum_", 0).setValue("CostUP_", 0);
                dsBRB.setValue("UpdateKey_", Utils.newGuid());
                dsBRB.post();
            }
            dataOut().head().setValue("TBNo_", brNo);
            tx.commit();
        }
        return true;
    }

    @DataValidate("TBNo_")
    public boolean saveLotNo() throws DataValidateException {
        // For each input row, sets LotNo_ on the TranD2B row the cursor is on after open for that
        // part; that row must be incoming. When a part appears on several rows, only that one row
        // changes.
        String tbNo = dataIn().head().getString("TBNo_");
        while (dataIn().fetch()) {
            String partCode = dataIn().getString("PartCode_");
            String lotNo = dataIn().getString("LotNo_");
            MysqlQuery ds = new MysqlQuery(this);
            ds.add("select * from %s", "TranD2B");
            ds.add("where CorpNo_='%s' and TBNo_='%s' and PartCode_='%s'", this.getCorpNo(), tbNo, partCode);
            ds.open();
            if (ds.eof()) {
                throw new DataValidateException(String.format(Lang.as("料号 %s 不在此拆装单 %s 中"), partCode, tbNo));
            }
            if (!ds.getBoolean("Type_")) {
                throw new DataValidateException(String.format(Lang.as("料号 %s 不是拆装入库状态"), partCode));
            }
            ds.edit();
            ds.setValue("LotNo_", lotNo);
            ds.post();
        }
        return true;
    }

    public DataSet searchLotNo(IHandle handle, DataRow headIn) throws DataException {
        // Lists lot-detail entries of Type_ 1 for this document, joined with part description and
        // spec. Each entry gets RemainNum from its source lot entry (Num_ minus UsedNum_), ALNum_
        // defaulting to it, two row ids, and the Num_ already on the document for that part and
        // lot, or 0 if none.
        String tbNo = headIn.getString("TBNo_");
        DataValidateException.stopRun(Lang.as("拆装单号不能为空!"), Utils.isEmpty(tbNo));

        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select d.UID_,d.LotNo_,d.PartCode_,p.Desc_,p.Spec_,d.Type_,d.Final_,d.CWCode_,d.SrcNo_");
        ds.add("from %s d", "t_lotno_detail");
        ds.add("inner join %s p on p.CorpNo_=d.CorpNo_ and p.Code_=d.PartCode_", "PartInfo");
        ds.add("where d.CorpNo_='%s' and d.TBNo_='%s' and Type_=1", handle.getCorpNo(), tbNo);
        ds.openReadonly();

        while (ds.fetch()) {
            String partCode = ds.getString("PartCode_");
            String lotNo = ds.getString("LotNo_");
            String srcNo = ds.getString("SrcNo_");
            String cwCode = ds.getString("CWCode_");

            // The source lot entry is looked up by part, lot number, SrcNo_ as its TBNo_, and
            // warehouse.
            var entity = EntityOne.open(this, LotNoDetailEntity.class, where -> {
                where.eq("PartCode_", partCode);
                where.eq("LotNo_", lotNo);
                where.eq("TBNo_", srcNo);
                where.eq("CWCode_", cwCode);
            });
            MysqlQuery mq = new MysqlQuery(handle);
            mq.add("select Num_ from %s", "TranD2B");
            mq.add("where CorpNo_='%s' and TBNo_='%s' and PartCode_='%s'", handle.getCorpNo(), tbNo, partCode);
            mq.add("and LotNo_='%s'", lotNo);
            mq.openReadonly();
            // For example, a source lot with Num_ 10 and UsedNum_ 4 gives RemainNum 6, and ALNum_
            // is also set to 6.
            ds.setValue("RemainNum", entity.get().getNum_() - entity.get().getUsedNum_());
            ds.setValue("ALNum_", ds.getDouble("RemainNum"));
            // For UID_ "u" on the second row, the ids are "u_21" and "u_22".
            ds.setValue("id1", ds.getString("UID_") + "_" + ds.recNo() + "1");
            ds.setValue("id2", ds.getString("UID_") + "_" + ds.recNo() + "2");
            if (mq.eof()) {
                ds.setValue("Num_", 0);
            } else {
                ds.setValue("Num_", mq.getDouble("Num_"));
            }
        }
        return ds.setState(1);
    }

    public DataSet appendLotNoDetail(IHandle handle, DataSet dataIn) throws DataException {
        // Inserts one lot-detail entry per input row for the head's lot number and warehouse, all
        // in one transaction. The document must exist, because its TBDate_ is copied onto each
        // entry.
        try (Transaction tx = new Transaction(handle)) {
            String tbNo = dataIn.head().getString("TBNo_");
            String lotNo = dataIn.head().getString("LotNo_");
            String cwCode = dataIn.head().getString("CWCode_");
            MysqlQuery ds = new MysqlQuery(handle);
            ds.add("select TBDate_ from %s", "TranD2H");
            ds.add("where CorpNo_='%s' and TBNo_='%s'", handle.getCorpNo(), tbNo);
            ds.openReadonly();

            DataValidateException.stopRun(String.format(Lang.as("拆装单 %s 不存在！"), tbNo), ds.eof());

            while (dataIn.fetch()) {
                String partCode = dataIn.getString("PartCode_");
                double num = dataIn.getDouble("Num_");
                String srcNo = dataIn.getString("SrcNo_");
                EntityOne<LotNoDetailEntity> entity = EntityOne.open(this, LotNoDetailEntity.class, partCode, lotNo, tbNo, srcNo, cwCode);
                // An existing entry with this key aborts the whole import, so orElseInsert below
                // only runs for new keys.
                if (!entity.isEmpty()) {
                    throw new DataValidateException(String.format(Lang.as("批号 %s 已存在"), lotNo));
                }
                entity.orElseInsert(item -> {
                    item.setCorpNo_(getCorpNo());
                    item.setPartCode_(partCode);
                    item.setLotNo_(lotNo);
                    item.setTBDate_(ds.getFastDate("TBDate_"));
                    item.setTBNo_(tbNo);
                    // Each entry is inserted unfinalized with UsedNum_ 0 and the input Num_ as its
                    // quantity.
                    item.setType_(LotNoDetailEntity.LotNoTypeEnum.出库);
                    item.setNum_(num);
                    item.setUsedNum_(0.0);
                    item.setCWCode_(cwCode);
                    item.setFinal_(false);
                    item.setSrcNo_(srcNo);
                });
            }
            tx.commit();
            return new DataSet().setState(1);
        }
    }

    public DataSet appendALBody(IHandle handle, DataSet dataIn) throws DataException {
        // Imports body rows into an empty document. Each input row adds an outgoing row for
        // PartCode_ and an incoming row for the head's RealityPartCode_, both with ALNum_ and the
        // same lot; rows with an existing part and lot are merged. Afterwards, the document's
        // lot-detail entries in this warehouse with Type_ 1 take the matching row's Num_, and
        // unmatched entries are deleted.
        try (Transaction tx = new Transaction(this)) {
            DataRow headIn = dataIn.head();
            String tbNo = headIn.getString("TBNo_");
            String cwCode = headIn.getString("CWCode_");
            String realityPartCode = headIn.getString("RealityPartCode_");

            DataValidateException.stopRun(Lang.as("单号不能为空!"), Utils.isEmpty(tbNo));
            DataValidateException.stopRun(Lang.as("实际产品不能为空!"), Utils.isEmpty(realityPartCode));
            MysqlQuery cdsTranH = new MysqlQuery(handle);
            MysqlQuery cdsTranB = new MysqlQuery(handle);
            OpenTranDetail(cdsTranH, cdsTranB, tbNo, true);
            // Imports are refused once any body row exists, so existing rows are never mixed with
            // imported ones.
            DataValidateException.stopRun(Lang.as("拆装单身不为空，不允许导入!"), !cdsTranB.eof());
            while (dataIn.fetch()) {
                double alNum = dataIn.getDouble("ALNum_");
                String partCode = dataIn.getString("PartCode_");
                String lotNo = dataIn.getString("LotNo_");
                appendBody(handle, cdsTranB, alNum, partCode, lotNo, cwCode, tbNo, false);
                appendBody(handle, cdsTranB, alNum, realityPartCode, lotNo, cwCode, tbNo, true);

                // Compares the input Num_ with the quantity now on the row appendBody just posted
                // for the real product and lot. Two input rows of 3 for the same lot with Num_ 5
                // reach 6 and are rejected.
                if (dataIn.getDouble("Num_") < cdsTranB.getDouble("Num_")) {
                    throw new DataValidateException(String.format(Lang.as("批号 %s 的剩余数量不足，无法导入"), lotNo));
                }
            }

            EntityMany<LotNoDetailEntity> entityMany = EntityMany.open(this, LotNoDetailEntity.class, where -> where
                    .eq("TBNo_", tbNo).eq("CWCode_", cwCode).eq("Type_", 1));
            // The entity dataset is made writable so its rows can be edited or deleted in place.
            SqlQuery query = entityMany.dataSet().setReadonly(false);
            while (query.fetch()) {
                if (cdsTranB.locate("PartCode_;LotNo_;TBNo_", query.getString("PartCode_"), query.getString("LotNo_"), query.getString("TBNo_"))) {
                    query.edit();
                    query.setValue("Num_", cdsTranB.getDouble("Num_"));
                    query.post();
                } else {
                    query.delete();
                }
            }
            tx.commit();
            return new DataSet().setState(1);
        }
    }

    /**
     * Adds or merges one body row. A new row's It_ is one more than the highest existing It_ (1
     * for an empty body), found by sorting It_ in descending order. A row with the same part and
     * lot instead has Num_ increased. New rows take description, unit, current stock and InUP_
     * from the part.
     */
    private void appendBody(IHandle handle, MysqlQuery cdsTranB, double alNum, String partCode, String lotNo, String cwCode, String tbNo, boolean type) {
        var entityPart = EntityOne.open(handle, PartinfoEntity.class, partCode);
        ServiceSign svr = StockServices.TAppPartStock.GetStockNum.callLocal(handle,
                DataRow.of("PartCode_", partCode, "CWCode_", cwCode));
        cdsTranB.setSort("It_ desc");
        int it = 1;
        cdsTranB.first();
        if (!cdsTranB.eof()) {
            // For example, with existing It_ values 1 and 2, the descending sort puts 2 first, so
            // the new row gets 3.
            it = cdsTranB.getInt("It_") + 1;
        }

        if (!cdsTranB.locate("PartCode_;LotNo_", partCode, lotNo)) {
            cdsTranB.append();
            cdsTranB.setValue("CorpNo_", handle.getCorpNo());
            cdsTranB.setValue("TBNo_", tbNo);
            cdsTranB.setValue("It_", it);
            cdsTranB.setValue("PartCode_", partCode);
            cdsTranB.setValue("Num_", alNum);
            cdsTranB.setValue("Type_", type);
            cdsTranB.setValue("Desc_", entityPart.get().getDesc_());
            cdsTranB.setValue("Spec_", entityPart.get().getSpec_());
            cdsTranB.setValue("Unit_", entityPart.get().getUnit_());
            cdsTranB.setValue("CurStock_", svr.dataOut().head().getDouble("Stock_"));
            cdsTranB.setValue("OriUP_", entityPart.get().getInUP_());
            cdsTranB.setValue("Final_", false);
            cdsTranB.setValue("LotNo_", lotNo);
            cdsTranB.setValue("UpdateKey_", Utils.newGuid());
        } else {
            cdsTranB.edit();
            cdsTranB.setValue("Num_", cdsTranB.getDouble("Num_") + alNum);
        }
        // Recomputed in both branches; merging 2 into a row of 3 at OriUP_ 4 gives Num_ 5 and
        // OriAmount_ 20.
        cdsTranB.setValue("OriAmount_", cdsTranB.getDouble("OriUP_") * cdsTranB.getDouble("Num_"));
        cdsTranB.post();
    }

    /**
     * 根据生产单身中的实际产品生成拆装单并生效
     */
    public static void AppendTranAL(CustomService owner, MysqlQuery cdsSeH, String adNo) throws DataException {
        // Creates and confirms a document for production record cdsSeH. Each t_proday_detail row
        // with RealityPartCode_ yields an outgoing row for PartCode_, an incoming row for
        // RealityPartCode_, and a lot entry for the outgoing part tied to adNo. UpdateStatus1 then
        // posts the stock. Nothing is created when no row has RealityPartCode_, and this method
        // opens no transaction of its own.
        MysqlQuery cdsTranH = new MysqlQuery(owner);
        MysqlQuery cdsTranB = new MysqlQuery(owner);
        MysqlQuery query = new MysqlQuery(owner);
        query.add("select PartCode_,LotNo_,Num_,RealityPartCode_");
        query.add("from %s", "t_proday_detail");
        query.add("where CorpNo_='%s' and TBNo_='%s'", owner.getCorpNo(), cdsSeH.getString("TBNo_"));
        query.open();

        boolean isRealityPart = false;
        while (query.fetch()) {
            if (!Utils.isEmpty(query.getString("RealityPartCode_"))) {
                isRealityPart = true;
            }
        }
        // A bean instance is needed to call the private instance methods OpenTranDetail and
        // UpdateStatus1.
        TAppTranAL app = Application.getBean(owner, TAppTranAL.class);
        String tbNo = "";
        if (isRealityPart) {
            tbNo = BuildTBNo.CreateOfTB(owner, TBType.AL);
            app.OpenTranDetail(cdsTranH, cdsTranB, tbNo, true);
            cdsTranH.append();
            cdsTranH.setValue("ID_", Utils.newGuid());
            cdsTranH.setValue("AppUser_", owner.getUserCode());
            cdsTranH.setValue("AppDate_", new Datetime());
            cdsTranH.setValue("CorpNo_", owner.getCorpNo());
            cdsTranH.setValue("SalesCode_", owner.getUserCode());
            cdsTranH.setValue("TBDate_", cdsSeH.getFastDate("TBDate_"));
            cdsTranH.setValue("DeptCode_", cdsSeH.getString("DeptCode_"));
            cdsTranH.setValue("ManageNo_", cdsSeH.getString("TBNo_"));
            cdsTranH.setValue("WHCode0_", cdsSeH.getString("WHCode_"));
            // A user default incoming warehouse replaces the production WHCode_, and WHCode1_ is
            // then set equal to WHCode0_.
            String defaultCWCode = Application.getBean(LocalDefaultWHIn.class)
                    .getValue(owner);
            if (!Utils.isEmpty(defaultCWCode)) {
                cdsTranH.setValue("WHCode0_", defaultCWCode);
            }
            cdsTranH.setValue("WHCode1_", cdsTranH.getString("WHCode0_"));
            cdsTranH.setValue("Status_", 0);
            cdsTranH.setValue("Final_", false);
            cdsTranH.setValue("TB_", TBType.AL.name());
            cdsTranH.setValue("TBNo_", tbNo);
            cdsTranH.setValue("UpdateUser_", owner.getUserCode());
            cdsTranH.setValue("UpdateDate_", new Datetime());
            cdsTranH.setValue("UpdateKey_", Utils.newGuid());
            cdsTranH.post();
        }
        query.first();
        while (query.fetch()) {
            if (!Utils.isEmpty(query.getString("RealityPartCode_"))) {
                // Row numbers come from the detail row's position r as 2r-1 and 2r; the third
                // detail row gives It_ 5 and 6. Skipped detail rows leave gaps in the numbering.
                AppendTranALBody(owner, cdsTranB, query.current(), tbNo, query.recNo() * 2 - 1, false, query.getString("PartCode_"), cdsTranH.getString("WHCode0_"));
                AppendTranALBody(owner, cdsTranB, query.current(), tbNo, query.recNo() * 2, true, query.getString("RealityPartCode_"), cdsTranH.getString("WHCode1_"));
                // The lot manager bean is looked up by the name "lotNo_" followed by the type
                // name.
                LotNoManager bean = Application.getBean(owner, "lotNo_" + TBType.AL.name());
                bean.save(tbNo, query.getString("LotNo_"), cdsTranH.getFastDate("TBDate_"), query.getString("PartCode_"), query.getDouble("Num_"), cdsTranH.getString("WHCode0_"), adNo);
            }
        }

        if (isRealityPart) {
            // UpdateStatus1 reopens the document by number, so it works on the rows just posted.
            app.UpdateStatus1(cdsTranH, cdsTranB, tbNo);
        }
    }

    private static void AppendTranALBody(IHandle handle, MysqlQuery cdsTranB, DataRow headIn, String tbNo, int it, boolean type, String partCode, String cwCode) {
        // get() is called directly, so the part is expected to exist in PartinfoEntity.
        PartinfoEntity entity = EntityOne.open(handle, PartinfoEntity.class, partCode).get();
        ServiceSign svr = StockServices.TAppPartStock.GetStockNum.callLocal(handle,
                DataRow.of("PartCode_", partCode, "CWCode_", cwCode));
        cdsTranB.append();
        cdsTranB.setValue("CorpNo_", handle.getCorpNo());
        cdsTranB.setValue("TBNo_", tbNo);
        cdsTranB.setValue("It_", it);
        cdsTranB.setValue("PartCode_", partCode);
        cdsTranB.setValue("Num_", headIn.getDouble("Num_"));
        cdsTranB.setValue("Type_", type);
        cdsTranB.setValue("Desc_", entity.getDesc_());
        cdsTranB.setValue("Spec_", entity.getSpec_());
        cdsTranB.setValue("Unit_", entity.getUnit_());
        cdsTranB.setValue("CurStock_", svr.dataOut().head().getDouble("Stock_"));
        cdsTranB.setValue("OriUP_", entity.getInUP_());
        cdsTranB.setValue("OriAmount_", cdsTranB.getDouble("OriUP_") * cdsTranB.getDouble("Num_"));
        // Only incoming rows carry the lot number; the outgoing part's lot is recorded through the
        // lot manager instead.
        if (type) {
            cdsTranB.setValue("LotNo_", headIn.getString("LotNo_"));
        }
        cdsTranB.setValue("Final_", false);
        cdsTranB.setValue("UpdateKey_", Utils.newGuid());
        cdsTranB.post();
    }

    /**
     * 撤销并作废管理编号对应的已生效拆装单
     */
    public static void DeleteAL(CustomService owner, String opNo) throws DataException {
        // Finds an effective (Final_ 1) document whose ManageNo_ equals opNo, reverts it to draft,
        // then voids it using the same query objects. Only the first match is handled, and nothing
        // happens when there is none.
        MysqlQuery cdsALH = new MysqlQuery(owner);
        MysqlQuery cdsALB = new MysqlQuery(owner);
        TAppTranAL app = Application.getBean(owner, TAppTranAL.class);

        MysqlQuery cdsAL = new MysqlQuery(owner);
        cdsAL.add("select * from %s where CorpNo_='%s' and ManageNo_='%s' and Final_=1",
                "TranD2H", owner.getCorpNo(), opNo);
        cdsAL.open();

        if (!cdsAL.eof()) {
            String alNo = cdsAL.getString("TBNo_");
            app.OpenTranDetail(cdsALH, cdsALB, alNo, false);
            // The void has to follow the revert, because UpdateStatus3 refuses a document that
            // still has Final_ true.
            app.UpdateStatus0(cdsALH, cdsALB, alNo);
            app.UpdateStatus3(cdsALH, cdsALB, alNo);
        }
    }

    /**
     * 判断是否存在该单已确认
     */
    public boolean ExistsOPToAL(String ATBNo) {
        // Returns true when the corp has a ProDayH header with this number and Final_ 1; this
        // reads ProDayH, not the document tables.
        MysqlQuery cdsTmp = new MysqlQuery(this);
        cdsTmp.add("select TBNo_ from %s where CorpNo_='%s' and TBNo_='%s' and Final_=1",
                "ProDayH", this.getCorpNo(), ATBNo);
        cdsTmp.open();
        if (!cdsTmp.eof()) {
            return true;
        }
        return false;
    }

}
