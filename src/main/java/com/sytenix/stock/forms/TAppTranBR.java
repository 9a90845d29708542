/*
 * Manages stock documents of type BR, with the head in TranC2H and the lines in TranC2B: saving
 * drafts, searching, loading, printing, exporting and changing status. Save rebuilds the whole
 * document inside one transaction. update_status sends a status change to one of three helpers.
 * The confirm and revert helpers push stock movements through an UpdateManager and keep department
 * amounts, lot-number records, security-code tables and an upload step in step with each other.
 * The security-code methods link scanned codes in partsecurity to document lines and record each
 * scan in transecurity. Those records are checked when the document is confirmed and are changed
 * on revert and void.
 */
package com.sytenix.stock.forms;

import static cn.cerc.mis.core.DataValidateException.stopRun;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.db.queue.MessageGroup;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.plugins.PluginFactory;
import cn.cerc.mis.security.PassportRecord;

import com.sytenix.stock.forms.lotNo.LotNo_BR;
import com.sytenix.stock.forms.lotNo.SvrLotNo;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.accounting.services.TAppACLockedSet;
import site.diteng.common.accounting.services.book.UpdateManager;
import site.diteng.common.admin.config.CustomerList;
import site.diteng.common.admin.entity.DeptEntity;
import site.diteng.common.admin.entity.HistoryLevel;
import site.diteng.common.admin.other.ReportOptions;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.exception.TBNoNotFindException;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.UserList;
import site.diteng.common.admin.services.options.corp.CostCalMethod;
import site.diteng.common.admin.services.options.corp.EnableWHManage;
import site.diteng.common.admin.services.options.corp.UpdateTBDateToEffectiveDate;
import site.diteng.common.admin.services.options.user.HideHistoryData;
import site.diteng.common.admin.services.options.user.ShowAllCus;
import site.diteng.common.admin.utils.BuildTBNo;
import site.diteng.common.admin.utils.DitengCommon;
import site.diteng.common.api.u8.Plugin_SearchU8;
import site.diteng.common.make.form.CorpConfig;
import site.diteng.common.menus.utils.CusMenus;
import site.diteng.common.pdm.entity.PartinfoEntity;
import site.diteng.common.pur.queue.RemoteSyncQueueData;
import site.diteng.common.stock.bo.GetStockDetail;
import site.diteng.common.stock.bo.GetStockTotal;
import site.diteng.common.stock.bo.StockData;
import site.diteng.common.stock.bo.StockDetailBook;
import site.diteng.common.stock.bo.StockNumLogAppend;
import site.diteng.common.stock.bo.StockTotalBook;
import site.diteng.common.stock.bo.SyncERP;
import site.diteng.common.stock.entity.TWHControl;
import site.diteng.common.stock.queue.QueueUpdatePartStock;
import site.diteng.common.stock.services.QueueAutoTBCalStock;
import site.diteng.common.trade.queue.QueueCostPrice;
import site.diteng.common.trade.queue.data.CostPriceData;

/**
 * Prototype scope gives each container lookup a fresh instance, so the request data reached
 * through dataIn()/dataOut() is not shared between callers.
 */
@Component
@Scope("prototype")
public class TAppTranBR extends CustomService {
    /**
     * Turns user codes stored on the head into display names, in download and getDetailData1.
     */
    @Autowired
    private UserList userList;

    /**
     * Adding a document and editing one (modify) both go through Save; Save tells a new document
     * from an existing one by whether the head row exists.
     */
    public boolean append() throws TBNoNotFindException, DataValidateException {
        return Save();
    }

    /**
     * Returns a whole document: the head with department, creator and last-editor names added,
     * followed by all of its lines.
     */
    public boolean download() throws TBNoNotFindException, DataValidateException {
        MysqlQuery cdsTranH = new MysqlQuery(this);
        MysqlQuery cdsTranB = new MysqlQuery(this);
        String tbNo = dataIn().head().getString("TBNo_");
        if (Utils.isEmpty(tbNo)) {
            throw new DataValidateException(Lang.as("单号为空，请重新进入单据！"));
        }
        // AllowEof is true here, so an unknown number raises no TBNoNotFindException and the head
        // and lines simply come back empty.
        OpenTranDetail(cdsTranH, cdsTranB, tbNo, true);
        dataOut().head().copyValues(cdsTranH.current());
        //增加部门名称
        var findDeptBatch = EntityQuery.findBatch(this, DeptEntity.class);
        String deptName = findDeptBatch.getOrDefault(DeptEntity::getName_,
                cdsTranH.getString("DeptCode_"));
        dataOut().head().setValue("DeptName", deptName);
        //增加制单人姓名
        String appUser = cdsTranH.getString("AppUser_");
        dataOut().head().setValue("AppName", userList.getName(appUser));

        //增加最后修改人员
        String updateUser = cdsTranH.getString("UpdateUser_");
        dataOut().head().setValue("UpdateName", userList.getName(updateUser));
        dataOut().appendDataSet(cdsTranB);
        return true;
    }

    /**
     * @手动更新单据
     */
    public boolean Save() throws TBNoNotFindException, DataValidateException {
        // Nothing is written for good unless tx.commit() is reached. The early returns through
        // fail() and every stopRun/exception skip the commit.
        try (Transaction tx = new Transaction(this)) {
            DataRow headIn = dataIn().head();
            // stopRun throws when its condition is true, so input whose head has Final_ set is
            // rejected before anything is opened.
            stopRun(Lang.as("调用错误，不能保存已生效的数据！"), headIn.getBoolean("Final_"));
            /*
             * 确保DeptCode_是存在的
             */
            EntityQuery.findOne(this, DeptEntity.class, headIn.getString("DeptCode_"))
                    .orElseThrow(() -> new DataValidateException(Lang.as("部门名称不存在，请检查您的输入或退出系统再试一次！")));

            // An empty TBNo_ marks a new document, and a fresh BR number is generated for it
            // before the head is looked up.
            String tbNo = headIn.getString("TBNo_");
            if ("".equals(tbNo)) {
                tbNo = BuildTBNo.CreateOfTB(this, TBType.BR);
            }

            MysqlQuery cdsTranH = new MysqlQuery(this);
            MysqlQuery cdsTranB = new MysqlQuery(this);
            // With AllowEof true a newly generated number finds no head, which sends control into
            // the append branch below.
            OpenTranDetail(cdsTranH, cdsTranB, tbNo, true);

            // Confirmed documents (Status_ 1) must be reverted through update_status(0) before
            // they can be saved again.
            if (!cdsTranH.eof() && cdsTranH.getInt("Status_") == 1) {
                return fail(Lang.as("已确认的单据不可以进行修改保存！"));
            }
            // 如果资料表为空，表示是新增的报损单，不然就是修改的报损单
            if (cdsTranH.eof()) {
                cdsTranH.append();
                cdsTranH.setValue("AppUser_", getUserCode());
                cdsTranH.setValue("AppDate_", new Datetime());
            } else {
                cdsTranH.edit();
            }

            // Only the listed head fields are taken from the input. AppUser_/AppDate_ are set
            // once, on creation, and the update fields are stamped on every save.
            cdsTranH.copyRecord(headIn, new String[]{"ID_", "TBDate_", "SalesCode_", "ManageNo_", "DeptCode_", "Remark_",
                    "Status_", "Currency_", "ExRate_", "TOriAmount_", "Final_", "Tax_", "PayType_", "CashAmount_",
                    "OrdNo_",});
            // Status_ comes from the input, so a caller-supplied 1 is forced back to 0. Save can
            // therefore never confirm a document; only UpdateStatus1 does that.
            if (cdsTranH.getInt("Status_") == 1)
                cdsTranH.setValue("Status_", 0);
            cdsTranH.setValue("CorpNo_", getCorpNo());
            cdsTranH.setValue("TB_", TBType.BR.name());
            cdsTranH.setValue("TBNo_", tbNo);
            cdsTranH.setValue("UpdateUser_", getUserCode());
            cdsTranH.setValue("UpdateDate_", new Datetime());
            // Every save stamps the head with a new GUID in UpdateKey_, so any two saves leave
            // different keys.
            cdsTranH.setValue("UpdateKey_", Utils.newGuid());//生成修改标识码

            //仓库名称
            //如果未启用仓库管理则设为仓库
            cdsTranH.setValue("WHCode_", headIn.getString("WHCode_"));
            TWHControl whs = TWHControl.getWHControl(this);
            // Without warehouse control the head always carries the localized constant "仓库", so
            // the empty-warehouse check below can only fail when warehouse control is on.
            if (whs.equals(TWHControl.whcNone)) {
                cdsTranH.setValue("WHCode_", Lang.as("仓库"));
            }
            // The head is posted before the empty-warehouse check. If that check fails, fail()
            // returns before tx.commit(), so the write is not committed.
            cdsTranH.post();

            String WHCode = cdsTranH.getString("WHCode_");
            if ("".equals(WHCode))
                return fail(Lang.as("仓别不允许为空"));

            //先清空单身
            cdsTranB.first();
            while (!cdsTranB.eof()) {
                cdsTranB.delete();
            }

            // Documents with more than 500 input lines are rejected before any line is written.
            stopRun(Lang.as("单身记录超过500笔，不允许保存，请您分多张单据保存！"), dataIn().size() > 500);
            dataIn().first();
            while (!dataIn().eof()) {
                cdsTranB.append();
                cdsTranB.setValue("CorpNo_", getCorpNo());
                cdsTranB.setValue("TBNo_", tbNo);
                cdsTranB.copyRecord(dataIn().current(),
                        new String[]{"PartCode_", "Desc_", "Spec_", "Unit_", "Num_", "SpareNum_", "CostUP_", "OriUP_",
                                "OriAmount_", "Remark_", "Final_", "ProductCode_", "LotNo_"});
                // It_ takes the input row's record number, so line numbers follow the order of the
                // input rows.
                cdsTranB.setValue("It_", dataIn().recNo());

                String tmp;
                // 如果未启用仓储管理，以单头为准
                // 启用了，以单身为准
                if (whs == TWHControl.whcBody) {
                    tmp = dataIn().getString("CWCode_").trim();
                } else {
                    tmp = WHCode;
                }
                stopRun(Lang.as("单身仓别不允许为空"), Utils.isEmpty(tmp));
                if (!cdsTranB.getString("CWCode_").equals(tmp)) {
                    String partCode = cdsTranB.getString("PartCode_");
                    double stockNum = 0;
                    // Current stock is read per part: from the warehouse detail when
                    // EnableWHManage is on, otherwise from the company-wide total for the part.
                    if (EnableWHManage.isOn(this)) {
                        stockNum = GetStockDetail.getStockNum(this, partCode, tmp);
                    } else {
                        stockNum = GetStockTotal.getStockNum(this, getCorpNo(), partCode);
                    }
                    cdsTranB.setValue("CurStock_", stockNum);
                    cdsTranB.setValue("CWCode_", tmp);
                }

                cdsTranB.setValue("UpdateKey_", Utils.newGuid());//生成修改标识码
                cdsTranB.post();
                dataIn().next();
            }

            //回传新增成功的单头、单身资料
            dataOut().head().copyValues(cdsTranH.current());
            dataOut().appendDataSet(cdsTranB);
            tx.commit();
            return true;
        }
    }

    /**
     * Lists BR heads of the current company that match the optional filters in the input head,
     * then adds a DeptName to every row.
     */
    public boolean search() {
        DataRow headIn = dataIn().head();
        BuildQuery f = new BuildQuery(this);
        f.byField("h.CorpNo_", getCorpNo());
        f.byParam("h.TB_='BR'");
        if (headIn.hasValue("DeptCode_"))
            f.byField("h.DeptCode_", headIn.getString("DeptCode_"));
        if (headIn.hasValue("TBNo_"))
            f.byField("h.TBNo_", headIn.getString("TBNo_"));
        // When ShowAllCus is on, the filter uses the AppUser_ sent by the caller; otherwise users
        // only see documents they created themselves.
        if (ShowAllCus.isOn(this)) {
            f.byField("h.AppUser_", headIn.getString("AppUser_"));
        } else
            f.byField("h.AppUser_", getUserCode());
        if (headIn.hasValue("Status_")) {
            // A Status_ above -2 is matched exactly. -2 or lower means "all but voided": for
            // example Status_ = -2 returns drafts (0) and confirmed (1) but not voided (-1)
            // documents.
            if (headIn.getInt("Status_") > -2)
                f.byField("h.Status_", headIn.getInt("Status_"));
            else
                f.byParam("h.Status_>-1");
        }
        // The date range is applied only when TBDate_From is sent, and it reads TBDate_To as the
        // upper bound.
        if (headIn.hasValue("TBDate_From"))
            f.byBetween("h.TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        // With HideHistoryData on, only documents dated within the last seven days, counted back
        // from today, are returned.
        if (HideHistoryData.isOn(this)) {
            f.byParam(String.format("(h.TBDate_>='%s')",
                    new FastDate().inc(Datetime.DateType.Day, -7).format("yyyy/MM/dd")));
        }

        if (headIn.hasValue("MaxRecord_"))
            f.setMaximum(headIn.getInt("MaxRecord_"));

        // TranC2H holds the heads. Lines live in TranC2B and are joined to heads by CorpNo_ and
        // TBNo_ throughout this class.
        f.add("select h.* from %s h", "TranC2H");
        f.setOrderText("order by h.TBNo_,h.TBDate_");
        MysqlQuery cdsTmp = f.open();
        DataSet dataOut = dataOut().appendDataSet(cdsTmp);

        // 增加部门名称
        var findDeptBatch = EntityQuery.findBatch(this, DeptEntity.class);

        dataOut.first();
        while (dataOut.fetch()) {
            String deptName = findDeptBatch.getOrDefault(DeptEntity::getName_,
                    dataOut.getString("DeptCode_"));
            dataOut.setValue("DeptName", deptName);
        }
        return true;
    }

    /*
     * 获取需要显示到gridadv中的字段
     */
    public boolean search_TranC2B() {
        double TotalNum = 0;
        MysqlQuery cdsTmp = new MysqlQuery(this);
        cdsTmp.add("select TBNo_,It_,PartCode_,Desc_,Spec_,Unit_,Num_,SpareNum_,OriUP_,OriAmount_,Remark_,");
        // The document number is passed through escapeSql before being put into the SQL string.
        // Every other query in this class does the same with caller-supplied values.
        cdsTmp.add("CurStock_ from %s where CorpNo_=N'%s' and TBNo_=N'%s' order by It_", "TranC2B", getCorpNo(),
                escapeSql(dataIn().head().getString("TBNo_")));
        cdsTmp.open();
        dataOut().appendDataSet(cdsTmp);
        // 样品不列入计算范围，此数量与列表中的数量可以是不一致
        dataOut().first();
        while (!dataOut().eof()) {
            // Lines whose PartCode_ is "{04}" have Num_ set to zero and add nothing. For example,
            // lines of 3, 2 ({04}) and 5 give TotalNum 8.
            if ("{04}".equals(dataOut().getString("PartCode_"))) {
                dataOut().setValue("Num_", 0);
            } else {
                dataOut().setValue("Num_", dataOut().getDouble("Num_"));
            }
            TotalNum += dataOut().getDouble("Num_");
            // TotalNum is rewritten after each row, so once the loop ends it holds the sum over
            // all lines.
            dataOut().head().setValue("TotalNum", TotalNum);
            dataOut().post();
            dataOut().next();
        }
        return true;
    }

    /**
     * Opens the head and lines of one document for editing, so later edit/post calls on them write
     * back to TranC2H and TranC2B. With AllowEof false a missing head throws TBNoNotFindException;
     * with true, both queries may come back empty.
     */
    private void OpenTranDetail(MysqlQuery cdsTranH, MysqlQuery cdsTranB, String ATBNo, boolean AllowEof)
            throws TBNoNotFindException {
        cdsTranH.add("select * from %s where CorpNo_='%s' and TBNo_='%s'", "TranC2H", getCorpNo(), escapeSql(ATBNo));
        cdsTranH.open();
        if (AllowEof == false && cdsTranH.eof())
            throw new TBNoNotFindException(ATBNo);
        cdsTranB.add("select * from %s where CorpNo_='%s' and TBNo_='%s'", "TranC2B", getCorpNo(), escapeSql(ATBNo));
        cdsTranB.open();
    }

    /**
     * 获取成本单价
     */
    public double GetCostUP(String partCode) {
        double value = 0;
        var item = EntityQuery.findOne(this, PartinfoEntity.class, partCode).orElse(null);
        if (item != null) {
            value = item.getCostUP_();
            if (value == 0) {
                value = item.getInUP_();
            }
        }
        return value;
    }

    public boolean modify() throws TBNoNotFindException, DataValidateException {
        return Save();
    }

    /**
     * Adds amount to the department's Amount_ and throws when the department does not exist.
     * Confirm adds the document total and revert subtracts the stored TOriAmount_, so a confirm of
     * 300 followed by a revert leaves the department amount as it was.
     */
    private void UpdateAmount(String deptCode, Double amount) throws DataValidateException {
        EntityOne.open(this, DeptEntity.class, deptCode)
                .isEmptyThrow(() -> {
                    return new DataValidateException(String.format(Lang.as("%s 部门不存在"), deptCode));
                }).update(item -> {
                    item.setAmount_(item.getAmount_() + amount);
                });
    }

    //设置状态为撤销
    private boolean UpdateStatus0(MysqlQuery cdsTranH, MysqlQuery cdsTranB, String tbNo)
            throws DataException {
        OpenTranDetail(cdsTranH, cdsTranB, tbNo, true);

        DataRow headIn = this.dataIn().head();
        // isAsync in the input head lets the permission check below be bypassed. It is also what
        // allows a cloud-warehouse document to be reverted at all; in that case stock is handled
        // through a queue message instead of the books.
        boolean isAsync = headIn.getBoolean("isAsync");

        String warehouseCode = cdsTranH.getString("WHCode_");
        boolean isCsmCW = DitengCommon.checkCwCodeRepair(this, warehouseCode);

        if (isCsmCW && !isAsync) {
            throw new WorkingException(Lang.as("该单来自云仓，不允许撤销！"));
        }
        PassportRecord ps = new PassportRecord(this, "stock.tran.ha");
        // Without isAsync the user needs the cancel right on "stock.tran.ha".
        stopRun(Lang.as("您没有库存报损单撤销权限，不允许撤销！"), !ps.isCancel() && !isAsync);

        //检查是否已关账
        TAppACLockedSet.checkBusinessColse(this, cdsTranH.getFastDate("TBDate_").format("yyyyMM"));

        // 已同步到u8，不允许撤销
        Optional<Plugin_SearchU8> u8 = PluginFactory.getPlugin(this, Plugin_SearchU8.class);
        if (u8.isPresent()) {
            u8.get().isSyncToU8(this, tbNo, List.of("otherout"));
        }

        // Security-code handling is on only when the FrmPartSecurity menu is ordered. The helper
        // queries stay null otherwise and are only used under the same flag.
        boolean isMenusSecurity = CusMenus.isOrderMenu(this, "FrmPartSecurity");
        MysqlQuery cdsTmp1 = null;
        MysqlQuery cdsTmp2 = null;
        if (isMenusSecurity) {
            cdsTmp1 = new MysqlQuery(this);
            cdsTmp2 = new MysqlQuery(this);
        }

        // Status_ 0 means the document is already a draft. These state checks run after the
        // permission and period checks, so those errors come first.
        if (cdsTranH.getInt("Status_") == 0) {
            throw new DataValidateException(Lang.as("不可以重复撤消单据！"));
        }

        //已作废的单不允许再次撤销
        if (cdsTranH.getInt("Status_") == -1) {
            throw new DataValidateException(
                    String.format(Lang.as("此单据已于 %s 被 %s 作废，不允许再次撤销！"), cdsTranH.getDatetime("UpdateDate_"),
                            cdsTranH.getString("UpdateUser_")));
        }

        // Stock changes are collected as StockData items and applied together by um.execute() at
        // the end. The book month comes from TBDate_, and the total and detail books both receive
        // each item.
        UpdateManager um = new UpdateManager(this);
        // 如果月份不一致，则会产生跨月更新的情况
        um.setBookMonth(cdsTranH.getDatetime("TBDate_").getYearMonth());
        um.addBook(new StockTotalBook());
        um.addBook(new StockDetailBook().setEnableCWAccessCheck(CorpConfig.enableWHAccess(this)));

        var stockLog = new StockNumLogAppend();
        LotNo_BR bean = Application.getBean(this, LotNo_BR.class);
        // A set is used so that each lot-managed part has its lot status reset once, however many
        // lines it appears on.
        Set<String> items = new HashSet<>();

        cdsTranB.first();
        while (cdsTranB.fetch()) {
            cdsTranB.edit();
            cdsTranB.setValue("Final_", false);
            cdsTranB.post();

            // 收集启用批号管理的商品
            if (bean.isUseLotNo(this, cdsTranB.getString("PartCode_"))) {
                items.add(cdsTranB.getString("PartCode_"));
            }

            // 反向填充明细单身金额数据
            double num = cdsTranB.getDouble("Num_");
            double spareNum = cdsTranB.getDouble("SpareNum_");
            double oriUP = cdsTranB.getDouble("OriUP_");

            // Because a cloud-warehouse document without isAsync was already rejected above, this
            // skips the books for every cloud-warehouse revert. Those are handled by the Cancel
            // queue message further down.
            if (!isCsmCW || !isAsync) {
                // 执行库存回算
                var stockData = um.add(new StockData());
                stockData.setDate(cdsTranH.getFastDate("TBDate_"));
                stockData.setPartCode(cdsTranB.getString("PartCode_"));
                stockData.setCwCode(cdsTranB.getString("CWCode_"));
                stockData.setStock(num);
                // The revert adds the quantity back. For example, Num 10, SpareNum 2 and OriUP 5
                // give stock +10, BrNum -10 and BrAmount (10-2)*5*-1 = -40, the exact negation of
                // what the confirm posted.
                stockData.setBrNum(-num).setBrAmount((num - spareNum) * oriUP * -1);
                // The last argument, 0, marks this stock-log entry as coming from a revert;
                // UpdateStatus1 passes 1.
                stockLog.append(this, cdsTranH.getString("TBNo_"), cdsTranH.getFastDate("TBDate_"),
                        cdsTranB.getString("PartCode_"), cdsTranB.getString("CWCode_"), num, 0);
            }
            if (isMenusSecurity) {
                //二维控制
                isCwCodeAndAddStatus0(cdsTmp1, cdsTmp2, tbNo, cdsTranB.getString("It_"));
            }
        }
        for (String key : items) {
            // -1 is the lot status passed for each collected part on revert; confirm passes 1 for
            // parts that pass checkLotNo.
            bean.updateNum_Status(tbNo, key, -1);
        }
        um.execute();

        if (isCsmCW && isAsync) {
            // The queued message carries every line plus TBDate_ in its head, tagged Cancel, so
            // the consumer can undo the stock change recorded on confirm.
            RemoteSyncQueueData data = new RemoteSyncQueueData();
            DataSet dataIn = new DataSet().appendDataSet(cdsTranB);
            dataIn.head().setValue("TBDate_", cdsTranH.getFastDate("TBDate_"));
            data.setSrcTB(TBType.BR);
            data.setData(dataIn);
            data.setConsumerType(RemoteSyncQueueData.ConsumerType.Cancel);
            Application.getBean(QueueUpdatePartStock.class).appendToLocal(this, data);
        }

        // 修改单头的状态
        cdsTranH.edit();
        cdsTranH.setValue("Status_", 0);
        cdsTranH.setValue("Final_", false);
        cdsTranH.setValue("SyncStatus_", 0);
        cdsTranH.setValue("UpdateUser_", getUserCode());
        cdsTranH.setValue("UpdateDate_", new Datetime());
        // Subtracts the total stored at confirm time rather than one recomputed from the lines.
        UpdateAmount(cdsTranH.getString("DeptCode_"), -cdsTranH.getDouble("TOriAmount_"));
        cdsTranH.post();

        // When the month difference that FastDate.subtract computes between TBDate_ and today is
        // negative, a QueueAutoTBCalStock message for this number is started to recalculate stock
        // across months.
        if (cdsTranH.getFastDate("TBDate_").subtract(Datetime.DateType.Month, new FastDate()) < 0) {
            var group = new MessageGroup(this, Lang.as("报损单跨月撤销库存回算") + tbNo);

            var queue = SpringBean.get(QueueAutoTBCalStock.class);
            group.addItem(queue.getToLocal(this, DataRow.of("TBNo_", tbNo)));
            group.start();
        }

        // 单据撤销成功，将单据数据同步到主服务器中
        SyncERP sync = new SyncERP(this);
        DataSet dsErp = new DataSet();
        // The upload sends the updated head and all lines under the name "TranBR".
        dsErp.head().copyValues(cdsTranH.current());
        dsErp.appendDataSet(cdsTranB);
        sync.upload(dataIn(), "TranBR", dsErp);
        {
            var tempStr = String.format(Lang.as("%s 撤消了已生效的报损单据 %s"), this.getSession().getUserName(), tbNo);
            HistoryLevel.Year1.append(this, tempStr);
        }
        return true;
    }

    /**
     * 二维控制
     */
    private void isCwCodeAndAddStatus0(MysqlQuery ds, MysqlQuery ds2, String brNo, String brIt) {
        ds.clear();
        ds.add("select * from %s", "partsecurity");
        ds.add("where CorpNo_='%s' and BRNo_='%s' and BRIt_='%s'", getCorpNo(), escapeSql(brNo), escapeSql(brIt));
        ds.open();
        while (ds.fetch()) {
            ds.edit();
            ds.setValue("Status_", 1);
            ds.post();
        }

        // 更新transecurity防伪码扫描记录表
        ds2.clear();
        ds2.add("select * from %s", "transecurity");
        ds2.add("where CorpNo_='%s' and TBNo_='%s' and It_='%s'", getCorpNo(), escapeSql(brNo), escapeSql(brIt));
        ds2.open();
        while (ds2.fetch()) {
            ds2.edit();
            ds2.setValue("Final_", false);
            ds2.post();
        }
    }

    /**
     * Confirms a draft. It checks rights, dates, period, state, warehouse and security-code
     * counts, then finalizes the lines and posts stock, lot numbers, department amount and the
     * upload.
     */
    private boolean UpdateStatus1(MysqlQuery cdsTranH, MysqlQuery cdsTranB, String tbNo)
            throws DataException {
        // AllowEof false: confirming an unknown number throws TBNoNotFindException here.
        OpenTranDetail(cdsTranH, cdsTranB, tbNo, false);

        var whs = TWHControl.getWHControl(this);
        var headIn = this.dataIn().head();
        boolean isAsync = headIn.getBoolean("isAsync");
        PassportRecord ps = new PassportRecord(this, "stock.tran.ha");
        stopRun(Lang.as("您没有库存报损单生效权限，不允许生效！"), !ps.isFinish() && !isAsync);
        // Rejects documents dated in a later month than the current one. For example, in March a
        // TBDate_ of 1 April is rejected and 31 March is allowed.
        if (cdsTranH.getDatetime("TBDate_").toMonthBof().after(new Datetime().toMonthBof())) {
            throw new DataValidateException(
                    String.format(Lang.as("单据日期 %s 大于当月，不允许生效"), cdsTranH.getFastDate("TBDate_")));
        }

        boolean isMenusSecurity = CusMenus.isOrderMenu(this, "FrmPartSecurity");
        MysqlQuery cdsTmp1 = null;
        MysqlQuery cdsTmp2 = null;
        if (isMenusSecurity) {
            cdsTmp1 = new MysqlQuery(this);
            cdsTmp2 = new MysqlQuery(this);
            // Scan counts are validated before any state check or write.
            validatePartSecurity(tbNo);
        }

        //检查是否已关账
        TAppACLockedSet.checkBusinessColse(this, cdsTranH.getFastDate("TBDate_").format("yyyyMM"));

        if (cdsTranH.getInt("Status_") == 1) {
            throw new DataValidateException(Lang.as("不可以重复确认单据！"));
        }

        //已作废的单不允许再次扭转成完成
        if (cdsTranH.getInt("Status_") == -1) {
            throw new DataValidateException(Lang.as("不可以确认已作废单据！"));
        }

        //将数据表置为修改或新加状态
        cdsTranH.edit();
        //置系统日期到单据日期
        if (UpdateTBDateToEffectiveDate.isOn(this)) {
            cdsTranH.setValue("TBDate_", new FastDate());
        }

        //仓库名称
        //如果未启用仓库管理则设为仓库
        if (whs.equals(TWHControl.whcNone)) {
            cdsTranH.setValue("WHCode_", Lang.as("仓库"));
        }
        cdsTranH.post();

        // Both empty checks throw after the head is posted; update_status then never commits, so
        // the post is not kept.
        String whCode = cdsTranH.getString("WHCode_");
        if ("".equals(whCode)) {
            throw new DataValidateException(Lang.as("仓别不允许为空"));
        }

        if (cdsTranB.eof()) {
            throw new DataValidateException(Lang.as("单身记录为空，不允许确认单据！"));
        }

        //求总金额
        double fOriAmount = 0;

        boolean isCsmCW = DitengCommon.checkCwCodeRepair(this, whCode);

        UpdateManager um = new UpdateManager(this);
        // 如果月份不一致，则会产生跨月更新的情况
        um.setBookMonth(cdsTranH.getDatetime("TBDate_").getYearMonth());
        um.addBook(new StockTotalBook());
        um.addBook(new StockDetailBook().setEnableCWAccessCheck(CorpConfig.enableWHAccess(this)));

        var stockLog = new StockNumLogAppend();
        LotNo_BR bean = Application.getBean(this, LotNo_BR.class);
        Map<String, Double> maps = new LinkedHashMap<>();
        cdsTranB.first();
        while (cdsTranB.fetch()) {
            cdsTranB.edit();
            // With no or head-level warehouse control every line is forced to the head warehouse.
            // With body-level control every line must already have its own.
            switch (whs) {
                case whcNone, whcHead -> {
                    cdsTranB.setValue("CWCode_", whCode);
                }
                case whcBody -> {
                    //检查各个明细的仓库是否填写，如果未填写，则提示
                    if ("".equals(cdsTranB.getString("CWCode_"))) {
                        throw new WorkingException(Lang.as("仓别不允许为空"));
                    }
                }
            }
            cdsTranB.setValue("Final_", true);
            cdsTranB.setValue("CostUP_", GetCostUP(cdsTranB.getString("PartCode_")));
            cdsTranB.setValue("OriAmount_", cdsTranB.getDouble("OriUP_") * cdsTranB.getDouble("Num_"));
            cdsTranB.post();

            //求金额
            fOriAmount += cdsTranB.getDouble("OriAmount_");

            // 反向填充明细单身金额数据
            double num = -cdsTranB.getDouble("Num_");
            double spareNum = -cdsTranB.getDouble("SpareNum_");
            double oriUP = cdsTranB.getDouble("OriUP_");

            if (!isCsmCW || !isAsync) {
                // 执行库存回算
                var param = um.add(new StockData());
                param.setDate(cdsTranH.getFastDate("TBDate_"));
                param.setPartCode(cdsTranB.getString("PartCode_"));
                param.setCwCode(cdsTranB.getString("CWCode_"));
                param.setStock(num);
                param.setBrNum(-num).setBrAmount((num - spareNum) * oriUP * -1);
                stockLog.append(this, cdsTranH.getString("TBNo_"), cdsTranH.getFastDate("TBDate_"),
                        cdsTranB.getString("PartCode_"), cdsTranB.getString("CWCode_"), num, 1);
            }
            if (isMenusSecurity) {
                // 二维控制
                isCwCodeAndAddStatus1(cdsTmp1, cdsTmp2, cdsTranB.getString("CWCode_"), tbNo, cdsTranB.getString("It_"),
                        String.format("%s,%s", cdsTranB.getString("Desc_"), cdsTranB.getString("Spec_")),
                        cdsTranH.getString("TBDate_"), cdsTranH.getString("DeptCode_"), cdsTranB.getString("Remark_"));
            }
            // Lot allocation applies only to lot-managed parts outside a cloud warehouse, and
            // LotNo_ must then be filled.
            if (bean.isUseLotNo(this, cdsTranB.getString("PartCode_")) && !isCsmCW) {
                // 如果是使用批号管理的产品
                if (Utils.isEmpty(cdsTranB.getString("LotNo_"))) {
                    throw new WorkingException(String.format(Lang.as("商品 %s,%s 已启用批号管理，批号不允许为空！"), cdsTranB.getString("Desc_"), cdsTranB.getString("Spec_")));
                }
                // The line's quantity is spread greedily over the source records returned by
                // searchSrcNo. For example, a need of 7 against sources of 3 and 10 saves 3 from
                // the first, leaves 4, then saves 4 from the second and stops.
                DataSet dataSet = SvrLotNo.searchSrcNo(this, cdsTranB.current());
                double total = cdsTranB.getDouble("Num_");
                while (dataSet.fetch()) {
                    if (dataSet.getDouble("Num_") >= total) {
                        // 此批源头数量足够
                        bean.save(tbNo, cdsTranB.getString("LotNo_"), cdsTranH.getFastDate("TBDate_"),
                                cdsTranB.getString("PartCode_"), total, cdsTranB.getString("CWCode_"),
                                dataSet.getString("TBNo_"));
                        break;
                    } else {
                        bean.save(tbNo, cdsTranB.getString("LotNo_"), cdsTranH.getFastDate("TBDate_"),
                                cdsTranB.getString("PartCode_"), dataSet.getDouble("Num_"), cdsTranB.getString("CWCode_"),
                                dataSet.getString("TBNo_"));
                        // 减完后计算剩下的数量是多少
                        total = Utils.roundTo(total - dataSet.getDouble("Num_"), -4);
                    }
                }
                // Lot-managed quantities are summed per part in insertion order. For example, part
                // A on two lines of 3 and 2 gives 5, which checkLotNo then checks for the whole
                // document.
                if (maps.containsKey(cdsTranB.getString("PartCode_"))) {
                    maps.put(cdsTranB.getString("PartCode_"), maps.get(cdsTranB.getString("PartCode_")) + cdsTranB.getDouble("Num_"));
                } else {
                    maps.put(cdsTranB.getString("PartCode_"), cdsTranB.getDouble("Num_"));
                }
            }
        }
        for (String partCode : maps.keySet()) {
            if (bean.checkLotNo(this, tbNo, partCode, maps.get(partCode))) {
                bean.updateNum_Status(tbNo, partCode, 1);
            }
        }
        um.execute();

        if (isCsmCW && isAsync) {
            // Cloud-warehouse documents confirmed asynchronously hand their stock change to
            // QueueUpdatePartStock as a Finish message instead of the books above.
            RemoteSyncQueueData data = new RemoteSyncQueueData();
            DataSet dataIn = new DataSet().appendDataSet(cdsTranB);
            dataIn.head().setValue("TBDate_", cdsTranH.getFastDate("TBDate_"));
            data.setSrcTB(TBType.BR);
            data.setData(dataIn);
            data.setConsumerType(RemoteSyncQueueData.ConsumerType.Finish);
            Application.getBean(QueueUpdatePartStock.class).appendToLocal(this, data);
        }

        cdsTranH.edit();
        cdsTranH.setValue("Status_", 1);
        cdsTranH.setValue("Final_", true);
        cdsTranH.setValue("SyncStatus_", 0);
        cdsTranH.setValue("UpdateUser_", getUserCode());
        cdsTranH.setValue("UpdateDate_", new Datetime());
        cdsTranH.setValue("TOriAmount_", fOriAmount);
        UpdateAmount(cdsTranH.getString("DeptCode_"), fOriAmount);
        cdsTranH.post();

        if (cdsTranH.getFastDate("TBDate_").subtract(Datetime.DateType.Month, new FastDate()) < 0) {
            var group = new MessageGroup(this, Lang.as("报损单跨月生效库存回算") + tbNo);
            var queue = SpringBean.get(QueueAutoTBCalStock.class);
            group.addItem(queue.getToLocal(this, DataRow.of("TBNo_", tbNo)));
            group.start();
        }

        // 单据生效成功，将单据数据同步到主服务器中
        SyncERP sync = new SyncERP(this);
        DataSet dsErp = new DataSet();
        dsErp.head().copyValues(cdsTranH.current());
        dsErp.appendDataSet(cdsTranB);
        sync.upload(dataIn(), "TranBR", dsErp);
        {
            var tempStr = String.format(Lang.as("%s 确认了草稿状态的报损单据 %s"), this.getSession().getUserName(), tbNo);
            HistoryLevel.Year1.append(this, tempStr);
        }
        return true;
    }

    /**
     * 二维控制
     */
    private void isCwCodeAndAddStatus1(MysqlQuery ds, MysqlQuery ds2, String cwCode, String brNo, String brIt,
                                       String descDesc, String tbDate, String deptCode, String remark)
            throws DataValidateException {
        ds.clear();
        ds.add("select * from %s", "partsecurity");
        ds.add("where CorpNo_='%s' and BRNo_='%s' and BRIt_='%s'", getCorpNo(), escapeSql(brNo), escapeSql(brIt));
        ds.open();
        while (ds.fetch()) {
            if (!cwCode.equals(ds.getString("CWCode_"))) {
                throw new DataValidateException(String.format(Lang.as("商品[%s]二者仓别不一致，不允许生效！"), descDesc));
            }
            ds.edit();
            ds.setValue("Status_", 3);
            ds.post();
        }

        // 更新transecurity防伪码扫描记录表
        ds2.clear();
        ds2.add("select * from %s", "transecurity");
        ds2.add("where CorpNo_='%s' and TBNo_='%s' and It_='%s'", getCorpNo(), escapeSql(brNo), escapeSql(brIt));
        ds2.open();
        while (ds2.fetch()) {
            ds2.edit();
            ds2.setValue("TBDate_", tbDate);
            ds2.setValue("CWCode_", cwCode);
            ds2.setValue("ObjCode_", deptCode);// 部门代码
            if (!"".equals(remark)) {
                ds2.setValue("Remark_", remark);
            }
            ds2.setValue("Final_", true);
            ds2.post();
        }
    }

    /**
     * Compares each line's quantity with its scan count. A line with scans must match exactly, so
     * Num 5 with 4 scans is rejected. A line with no scans is rejected only when its part has any
     * partsecurity record at all, so parts without security codes pass.
     */
    private void validatePartSecurity(String tbNo) throws DataValidateException {
        MysqlQuery dsB = new MysqlQuery(this);
        dsB.add("select TBNo_,It_,PartCode_,Num_,Desc_,Spec_,CWCode_ from %s", "TranC2B");
        dsB.add("where CorpNo_='%s' and TBNo_='%s'", getCorpNo(), escapeSql(tbNo));
        dsB.open();

        MysqlQuery dsPart = new MysqlQuery(this);
        dsPart.add("select TBNo_,It_,PartCode_,count(*) as ScanNum from %s", "transecurity");
        dsPart.add("where CorpNo_='%s' and TBNo_='%s'", getCorpNo(), escapeSql(tbNo));
        // Scans are counted per line (TBNo_, It_) and then matched to the lines with locate.
        dsPart.add("group by TBNo_,It_");
        dsPart.open();

        MysqlQuery ds = new MysqlQuery(this);
        while (dsB.fetch()) {
            String partCode = dsB.getString("PartCode_");
            if (dsPart.locate("TBNo_;It_", dsB.getString("TBNo_"), dsB.getString("It_"))) {
                // Num_ is read as an int before being compared with the integer scan count.
                int num = dsB.getInt("Num_");
                int scanNum = dsPart.getInt("ScanNum");
                if (num != scanNum) {
                    throw new DataValidateException(
                            String.format(Lang.as("%s-%s 商品[%s,%s] 报损数量 %s 已扫描数量 %s，二者不一致，不允许生效！"), tbNo,
                                    dsB.getString("It_"), dsB.getString("Desc_"), dsB.getString("Spec_"), num, scanNum));
                }
            } else {
                if (existsScan(ds, partCode)) {
                    throw new DataValidateException(String.format(Lang.as("%s-%s 商品[%s,%s] 还未扫描，不允许生效！"), tbNo,
                            dsB.getString("It_"), dsB.getString("Desc_"), dsB.getString("Spec_")));
                }
            }
        }
    }

    /**
     * Reports whether any security code exists for the part in this company. Only one row is
     * fetched, and the caller's query object is cleared and reused for each call.
     */
    private boolean existsScan(MysqlQuery ds, String partCode) {
        ds.clear();
        ds.setMaximum(1);
        ds.add("select * from %s where CorpNo_='%s' and PartCode_='%s'", "partsecurity", getCorpNo(), escapeSql(partCode));
        ds.open();
        return !ds.eof();
    }

    /**
     * Voids a draft. No stock is reversed because drafts never posted any. Security-code links and
     * scans for the document are removed and its lot records deleted.
     */
    private boolean UpdateStatus3(MysqlQuery cdsTranH, MysqlQuery cdsTranB, String tbNo)
            throws TBNoNotFindException, DataValidateException {
        // AllowEof is true here, unlike UpdateStatus1, so a missing number is not reported as
        // TBNoNotFindException at this point.
        OpenTranDetail(cdsTranH, cdsTranB, tbNo, true);

        var headIn = this.dataIn().head();
        boolean isAsync = headIn.getBoolean("isAsync");
        PassportRecord ps = new PassportRecord(this, "stock.tran.ha");
        stopRun(Lang.as("您没有库存报损单作废权限，不允许作废！"), !ps.isRecycle() && !isAsync);

        if (cdsTranH.getInt("Status_") == -1) {
            throw new DataValidateException(Lang.as("不可以重复作废单据！"));
        }

        // A confirmed document must first be reverted with status 0, which undoes its stock,
        // before it can be voided.
        if (cdsTranH.getBoolean("Final_")) {
            // 不可以直接作废已生效的单据，应先改为草稿再作废
            throw new DataValidateException(Lang.as("您不可以直接作废已生效的单据！"));
        }

        cdsTranH.edit();
        cdsTranH.setValue("Status_", -1);
        cdsTranH.setValue("SyncStatus_", 0);
        cdsTranH.setValue("UpdateUser_", getUserCode());
        cdsTranH.setValue("UpdateDate_", new Datetime());
        cdsTranH.post();

        if (CusMenus.isOrderMenu(this, "FrmPartSecurity")) {
            // Unlinks every security code from this document, then deletes all transecurity scans
            // of each line; the empty code passed to deleteTransecurity means every code of the
            // line.
            changePartSecurity(tbNo);
            MysqlQuery ds = new MysqlQuery(this);
            while (cdsTranB.fetch()) {
                deleteTransecurity(ds, tbNo, cdsTranB.getString("It_"), "");
            }
        }
        // 删除批号明细表
        Application.getBean(this, LotNo_BR.class).delete(this, tbNo);

        {
            var tempStr = String.format(Lang.as("%s 作废了草稿状态的报损单据 %s"), this.getSession().getUserName(), tbNo);
            HistoryLevel.Year1.append(this, tempStr);
        }
        return true;
    }

    /**
     * Clears the BRNo_/BRIt_ link on every partsecurity row pointing at the document, so those
     * codes can be scanned onto another document.
     */
    private void changePartSecurity(String brNo) {
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s", "partsecurity");
        ds.add("where CorpNo_='%s' and BRNo_='%s'", getCorpNo(), escapeSql(brNo));
        ds.open();

        while (ds.fetch()) {
            ds.edit();
            ds.setValue("BRNo_", "");
            ds.setValue("BRIt_", 0);
            ds.setValue("UpdateUser_", getUserCode());
            ds.setValue("UpdateDate_", new Datetime());
            ds.post();
        }
    }

    /**
     * 修改单据状态，状态 0=草稿,1=确认,-1=作废....
     */
    public boolean update_status() throws DataException {
        String tbNo = dataIn().head().getString("TBNo_");
        int newStatus = dataIn().head().getInt("Status_");

        boolean result;
        try (Transaction tx = new Transaction(this)) {
            MysqlQuery cdsTranH = new MysqlQuery(this);
            MysqlQuery cdsTranB = new MysqlQuery(this);

            switch (newStatus) {
                case -1 -> // 作废
                        result = UpdateStatus3(cdsTranH, cdsTranB, tbNo);
                case 0 -> { // 撤消
                    // mrNotFinishLock is called before revert and confirm only; void skips it.
                    DitengCommon.mrNotFinishLock(this);
                    result = UpdateStatus0(cdsTranH, cdsTranB, tbNo);
                }
                case 1 -> { // 生效
                    DitengCommon.mrNotFinishLock(this);
                    result = UpdateStatus1(cdsTranH, cdsTranB, tbNo);
                }
                default ->
                        throw new DataValidateException(Lang.as("错误的调用方式，NewStatus = ") + Utils.intToStr(newStatus));
            }

            if (result)
                tx.commit();
        }

        // The cost-price message is queued after the transaction block closes. It is sent only for
        // revert or confirm, and only when the company uses 移动加权平均.
        if (result && (newStatus == 0 || newStatus == 1)) {
            var costCalMethod = CostCalMethod.getMethod(this);
            if (costCalMethod == CostCalMethod.CostCalMethodEnum.移动加权平均) {
                // 更新商品最后成本
                CostPriceData data = new CostPriceData(tbNo, newStatus);
                QueueCostPrice queue = SpringBean.get(QueueCostPrice.class);
                queue.appendToLocal(this, data);
            }
        }

        // The method returns true whenever no exception was thrown.
        return true;
    }

    /*
     * 获取报表打印的内容
     */
    public boolean getDetailData1() throws ServiceExecuteException {
        ReportOptions app = new ReportOptions(this);
        MysqlQuery cdsTmp = new MysqlQuery(this);
        DataRow cdsTranH = dataOut().head();
        DataSet cdsTranB = dataOut();
        String BENo = dataIn().head().getString("TBNo_");
        cdsTmp.add("select TBDate_,TBNo_,DeptCode_,ManageNo_,Remark_,PayType_,AppUser_,TOriAmount_,WHCode_ from %s where CorpNo_=N'%s' and TBNo_=N'%s'",
                "TranC2H", this.getCorpNo(), escapeSql(BENo));
        cdsTmp.open();
        if (!cdsTmp.eof()) {
            cdsTranH.setValue("TBDate_", cdsTmp.getFastDate("TBDate_"));
            cdsTranH.setValue("TBNo_", cdsTmp.getString("TBNo_"));
            cdsTranH.setValue("DeptCode_", cdsTmp.getString("DeptCode_"));
            // 增加部门名称
            var findDeptBatch = EntityQuery.findBatch(this, DeptEntity.class);
            String deptName = findDeptBatch.getOrDefault(DeptEntity::getName_,
                    cdsTranH.getString("DeptCode_"));
            cdsTranH.setValue("DeptName_", deptName);
            cdsTranH.setValue("ManageNo_", cdsTmp.getString("ManageNo_"));
            cdsTranH.setValue("Remark_", cdsTmp.getString("Remark_"));
            cdsTranH.setValue("WHCode_", cdsTmp.getString("WHCode_"));
            cdsTranH.setValue("TOriAmount_", cdsTmp.getDouble("TOriAmount_"));
            // AppUser_ on the printed head carries the user's name, not the code.
            cdsTranH.setValue("AppUser_", userList.getName(cdsTmp.getString("AppUser_")));
            cdsTranH.setValue("PrintUser_", this.getSession().getUserName());
            cdsTranH.setValue("CorpName_", app.getCorpName());
        }
        // 计算总数量
        double TotalNum = 0;
        cdsTmp.clear();
        cdsTmp.add(
                "select b.TBNo_,b.It_,b.PartCode_,b.Desc_,b.Spec_,b.Unit_,b.CostUP_,b.Num_,b.SpareNum_,b.OriUP_,b.OriAmount_,b.Remark_,b.CurStock_ from %s b ",
                "TranC2B");
        cdsTmp.add("where b.CorpNo_=N'%s' and b.TBNo_=N'%s' order by b.It_", this.getCorpNo(), escapeSql(BENo));
        cdsTmp.open();
        // 样品不列入计算范围，此数量与列表中的数量可以是不一致
        while (!cdsTmp.eof()) {
            cdsTranB.append();
            cdsTranB.current().copyValues(cdsTmp.current(),
                    new String[]{"TBNo_", "It_", "PartCode_", "Desc_", "Spec_", "Unit_", "SpareNum_", "OriUP_",
                            "OriAmount_", "Remark_", "CurStock_"});
            // Printed Num_ is zero for "{04}" lines. TNum below adds the queried Num_, so "{04}"
            // quantities still count in TNum, unlike TotalNum in search_TranC2B.
            if ("{04}".equals(cdsTmp.getString("PartCode_"))) {
                cdsTranB.setValue("Num_", 0);
            } else {
                cdsTranB.setValue("Num_", cdsTmp.getDouble("Num_"));
            }
            // For companies in CustomerGZJewelryList the printed price becomes CostUP_, and the
            // amount becomes Num_ times CostUP_. For example, Num 2 and CostUP 30 give 60.
            if (CustomerList.CustomerGZJewelryList().contains(getCorpNo())) {
                cdsTranB.setValue("OriUP_", cdsTmp.getDouble("CostUP_"));
                cdsTranB.setValue("OriAmount_", cdsTmp.getDouble("Num_") * cdsTmp.getDouble("CostUP_"));
            }
            TotalNum += cdsTmp.getDouble("Num_");
            cdsTranB.post();
            cdsTmp.next();
        }
        cdsTranH.setValue("TNum", TotalNum);
        return true;
    }

    /**
     * 销售退货单引用单身
     */
    public boolean importFromAG() throws DataValidateException, TBNoNotFindException {
        DataRow headIn = this.dataIn().head();

        /********************** 读取单头资料 **********************/
        //销售退货单单号
        String tbNo = headIn.getString("TBNo_");
        stopRun(Lang.as("调用错误，销售退货单号不允许为空"), "".equals(tbNo));

        MysqlQuery cdsTranH = new MysqlQuery(this);
        cdsTranH.add("select * From %s where CorpNo_=N'%s' and TBNo_='%s'", "TranB2H", getCorpNo(), escapeSql(tbNo));
        cdsTranH.open();
        if (cdsTranH.eof()) {
            throw new TBNoNotFindException(tbNo);
        }

        /********************** 读取单身资料 **********************/
        BuildQuery f = new BuildQuery(this);
        f.byField("b.CorpNo_", getCorpNo());
        f.byField("b.TBNo_", tbNo);
        f.add("select b.It_,b.PartCode_,b.Desc_,b.Spec_,b.Unit_,");
        f.add("b.Num_,b.SpareNum_,b.GoodUP_,b.Discount_,b.OriUP_,b.OriAmount_,");
        f.add("b.UPControl_,b.Remark_,b.Rate1_,b.Unit1_");
        f.add("from %s b", "TranB2B");
        MysqlQuery cdsTranB = f.open();

        /********************** 输出数据 **********************/
        dataOut().head().copyValues(cdsTranH.current());
        dataOut().appendDataSet(cdsTranB);

        while (dataOut().fetch()) {
            // CurStock_ here always comes from the company total, whatever the warehouse settings
            // are.
            dataOut().setValue("CurStock_", GetStockTotal.getStockNum(this, this.getCorpNo(), dataOut().getString("PartCode_")));
        }
        return true;
    }

    /**
     * Records one scan of a security code against this document. The code must exist, have Status_
     * 1, not sit on another draft scan, and belong to a part on the document. The chosen line is
     * returned in BRIt_.
     */
    public boolean appendSecurityBR() throws DataValidateException {
        DataRow headIn = dataIn().head();
        stopRun(Lang.as("防伪码不允许为空！"), !headIn.hasValue("SecurityCode_"));
        stopRun(Lang.as("报损单号不允许为空！"), !headIn.hasValue("BRNo_"));

        String securityCode = headIn.getString("SecurityCode_");
        String brNo = headIn.getString("BRNo_");
        String brIt = headIn.getString("BRIt_");

        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s", "partsecurity");
        ds.add("where CorpNo_='%s'", getCorpNo());
        ds.add("and SecurityCode_='%s'", escapeSql(securityCode));
        ds.open();
        stopRun(Lang.as("此防伪码不存在，不允许扫描！"), ds.eof());
        // Status_ 1 is the state UpdateStatus0 restores and UpdateStatus1 moves away from (to 3),
        // so a code confirmed on a document cannot be scanned again until that document is
        // reverted.
        stopRun(Lang.as("尚未入库，不允许扫描！"), ds.getInt("Status_") != 1);

        MysqlQuery dsTran = new MysqlQuery(this);
        dsTran.add("select * from %s", "transecurity");
        // Final_ = 0 marks scans on documents that are not confirmed, so one code cannot be
        // scanned on two open documents at once.
        dsTran.add("where CorpNo_='%s' and SecurityCode_='%s' and Final_=0", getCorpNo(), escapeSql(securityCode));
        dsTran.setMaximum(1);
        dsTran.open();
        if (!dsTran.eof()) {
            throw new DataValidateException(String.format(Lang.as("此防伪码 %s 已存在草稿单据%s，不允许重复扫描！"), securityCode, dsTran.getString("TBNo_")));
        }

        MysqlQuery dsBR = new MysqlQuery(this);
        dsBR.add("select * from %s", "TranC2B");
        dsBR.add("where CorpNo_='%s' and TBNo_='%s' and PartCode_='%s'", getCorpNo(), escapeSql(brNo),
                escapeSql(ds.getString("PartCode_")));
        dsBR.open();
        stopRun(String.format(Lang.as("该防伪码 %s 对应商品不在此报损单中！"), securityCode), dsBR.eof());

        String it = dsBR.getString("It_");
        // When the part appears on several lines, the loop stops at the first visited line whose
        // scan count is below its Num_. If all are full, it keeps the last line visited. For
        // example, It 1 (Num 2, 2 scans) and It 2 (Num 3, 1 scan) give It 2.
        if (dsBR.size() > 1) {//有多个相同商品的情况
            while (dsBR.fetch()) {
                it = dsBR.getString("It_");
                MysqlQuery dsPart = new MysqlQuery(this);
                dsPart.add("select count(*) as ScanNum from %s", "transecurity");
                dsPart.add("where CorpNo_='%s' and TBNo_='%s' and It_=%s", getCorpNo(), escapeSql(brNo), it);
                dsPart.open();
                double scanNum = dsPart.getDouble("ScanNum");
                if (scanNum < dsBR.getDouble("Num_")) {
                    break;
                }
            }
        }
        // Any BRIt_ sent by the caller is replaced by the line chosen here.
        brIt = it;
        ds.edit();
        ds.setValue("BRNo_", brNo);
        ds.setValue("BRIt_", brIt);
        ds.setValue("UpdateUser_", getUserCode());
        ds.setValue("UpdateDate_", new Datetime());
        ds.post();

        addTransecurity(brNo, brIt, securityCode, ds.getString("PartCode_"));
        dataOut().head().setValue("BRIt_", brIt);
        return true;
    }

    /**
     * Inserts a transecurity row for this document, line and code only when none exists yet,
     * copying date, department (as ObjCode_) and TB_ from the head, so rescanning the same code
     * onto the same line adds no duplicate.
     */
    private void addTransecurity(String brNo, String brIt, String securityCode, String partCode) {
        String corpNo = getCorpNo();
        MysqlQuery dsH = new MysqlQuery(this);
        dsH.add("select * from %s where CorpNo_='%s' and TBNo_='%s'", "TranC2H", corpNo, escapeSql(brNo));
        dsH.open();

        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s where CorpNo_='%s' and TBNo_='%s'", "transecurity", corpNo, escapeSql(brNo));
        ds.add("and It_=%s and SecurityCode_='%s'", brIt, escapeSql(securityCode));
        ds.setMaximum(1);
        ds.open();
        if (ds.eof()) {
            ds.append();
            ds.setValue("CorpNo_", corpNo);
            ds.setValue("TBDate_", dsH.getString("TBDate_"));
            ds.setValue("ObjCode_", dsH.getString("DeptCode_"));
            ds.setValue("TB_", dsH.getString("TB_"));
            ds.setValue("TBNo_", brNo);
            ds.setValue("It_", brIt);
            ds.setValue("PartCode_", partCode);
            ds.setValue("SecurityCode_", securityCode);
            ds.post();
        }
    }

    /**
     * Undoes a scan. The code must be linked to a document that exists and is not confirmed. Its
     * transecurity row for that line is deleted and the partsecurity link is cleared.
     */
    public boolean deleteSecurityBR() throws DataValidateException {
        DataRow headIn = dataIn().head();
        stopRun(Lang.as("防伪码不允许为空！"), !headIn.hasValue("SecurityCode_"));
        String securityCode = headIn.getString("SecurityCode_");

        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s", "partsecurity");
        ds.add("where CorpNo_='%s'", getCorpNo());
        ds.add("and SecurityCode_='%s'", escapeSql(securityCode));
        ds.open();
        stopRun(Lang.as("退回失败，不存在此防伪码！"), ds.eof());

        String brNo = ds.getString("BRNo_");
        stopRun(Lang.as("退回失败，请先扫描再进行退回操作！"), "".equals(brNo));

        MysqlQuery dsBR = new MysqlQuery(this);
        dsBR.add("select Status_ from %s", "TranC2H");
        dsBR.add("where CorpNo_='%s' and TBNo_='%s'", this.getCorpNo(), escapeSql(brNo));
        dsBR.open();
        stopRun(String.format(Lang.as("报损单 %s 不存在，无法删除防伪码！"), brNo), dsBR.eof());
        stopRun(String.format(Lang.as("报损单 %s 已生效，不允许删除防伪码！"), brNo), dsBR.getInt("Status_") == 1);

        MysqlQuery ds2 = new MysqlQuery(this);
        deleteTransecurity(ds2, brNo, ds.getString("BRIt_"), securityCode);
        ds.edit();
        ds.setValue("BRNo_", "");
        ds.setValue("BRIt_", 0);
        ds.setValue("UpdateUser_", getUserCode());
        ds.setValue("UpdateDate_", new Datetime());
        ds.post();
        return true;
    }

    /*
     * 批量导出
     */
    public boolean getBatchExportData() throws TBNoNotFindException, DataValidateException {
        DataRow headIn = dataIn().head();
        String brNo = headIn.getString("TBNo_");
        if ("".equals(brNo)) {
            throw new DataValidateException(Lang.as("报损单号不允许为空!"));
        }
        MysqlQuery dsh = new MysqlQuery(this);
        dsh.add("select TBDate_,TBNo_,DeptCode_,Remark_,Status_,UpdateDate_");
        dsh.add("from %s where CorpNo_='%s' and TBNo_='%s'", "TranC2H", getCorpNo(), escapeSql(brNo));
        dsh.openReadonly();
        if (dsh.eof()) {
            throw new TBNoNotFindException(brNo);
        }
        dataOut().head().copyValues(dsh.current());

        // 增加部门名称
        var findDeptBatch = EntityQuery.findBatch(this, DeptEntity.class);
        String deptName = findDeptBatch.getOrDefault(DeptEntity::getName_,
                dsh.getString("DeptCode_"));
        dataOut().head().setValue("DeptName", deptName);

        MysqlQuery dsb = new MysqlQuery(this);
        dsb.add("select * from %s where CorpNo_='%s' and TBNo_='%s'", "TranC2B", getCorpNo(), escapeSql(brNo));
        dsb.openReadonly();
        dataOut().appendDataSet(dsb);
        return true;
    }

    /**
     * Deletes the transecurity scans of one line: all of them when securityCode is empty,
     * otherwise only that code.
     */
    private void deleteTransecurity(MysqlQuery ds, String tbNo, String it, String securityCode) {
        ds.clear();
        ds.add("select * from %s", "transecurity");
        ds.add("where CorpNo_='%s' and TBNo_='%s' and It_='%s'", getCorpNo(), escapeSql(tbNo), escapeSql(it));
        if (!"".equals(securityCode)) {
            ds.add("and SecurityCode_='%s'", escapeSql(securityCode));
        }
        ds.open();
        while (ds.fetch()) {
            ds.delete();
        }
    }

    /**
     * Prepares a value for a quoted SQL literal by doubling backslashes and single quotes, so
     * a'b\c becomes a''b\\c. Null is returned unchanged.
     */
    private String escapeSql(String value) {
        if (value == null)
            return null;
        return value.replace("\\", "\\\\").replace("'", "''");
    }

    /**
     * Sets CurStock_ on every line of the given document whose part matches each input row, so one
     * part on several lines gets the same value. It rejects an empty document number or part code
     * and returns an empty DataSet with state 1.
     */
    public DataSet updateCurStock(IHandle handle, DataSet dataIn) throws DataValidateException {
        DataRow headIn = dataIn.head();
        String tbNo = headIn.getString("TBNo_");
        stopRun(Lang.as("单据编号不允许为空！"), Utils.isEmpty(tbNo));

        MysqlQuery ds = new MysqlQuery(this);
        while (dataIn.fetch()) {
            String partCode = dataIn.getString("PartCode_");
            stopRun(Lang.as("需更新库存的商品料号不允许为空！"), Utils.isEmpty(partCode));
            double curStock = dataIn.getDouble("CurStock_");

            // One query object is cleared and reused for each input row.
            ds.clear();
            ds.add("select * from %s", "TranC2B");
            ds.add("where CorpNo_='%s' and TBNo_='%s' and PartCode_='%s'", getCorpNo(), escapeSql(tbNo),
                    escapeSql(partCode));
            ds.open();

            while (ds.fetch()) {
                ds.edit();
                ds.setValue("CurStock_", curStock);
                ds.post();
            }
        }
        return new DataSet().setState(1);
    }
}
