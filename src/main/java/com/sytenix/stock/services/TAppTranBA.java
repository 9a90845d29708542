/*
 * Runs the production material requisition: it loads, prints, edits and changes the status of
 * requisition heads in TranC2H and their bodies in TranC2B. update_status is the main entry point
 * for status changes. It opens one transaction and calls UpdateStatus0 (reopen to draft 0),
 * UpdateStatus1 (confirm to 1, or to pending approval 2) or UpdateStatus3 (void to -1). Each of
 * these reloads head and body through OpenTranDetail, checks permission and status, queues stock
 * changes in an UpdateManager, and writes them with execute(). Other services build requisitions
 * from orders, BOMs and work plans, maintain lot-number details and rescale body quantities to
 * match them (updateLotNoNum), or split, merge and export requisitions. Almost every query is
 * limited to the session's corp number, and most results go back through dataOut.
 */
package com.sytenix.stock.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.plugins.Plugin;
import cn.cerc.mis.plugins.PluginFactory;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.accounting.entity.AccountingItemEntity;
import site.diteng.common.admin.entity.DeptEntity;
import site.diteng.common.admin.other.exception.TBNoNotFindException;
import site.diteng.common.admin.services.cache.UserList;
import site.diteng.common.stock.entity.ReceiveDispatchEntity;
import site.diteng.common.stock.entity.StockCWListEntity;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.queue.MessageGroup;
import cn.cerc.mis.security.PassportRecord;
import com.sytenix.stock.forms.lotNo.LotNo_BA;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import site.diteng.common.accounting.queue.transfer.ITransferAcc;
import site.diteng.common.accounting.services.TAppACLockedSet;
import site.diteng.common.accounting.services.book.UpdateManager;
import site.diteng.common.admin.entity.HistoryLevel;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.services.options.corp.EnableMakelistbByIt;
import site.diteng.common.admin.services.options.corp.EnableScanWPQRCode;
import site.diteng.common.api.u8.Plugin_SearchU8;
import site.diteng.common.make.form.CorpConfig;
import site.diteng.common.my.config.WorkflowConfig;
import site.diteng.common.sign.AdminServices;
import site.diteng.common.stock.bo.MrpNumStockData;
import site.diteng.common.stock.bo.StockData;
import site.diteng.common.stock.bo.StockDetailBook;
import site.diteng.common.stock.bo.StockNumLogAppend;
import site.diteng.common.stock.bo.StockTotalBook;
import site.diteng.common.stock.bo.SyncERP;
import site.diteng.common.stock.services.QueueAutoTBCalStock;
import cn.cerc.db.core.SqlText;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.other.SumRecord;
import cn.cerc.mis.ado.EntityMany;
import com.sytenix.stock.forms.lotNo.SvrLotNo;
import java.util.LinkedHashMap;
import java.util.Map;
import site.diteng.common.admin.config.CustomerList;
import site.diteng.common.admin.other.TbUtils;
import site.diteng.common.admin.services.options.corp.UpdateTBDateToEffectiveDate;
import site.diteng.common.my.other.workflow.WorkflowImpl;
import site.diteng.common.stock.entity.LotNoDetailEntity;
import site.diteng.common.stock.entity.TWHControl;
import site.diteng.common.stock.utils.CsmCommonTools;
import cn.cerc.db.log.KnowallException;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.ui.core.UrlRecord;
import com.sytenix.stock.entity.WPProcDetailEntity;
import site.diteng.common.admin.config.MyConfig;
import site.diteng.common.admin.entity.QRCodeEntity;
import site.diteng.common.admin.entity.UserPriceControlEnum;
import site.diteng.common.admin.other.ReportOptions;
import site.diteng.common.admin.utils.DitengCommon;
import site.diteng.common.api.u9.Plugin_SearchU9;
import site.diteng.common.crm.entity.CusInfoEntity;
import site.diteng.csp.api.ApiQRCode;
import site.diteng.csp.api.CspServer;
import site.diteng.common.pdm.entity.PartinfoEntity;
import site.diteng.common.pdm.other.PartNotFindException;
import site.diteng.common.pdm.utils.PdmTools;
import site.diteng.common.sign.PdmServices;
import site.diteng.common.stock.bo.GetStockDetail;
import site.diteng.common.stock.bo.GetStockTotal;
import cn.cerc.ui.vcl.UIUrl;
import java.util.ArrayList;
import java.util.Collections;
import java.util.stream.Collectors;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.options.corp.BAOrderPicking;
import site.diteng.common.trade.services.SvrTranDA;
import site.diteng.common.admin.services.options.corp.EnableTranDetailCW;
import site.diteng.common.pdm.entity.BomProcessEntity;
import java.util.Arrays;
import java.util.HashMap;
import cn.cerc.db.redis.Locker;
import com.sytenix.stock.forms.TAppTranAH;
import java.util.function.Consumer;
import site.diteng.common.stock.bo.GetPartInfo;
import site.diteng.common.stock.entity.Tranc2hEntity;
import site.diteng.common.stock.lotNo.LotNoManager;
import site.diteng.common.stock.entity.Tranc2bEntity;
import cn.cerc.db.core.Variant;
import site.diteng.common.admin.services.options.user.HideHistory;
import site.diteng.common.admin.services.options.user.ShowAllCus;
import site.diteng.common.admin.services.options.user.ShowInUP;

/**
 * Prototype scope means each Application.getBean call returns a new instance with its own dataIn
 * and dataOut. appendByOD, splitBADetail and the static helpers depend on this: they fill a second
 * instance's input without disturbing the caller's data.
 */
@Component
@Scope("prototype")
@Description("领料单")
public class TAppTranBA extends CustomService {

    /**
     * Used only by createQRCode, to record a failed QR-code request together with the request row.
     */
    private static final Logger log = LoggerFactory.getLogger(TAppTranBA.class);

    /**
     * Turns user codes into display names for the AppUser_, UpdateUser_ and print-user fields.
     */
    @Autowired
    private UserList userList;

    /**
     * Loads one requisition for editing. It fails when TBNo_ is empty or the head is missing,
     * copies the whole head row into dataOut's head and adds display names for the user,
     * receive/dispatch code, accounting item, department, line and warehouse manager. It then
     * appends the body rows with each row's warehouse manager, and finally lets every download
     * plugin add its own data.
     */
    @Description("载入领料单单据内容")
    public boolean download() throws TBNoNotFindException, DataException {
        // Plugins are collected first but run only at the end, after the body has been appended,
        // so they see the finished dataOut.
        List<Plugin_TAppTranBA_download> pluginsList = PluginFactory.getPlugins(this, Plugin_TAppTranBA_download.class);

        DataRow headIn = this.dataIn().head();
        BatchCache<DeptEntity> findDeptBatch = EntityQuery.findBatch(this, DeptEntity.class);

        String tbNo = headIn.getString("TBNo_");

        if (Utils.isEmpty(tbNo)) {
            throw new DataValidateException(Lang.as("单号为空，请重新进入单据！"));
        }
        // Only the head's existence is checked here; a head with no body rows still loads, and
        // dataOut then has an empty body.
        MysqlQuery cdsTranH = new MysqlQuery(this);
        cdsTranH.add("select * from %s where CorpNo_='%s' and TBNo_='%s'", "TranC2H", this.getCorpNo(), tbNo);
        cdsTranH.open();
        if (cdsTranH.eof()) {
            throw new DataQueryException(tbNo);
        }

        MysqlQuery cdsTranB = new MysqlQuery(this);
        cdsTranB.add("select b.*,p.BoxUnit_");
        // 特殊处理
        if ("214021".equals(this.getCorpNo()) && headIn.hasValue("export")) {
            cdsTranB.add(",r.ManageNo_,r.PartModel_,r.ConfigGG_,r.ConfigML_,wp.Remark_");
        }
        cdsTranB.add("from %s b", "TranC2B");
        // Because this is an inner join, a body row whose part code has no PartInfo record is left
        // out of the result. BoxUnit_ is the only PartInfo column read in the normal case.
        cdsTranB.add("inner join %s p on b.CorpNo_=p.CorpNo_ and b.PartCode_=p.Code_", "PartInfo");
        // 特殊处理
        if ("214021".equals(this.getCorpNo()) && headIn.hasValue("export")) {
            // An inner join, so in export mode a body row with no WorkPlan record for its WKNo_ is
            // dropped. The review table is a left join and may add nothing.
            cdsTranB.add("inner join %s wp on b.CorpNo_=wp.CorpNo_ and b.WKNo_=wp.TBNo_", "WorkPlan");
            cdsTranB.add("left join %s r on b.CorpNo_=r.CorpNo_ and b.TBNo_=r.TBNo_", "t_reviewod");
        }
        cdsTranB.add("where b.CorpNo_='%s' and b.TBNo_='%s'", this.getCorpNo(), tbNo);
        cdsTranB.open();

        // Copies every head column first; the name fields set below are added to that copy.
        this.dataOut().head().copyValues(cdsTranH.current());

        // 领料人
        String appUser = cdsTranH.getString("AppUser_");
        this.dataOut().head().setValue("AppName", userList.getName(appUser));

        // 收发
        BatchCache<ReceiveDispatchEntity> RDBatch = EntityQuery.findBatch(this, ReceiveDispatchEntity.class);
        // Receive/dispatch, accounting-item and department names are looked up through batch
        // caches keyed by code rather than by joins in the head query.
        String RDName = RDBatch.getOrDefault(ReceiveDispatchEntity::getName_, cdsTranH.getString("RDCode_"));
        this.dataOut().head().setValue("RDName_", RDName);

        BatchCache<AccountingItemEntity> ItemBatch = EntityQuery.findBatch(this, AccountingItemEntity.class);
        String itemName = ItemBatch.getOrDefault(AccountingItemEntity::getName_, cdsTranH.getString("ItemCode_"));
        this.dataOut().head().setValue("ItemName_", itemName);

        String updateUser = cdsTranH.getString("UpdateUser_");
        this.dataOut().head().setValue("UpdateName", userList.getName(updateUser));

        // 部门
        String deptName = findDeptBatch.getOrDefault(DeptEntity::getName_, cdsTranH.getString("DeptCode_"));
        this.dataOut().head().setValue("DeptName", deptName);

        // 生产线
        String lineCode = cdsTranH.getString("LineCode_");
        // The line code is resolved through the same department cache as DeptCode_, so production
        // lines are looked up as department records.
        this.dataOut().head().setValue("LineName_", findDeptBatch.getOrDefault(DeptEntity::getName_, lineCode));

        // 仓管员
        String whCode = cdsTranH.getString("WHCode_");
        BatchCache<StockCWListEntity> cwList = EntityQuery.findBatch(this, StockCWListEntity.class);
        // The head's manager comes from the head warehouse WHCode_; body rows get their own
        // manager from each row's CWCode_ in the loop below.
        String manageCode = cwList.getOrDefault(StockCWListEntity::getManageCode_, whCode);
        this.dataOut().head().setValue("ManageCode_", manageCode);
        this.dataOut().head().setValue("ManageName_", userList.getName(manageCode));

        // 遍历单身找到所有仓库 查询所有仓库批次的仓管员
        cdsTranB.first();
        while (cdsTranB.fetch()) {
            String cwCode = cdsTranB.getString("CWCode_");
            String bodyManageCode = cwList.getOrDefault(StockCWListEntity::getManageCode_, cwCode);
            cdsTranB.setValue("ManageCode_", bodyManageCode);
            cdsTranB.setValue("ManageName_", userList.getName(bodyManageCode));
        }

        // The body is appended after the head values are set, so plugins and callers get both.
        this.dataOut().appendDataSet(cdsTranB);
        pluginsList.forEach(item -> {
            item.attachData(this, this.dataOut());
        });
        return true;
    }

    // 溢料建议 特殊处理查询
    public boolean transferOrder() throws TBNoNotFindException, DataValidateException {
        // Builds the surplus-material suggestion. Quantities are summed per part, and suggestNum_
        // = summed Num_ minus current-month stock in the head's warehouse. For example, Num_ 10
        // and Stock_ 4 give 6; Stock_ 12 gives -2. Rows are grouped only by PartCode_.
        DataRow headIn = this.dataIn().head();
        String tbNo = headIn.getString("TBNo_");
        // An empty number is rejected before any query runs.
        if (Utils.isEmpty(tbNo)) {
            throw new DataValidateException(Lang.as("单号为空，请重新进入单据！"));
        }

        MysqlQuery dsB = new MysqlQuery(this);
        dsB.add("select b.PartCode_,b.Desc_,b.Spec_,b.It_,b.Unit_,sum(b.Num_) Num_,ifnull(s.Stock_,0) as Stock_");
        dsB.add("from %s b", "TranC2B");
        dsB.add("inner join %s h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "TranC2H");
        // A left join with ifnull, so a part with no stock row for this month and warehouse counts
        // as stock 0 and its suggestion equals the full quantity.
        dsB.add("left join %s s on s.CorpNo_=b.CorpNo_ and s.YM_='%s' and s.PartCode_=b.PartCode_ and s.CWCode_=h.WHCode_", "StockNum", new Datetime().getYearMonth());
        dsB.add("where b.CorpNo_='%s' and b.TBNo_='%s'", this.getCorpNo(), tbNo);
        dsB.add("group by b.PartCode_");
        dsB.open();
        dsB.first();
        // suggestNum_ is added to the in-memory result rows only.
        dsB.forEach(item -> {
            item.setValue("suggestNum_", item.getDouble("Num_") - item.getDouble("Stock_"));
        });
        dataOut().appendDataSet(dsB);
        return true;
    }

    /**
     * Fills make-list and order-line figures onto the current row of data. NeedNum_ and TakeNum_
     * come from MakeListB by order and part; OrdNum and ProductName_ come from the OrdB line.
     * Missing rows give 0 or an empty string rather than an error. One query object is reused by
     * clearing its SQL between the two lookups.
     */
    public void setMakeListBInfo(DataSet data, String ordNo, String ordIt, String partCode) {
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select NeedNum_,TakeNum_ from %s", "MakeListB");
        ds.add("where CorpNo_='%s' and OrdNo_='%s' and PartCode_='%s'", this.getCorpNo(), ordNo, partCode);
        ds.openReadonly();
        // When no MakeListB row matches, both quantities are set to 0, so callers cannot tell a
        // missing plan from a zero plan.
        data.setValue("NeedNum_", ds.eof() ? 0 : ds.getDouble("NeedNum_"));
        data.setValue("TakeNum_", ds.eof() ? 0 : ds.getDouble("TakeNum_"));
        ds.clear();

        ds.add("select MakeNum_,Desc_,Spec_ from %s", "OrdB");
        // ordIt is placed into the SQL without quotes, so it must be numeric text.
        ds.add("where CorpNo_='%s' and TBNo_='%s' and It_=%s", this.getCorpNo(), ordNo, ordIt);
        ds.openReadonly();
        data.setValue("OrdNum", ds.eof() ? 0 : ds.getDouble("MakeNum_"));
        // ProductName_ is Desc_ and Spec_ joined by a comma, for example "Bolt,M6x20".
        data.setValue("ProductName_", ds.eof() ? "" : String.join(",", ds.getString("Desc_"), ds.getString("Spec_")));
    }

    // 查询单身明细
    public boolean search_TranC2B() {
        // Returns the plain body rows of one requisition in It_ order, with a head TotalNum. Rows
        // whose part code is the placeholder "{04}" are shown with Num_ 0, but their stored
        // quantity still counts toward the total.
        DataRow headIn = this.dataIn().head();
        double TotalNum = 0;
        MysqlQuery cdsTmp = new MysqlQuery(this);
        cdsTmp.add("select TBNo_,It_,PartCode_,Desc_,Spec_,Unit_,Num_,SpareNum_,OriUP_,OriAmount_,Remark_,CurStock_");
        cdsTmp.add("from %s", "TranC2B");
        cdsTmp.add("where CorpNo_=N'%s' and TBNo_=N'%s'", this.getCorpNo(), headIn.getString("TBNo_"));
        cdsTmp.add("order by It_");
        cdsTmp.open();
        dataOut().appendDataSet(cdsTmp);
        // Walks the appended rows in dataOut itself, not in the query, so the displayed values
        // change while the database rows stay the same.
        while (dataOut().fetch()) {
            double num = dataOut().getDouble("Num_");
            if ("{04}".equals(dataOut().getString("PartCode_"))) {
                dataOut().setValue("Num_", 0);
            } else {
                dataOut().setValue("Num_", num);
            }

            // The original num is added even for "{04}" rows. For example, rows of 5 and a "{04}"
            // row of 3 show 5 and 0, with TotalNum 8.
            TotalNum += num;
        }
        this.dataOut().head().setValue("TotalNum", TotalNum);

        return true;
    }

    /**
     * Reloads head and body of tbNo into the caller's query objects. It clears their SQL first, so
     * the same pair can be reused for several documents, as updateCWCode and mergeBA do. When
     * AllowEof is false, a missing head throws DataQueryException. When it is true, the caller
     * must handle an empty head. The body is opened even when the head is missing.
     */
    private void OpenTranDetail(MysqlQuery cdsTranH, MysqlQuery cdsTranB, String tbNo, boolean AllowEof) throws DataQueryException {
        cdsTranH.clear();
        cdsTranH.add("select * from %s where CorpNo_='%s' and TBNo_='%s'", "TranC2H", this.getCorpNo(), tbNo);
        cdsTranH.open();
        if (!AllowEof && cdsTranH.eof()) {
            throw new DataQueryException(tbNo);
        }
        cdsTranB.clear();
        cdsTranB.add("select * from %s where CorpNo_='%s' and TBNo_='%s'", "TranC2B", this.getCorpNo(), tbNo);
        cdsTranB.open();
    }

    /**
     * Static entry point that confirms a requisition from other code. It gets a fresh instance
     * bound to the given handle and runs UpdateStatus1 on new query objects. The boolean result is
     * discarded, so a requisition held at pending approval (status 2) gives the caller no signal.
     * This method opens no transaction of its own.
     */
    public static void AppendTranBA(IHandle handle, String tbNo) throws DataException {
        MysqlQuery dsH = new MysqlQuery(handle);
        MysqlQuery dsB = new MysqlQuery(handle);
        TAppTranBA obj = Application.getBean(handle, TAppTranBA.class);
        obj.UpdateStatus1(dsH, dsB, tbNo);
    }

    // 取消领料单
    public static void cancelTranBA(IHandle handle, String tbNo) throws DataException {
        // Cancels an effective requisition in two steps: reopen to draft, then void. The order
        // matters: UpdateStatus3 rejects a head whose Final_ is true, and UpdateStatus0 is what
        // resets Final_ to false.
        MysqlQuery dsH = new MysqlQuery(handle);
        MysqlQuery dsB = new MysqlQuery(handle);
        TAppTranBA obj = Application.getBean(handle, TAppTranBA.class);
        obj.UpdateStatus0(dsH, dsB, tbNo);

        // OpenTranDetail clears the queries again itself, so these clear() calls just leave both
        // objects empty before the void step reloads them.
        dsH.clear();
        dsB.clear();
        obj.UpdateStatus3(dsH, dsB, tbNo);
    }

    /**
     * Unit cost used when a requisition is confirmed. It returns PartInfo.CostUP_, falls back to
     * InUP_ when the cost is 0, and returns 0 when the part does not exist. For example, CostUP_ 0
     * and InUP_ 12.5 give 12.5.
     */
    public Double GetCostUP(String ACode) {
        double Result = 0;
        MysqlQuery cdsCost = new MysqlQuery(this);
        cdsCost.add("select Code_,InUP_,CostUP_ from %s where CorpNo_=N'%s' and Code_='%s' ", "PartInfo", this.getCorpNo(), ACode);
        cdsCost.open();
        if (!cdsCost.eof()) {
            Result = cdsCost.getDouble("CostUP_");
            if (Result == 0) {
                Result = cdsCost.getDouble("InUP_");
            }
        }
        return Result;
    }

    /**
     * Deletes one body line by its It_ and saves the whole document again through
     * TAppTranBA_modify. download() fills dataOut with the current head and body. The matching
     * line is removed, the rest are renumbered, and the result is copied into dataIn as input for
     * the modify service. The transaction is committed only when that service returns a state
     * above 0.
     */
    public boolean deleteBody() throws DataException {
        try (Transaction tx = new Transaction(this)) {
            String it = this.dataIn().head().getString("It_");
            // An empty line number fails with a message rather than an exception, so nothing is
            // deleted.
            if ("".equals(it)) {
                return this.fail(Lang.as("生产领料单单序不允许为空！"));
            }

            // 搜索生产领料单
            this.download();

            DataSet dataOut = this.dataOut();
            // 删除指定单身
            dataOut.first();
            // locate moves the cursor to the first row whose It_ matches before delete() removes
            // it; each pass of the loop repeats the search.
            while (dataOut.fetch()) {
                if (dataOut.locate("It_", it)) {
                    dataOut.delete();
                }
            }
            // 重新排序单身
            dataOut.first();
            while (dataOut.fetch()) {
                dataOut.setValue("It_", dataOut.recNo());
            }

            // dataIn still refers to the same object that is cleared on the next line, so the head
            // and rows copied afterwards fully replace the original input, including the It_ value
            // of the deleted line.
            DataSet dataIn = this.dataIn();
            this.dataIn().clear();
            dataIn.head().copyValues(dataOut.head());
            dataIn.appendDataSet(dataOut);

            TAppTranBA_modify svr = Application.getBean(this, TAppTranBA_modify.class);
            DataSet status = svr.execute(this, this.dataIn());
            boolean result = status.state() > 0;
            if (result) {
                tx.commit();
            }
            return result;
        }
    }

    /**
     * Adds amount to the department's running Amount_. Confirming passes the document total, so
     * the requisition is charged to the department; reopening passes its negative, so the charge
     * is removed. For example, 500 confirmed and then reopened leaves Amount_ unchanged. A missing
     * department throws instead of being created.
     */
    private void UpdateAmount(String deptCode, Double amount) throws DataQueryException {
        EntityOne.open(this, DeptEntity.class, deptCode).isEmptyThrow(() -> new DataQueryException(String.format(Lang.as("%s 部门不存在"), deptCode))).update(item -> {
            item.setAmount_(item.getAmount_() + amount);
        });
    }

    /**
     * Extension point that download calls last, with the finished dataOut, so a plugin can add
     * fields or rows.
     */
    public interface Plugin_TAppTranBA_download extends Plugin {
        void attachData(TAppTranBA sender, DataSet dataOut);
    }

    /**
     * Reopens an effective requisition to draft and reverses every effect of UpdateStatus1. In
     * order it checks: cancel permission, closed accounting period, transfer to accounting, the
     * optional sync plugin, current status and document type. It then queues the reverse stock,
     * pending-quantity and make-list changes, resets the head, removes the department charge,
     * uploads the snapshot and runs the queued stock updates. Reopening a document dated in an
     * earlier month also queues a stock recalculation.
     */
    private boolean UpdateStatus0(MysqlQuery cdsTranH, MysqlQuery cdsTranB,
                                  String tbNo) throws DataException {
        // 权限
        PassportRecord ps = new PassportRecord(this, "stock.tran.ba");
        // stopRun throws when its condition is true; here, when the passport grants no cancel
        // right for "stock.tran.ba".
        DataValidateException.stopRun(Lang.as("您没有生产领料单撤销权限，不允许撤销！"), !ps.isCancel());

        // AllowEof is false, so a missing requisition throws before any check below runs.
        OpenTranDetail(cdsTranH, cdsTranB, tbNo, false);

        // 判断是否期间是否结账
        TAppACLockedSet.checkBusinessColse(this, cdsTranH.getFastDate("TBDate_").format("yyyyMM"));
        // 已抛转至财务的单据不允许撤销
        ITransferAcc accBean = ITransferAcc.getBean(TBType.BA);
        // accBean is null when no accounting-transfer bean is registered for BA; the check is then
        // skipped.
        if (accBean != null && accBean.isToAccAP(this, tbNo)) {
            throw new DataValidateException(Lang.as("此单已抛转至财务不允许撤销！"));
        }
        // U8侧已同步不可撤销
        Optional<Plugin_SearchU8> u8 = PluginFactory.getPlugin(this, Plugin_SearchU8.class);
        if (u8.isPresent()) {
            u8.get().isSyncToU8(this, tbNo, List.of("materialout"));
        }

        // 业务判断
        if (cdsTranH.getInt("Status_") == 0) {
            throw new DataValidateException(Lang.as("不可以重复撤消单据！"));// 避免重复撤销
        }
        if (cdsTranH.getInt("Status_") == -1) {
            throw new DataValidateException(String.format(Lang.as("此单据已于 %s 被 %s 作废，不允许再次撤销！"),
                    cdsTranH.getDatetime("UpdateDate_"), cdsTranH.getString("UpdateUser_")));// 已报废单据不允许撤销
        }
        // TB_ must be exactly "BA", so another document type loaded under the same number cannot
        // be reopened here.
        if (!TBType.BA.name().equals(cdsTranH.getString("TB_"))) {
            throw new DataValidateException(Lang.as("当前单据对应单别不是领料单，不允许撤销，请重新进入此单据！"));
        }
        // A non-empty ManageNo_ blocks reopening only when existsOPToBA finds an effective work
        // report of that number starting with "OP"; any other management number passes.
        if (!"".equals(cdsTranH.getString("ManageNo_"))) {
            String msg = String.format(
                    Lang.as("此单据由报工单自动生成，不允许直接撤销领料单，如有需要请撤销对应的报工单 %s "),
                    cdsTranH.getString("ManageNo_"));
            DataValidateException.stopRun(msg, existsOPToBA(cdsTranH.getString("ManageNo_")));
        }

        // 启用了流程的单据,回退流程状态
        boolean workFlowEnabled = AdminServices.TAppTBOptions.workflowEnabled.callLocal(this,
                        DataRow.of("tb", TBType.BA.name()))
                .getHeadOutElseThrow()
                .getBoolean("WorkFlowEnabled_");
        if (workFlowEnabled) {
            WorkflowConfig.updateFlowStatus(this, tbNo);
        }

        // 修改库存
        UpdateManager um = new UpdateManager(this);
        um.setBookMonth(cdsTranH.getDatetime("TBDate_").getYearMonth());
        um.addBook(new StockTotalBook());
        um.addBook(new StockDetailBook()
                .setEnableCWAccessCheck(CorpConfig.enableWHAccess(this)));
        StockNumLogAppend stockLog = new StockNumLogAppend();
        boolean scanQrCode = EnableScanWPQRCode.isOn(this);

        LotNo_BA bean = Application.getBean(this, LotNo_BA.class);
        // A set, so a part that appears on several body lines gets only one lot-status update
        // later.
        Set<String> items = new HashSet<>();

        // When this company option is on, validateOP below blocks the reopen once an order line
        // has a final process report.
        boolean validateOP = CorpConfig.cancelBAValidateOP(this);
        boolean enableMakelistbByIt = EnableMakelistbByIt.isOn(this);
        for (cdsTranB.first(); cdsTranB.fetch(); ) {
            // Each body line is marked not final before its stock is reversed.
            cdsTranB.edit();
            cdsTranB.setValue("Final_", false);
            cdsTranB.post();
            if (bean.isUseLotNo(this, cdsTranB.getString("PartCode_"))) {
                items.add(cdsTranB.getString("PartCode_"));
            }

            // Worked example of the reversal below: Num_ 10, SpareNum_ 2, OriUP_ 3 gives stock
            // +10, out quantity -10 and out amount -(10-2)*3 = -24. These mirror the values
            // UpdateStatus1 recorded.
            double num = cdsTranB.getDouble("Num_");
            double spareNum = cdsTranB.getDouble("SpareNum_");
            double oriUP = cdsTranB.getDouble("OriUP_");
            // 修改料品库存 出库-
            StockData stockData = um.add(new StockData());
            stockData.setDate(cdsTranH.getFastDate("TBDate_"));
            stockData.setPartCode(cdsTranB.getString("PartCode_"));
            stockData.setCwCode(cdsTranB.getString("CWCode_"));
            stockData.setStock(num);
            stockData.setOutNum(num * -1);
            stockData.setOutAmount((num - spareNum) * oriUP * -1);// 金额不包括损耗
            // The last argument 0 marks this log entry as the reopen side; UpdateStatus1 passes 1.
            stockLog.append(this, cdsTranH.getString("TBNo_"), cdsTranH.getFastDate("TBDate_"),
                    cdsTranB.getString("PartCode_"), cdsTranB.getString("CWCode_"), num, 0);

            // 修改料品待出库量
            MrpNumStockData mrpData = um.add(new MrpNumStockData());
            mrpData.setDate(cdsTranH.getFastDate("TBDate_"));
            mrpData.setCwCode(cdsTranB.getString("CWCode_"));
            mrpData.setPartCode(cdsTranB.getString("PartCode_"));
            // Pick and plan quantities are both restored by the full Num_; UpdateStatus1 reduced
            // both by the same amount.
            mrpData.setPickNum(cdsTranB.getDouble("Num_"));// 实发走这里，不需考虑损耗
            mrpData.setPlanNum(cdsTranB.getDouble("Num_"));// 实发走这里，不需考虑损耗

            // Only lines tied to an order adjust the make list; the negative quantity takes back
            // what confirmation added to the taken amount.
            if (!"".equals(cdsTranB.getString("OrdNo_"))) {
                UpdateMakeList uml = new UpdateMakeList(this);
                uml.setOrdNo(cdsTranB.getString("OrdNo_"));
                // With per-line make lists on, the update is keyed by order line as well as part;
                // otherwise by part within the order.
                if (enableMakelistbByIt) {// 按订单行号更新
                    uml.update(cdsTranB.getInt("OrdIt_"), cdsTranB.getString("PartCode_"), -cdsTranB.getDouble("Num_"));
                } else {
                    uml.update(cdsTranB.getString("PartCode_"), -cdsTranB.getDouble("Num_"));//正常处理
                }
                if (validateOP) {
                    validateOP(cdsTranB.getString("OrdNo_"), cdsTranB.getInt("OrdIt_"));
                }
            }

            //判断是否产品编号是否为空，更新生产线别表
            if (!"".equals(cdsTranB.getString("ProductCode_"))) {
                UpdateLineStock upDept = Application.getBean(this, UpdateLineStock.class);
                upDept.setTbNo(cdsTranB.getString("TBNo_"));
                upDept.setIt(cdsTranB.getInt("It_"));
                upDept.setTBDate(cdsTranH.getFastDate("TBDate_"));
                upDept.setDeptCode(!scanQrCode || cdsTranH.getString("DeptCode_").length() <= 12 ? cdsTranH.getString("DeptCode_")
                        : cdsTranH.getString("DeptCode_").substring(0, 12));
                upDept.setLineCode(cdsTranH.getString("LineCode_"));
                upDept.setPartCode(cdsTranB.getString("ProductCode_"));
                upDept.setInNum(cdsTranB.getDouble("MakeNum_") * -1);
                upDept.exec();
            }
            // 制程
            if (scanQrCode && !"".equals(cdsTranB.getString("ProductCode_")) &&
                    !"".equals(cdsTranB.getString("ProcCode_"))) {
                UpdateProcStock upProc = Application.getBean(this, UpdateProcStock.class);
                upProc.setTBDate(cdsTranH.getFastDate("TBDate_"));
                upProc.setDetpCode(cdsTranH.getString("DeptCode_"));
                upProc.setProcCode(cdsTranB.getString("ProcCode_"));
                upProc.setPartCode(cdsTranB.getString("ProductCode_"));
                upProc.setInNum(cdsTranB.getDouble("MakeNum_") * -1);
                upProc.update();
            }
        }

        // 修改批号库存 出库-
        for (String key : items) {
            bean.updateNum_Status(tbNo, key, -1);
        }

        // 修改单头数据
        cdsTranH.edit();
        cdsTranH.setValue("Status_", 0);
        cdsTranH.setValue("Final_", false);
        cdsTranH.setValue("SyncStatus_", 0);
        cdsTranH.setValue("UpdateUser_", getUserCode());
        cdsTranH.setValue("UpdateDate_", new Datetime());
        // 回退部门领料金额
        UpdateAmount(cdsTranH.getString("DeptCode_"), -cdsTranH.getDouble("TOriAmount_"));
        cdsTranH.post();
        // The snapshot of head plus all body lines is uploaded under the type "TranBA" before the
        // queued stock changes are executed.
        SyncERP sync = new SyncERP(this);
        DataSet ds = new DataSet();
        ds.head().copyValues(cdsTranH.current());
        ds.appendDataSet(cdsTranB);
        sync.upload(dataIn(), "TranBA", ds);

        // Writes all queued stock, detail and pending-quantity changes in one call.
        um.execute();

        // 跨月撤销时回算库存
        {
            // When the month difference between the document date and today is negative, meaning
            // the document belongs to an earlier month, a stock recalculation for this document is
            // queued to run later.
            if (cdsTranH.getFastDate("TBDate_").subtract(Datetime.DateType.Month, new FastDate()) < 0) {
                MessageGroup group = new MessageGroup(this, Lang.as("生产领料单跨月撤销库存回算") + tbNo);
                QueueAutoTBCalStock queue = SpringBean.get(QueueAutoTBCalStock.class);
                group.addItem(queue.getToLocal(this, DataRow.of("TBNo_", tbNo)));
                group.start();
            }
        }
        //记录操作日记
        String tempStr = String.format(Lang.as("%s 撤消了已生效的生产领料单 %s"),
                this.getSession().getUserName(), tbNo);
        HistoryLevel.Year1.append(this, tempStr);
        return true;
    }

    /**
     * Reports whether tbNo is an effective work report. It is true only when the number starts
     * with "OP" and ProDayH has a row with Final_ = 1. Any other prefix returns false without a
     * query; for example "OD001" is false at once, while "OP001" needs the lookup.
     */
    public boolean existsOPToBA(String tbNo) {
        if (!tbNo.startsWith("OP")) {
            return false;
        }
        MysqlQuery cdsTmp = new MysqlQuery(this);
        cdsTmp.add("select * from %s where CorpNo_='%s' and TBNo_='%s' and Final_=1",
                "ProDayH", this.getCorpNo(), tbNo);
        cdsTmp.open();
        if (cdsTmp.eof()) {
            return false;
        }
        return true;
    }

    /**
     * Stops a reopen when the order line already has a final process report. It looks at ProDayB
     * lines whose head has WorkType_ 2. setMaximum(1) limits the read to one row, since existence
     * is all that matters.
     */
    private void validateOP(String ordNo, int ordIt) throws DataQueryException {
        MysqlQuery ds = new MysqlQuery(this);
        ds.setMaximum(1);
        ds.add("select * from %s b", "ProDayB");
        ds.add("inner join %s h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_ and h.WorkType_=2",
                "ProDayH");
        ds.add("where b.CorpNo_='%s' and b.OrdNo_='%s' and b.OrdIt_='%s' and b.Final_=1",
                this.getCorpNo(), ordNo, ordIt);
        ds.open();
        if (!ds.eof()) {
            throw new DataQueryException(String.format(Lang.as("订单 %s 序 %s 已存在最终制程报工单，不允许撤销！"), ordNo, ordIt));
        }
    }

    /**
     * Extra checks run by UpdateStatus1 on the body rows, but only when workflow is enabled for
     * BA, and before the approval check.
     */
    public interface Plugin_TAppTranBA_UpdateStatus1 extends Plugin {
        void UpdateStatus1_attachValidate(IHandle handle, MysqlQuery cdsTranB) throws DataException;
    }

    /*
     * 确认领料单，扣减库存
     */
    private boolean UpdateStatus1(MysqlQuery cdsTranH, MysqlQuery cdsTranB, String tbNo) throws DataException {
        // Confirms a draft or pending requisition. In order: permission and status checks, date
        // and department rules, and the workflow gate (which can stop at status 2 and return
        // early). Then product write-back, costing of every line, FIFO lot allocation and queuing
        // of stock changes. Finally it executes those changes, totals the head, charges the
        // department, uploads the snapshot and queues a recalculation for documents from earlier
        // months. Status 2 is not rejected, so a document returned from approval can be confirmed
        // again.
        final PassportRecord ps = new PassportRecord(this, "stock.tran.ba");
        DataValidateException.stopRun(Lang.as("您没有生产领料单生效权限，不允许生效！"), !ps.isFinish());
        List<Plugin_TAppTranBA_UpdateStatus1> pluginsList = PluginFactory.getPlugins(this, Plugin_TAppTranBA_UpdateStatus1.class);

        // 打开单头单身資料
        OpenTranDetail(cdsTranH, cdsTranB, tbNo, false);
        // The warehouse-control mode decides later whether body lines take the head warehouse or
        // must carry their own.
        TWHControl whs = TWHControl.getWHControl(this);
        if (cdsTranH.getInt("Status_") == 1) {
            throw new DataValidateException(Lang.as("不可以重复确认单据！"));
        }
        if (cdsTranH.getInt("Status_") == -1) {
            throw new DataValidateException(Lang.as("不可以确认已作废单据！"));
        }

        // 判断是否允许生效
        if (cdsTranH.getDatetime("TBDate_").toMonthBof().after(new Datetime().toMonthBof()))
            throw new DataValidateException(String.format(Lang.as("单据日期 %s 大于当月，不允许生效"), cdsTranH.getFastDate("TBDate_")));

        if (Utils.isEmpty(cdsTranH.getString("DeptCode_"))) {
            throw new DataValidateException(Lang.as("部门不允许为空，请选择领料部门！"));
        }
        // isDepute throws when the department code does not exist, so an unknown department stops
        // confirmation here.
        boolean isDepute = isDepute(cdsTranH.getString("DeptCode_"));
        boolean scanQrCode = EnableScanWPQRCode.isOn(this);

        // 如果启用扫二维码功能，则领料单部门只能为三级部门或者四级部门或者末级部门
        if (!isDepute &&
                (
                        PluginFactory.enabled(this, CustomerList.Customer_JiangShan.class)
                                || "231185".equals(getCorpNo())
                )

        ) {
            String deptCode = cdsTranH.getString("DeptCode_");
            // Department codes 16 or 20 characters long are accepted as they are; any other length
            // is then checked for enabled child departments.
            boolean hasSubDept = !(deptCode.length() == 16 || deptCode.length() == 20);
            if (hasSubDept) {
                // 当前部门为非三级部门时，判断是否有选到末级部门
                // 查询当前部门对应的三级部门是否有相关的子部门
                var where = SqlWhere.create(this, DeptEntity.class);
                SqlText sqlText = where.eq("CorpNo_", getCorpNo())
                        .eq("Disable_", 0)
                        .build();
                // Four underscores in LIKE match exactly four more characters. For example, code
                // "01020304" matches child "010203040001" but not a deeper descendant.
                sqlText.add("and Code_ like '%s____'", deptCode);

                hasSubDept = EntityQuery.findMany(this, DeptEntity.class, sqlText).size() > 0;
            }
            // Even when child departments exist, the requisition is refused only when QR scanning
            // is on.
            if (scanQrCode && hasSubDept) {
                throw new DataQueryException(Lang.as("领料部门必须为三级部门或者四级部门或者末级部门！"));
            }
        }

        if (!TBType.BA.name().equals(cdsTranH.getString("TB_"))) {
            throw new DataValidateException(Lang.as("当前单据对应单别不是领料单，不允许生效，请重新进入此单据！"));
        }

        boolean workFlowEnabled = AdminServices.TAppTBOptions.workflowEnabled.callLocal(this, DataRow.of("tb", TBType.BA.name())).getHeadOutElseThrow().getBoolean("WorkFlowEnabled_");
        if (workFlowEnabled) {
            // Plugins validate the body before the approval check, so a plugin failure stops
            // confirmation even for documents that would only go to pending.
            for (Plugin_TAppTranBA_UpdateStatus1 plugin : pluginsList) {
                plugin.UpdateStatus1_attachValidate(this, cdsTranB);
            }
            // 是否通过审核
            String flowClass = TbUtils.getFlowClass(this, TBType.BA);
            WorkflowImpl obj = Application.getBean(this, flowClass);
            // When the workflow implementation does not pass the head, the document is set to
            // status 2 and WorkFlow_ is flagged in dataOut. The method returns without touching
            // stock; update_status reads that flag and skips the external sync.
            if (!obj.check(cdsTranH.current())) {
                // 改为待审核状态
                cdsTranH.edit();
                cdsTranH.setValue("Status_", 2);
                cdsTranH.setValue("UpdateUser_", this.getUserCode());
                cdsTranH.setValue("UpdateDate_", new Datetime());
                cdsTranH.post();
                dataOut().head().setValue("WorkFlow_", true);
                return true;
            }
        }

        // 回写ProductCode
        writeBackProductCode(cdsTranB, tbNo);

        // 会计结帐月检查
        TAppACLockedSet.checkBusinessColse(this, cdsTranH.getFastDate("TBDate_").format("yyyyMM"));

        String manageNo = cdsTranH.getString("ManageNo_");
        // For a requisition created from an "OP" work report, this requisition's number is added
        // to that report's remark.
        if (!Utils.isEmpty(manageNo) && manageNo.startsWith(TBType.OP.name())) {
            writeBackTBNoToOPRemark(manageNo, tbNo);
        }


        // update tranH
        cdsTranH.edit();
        // When this option is on, the document date becomes today; the book month and period check
        // above still used the old date, while the stock entries below use the new one.
        if (UpdateTBDateToEffectiveDate.isOn(this)) {
            // 把首次生效日期更新为当前系统日期
            cdsTranH.setValue("TBDate_", new FastDate());
        }
        // Without warehouse control, the head warehouse is set to the fixed localised text "仓库",
        // so the empty-warehouse check below passes.
        if (whs == TWHControl.whcNone)
            cdsTranH.setValue("WHCode_", Lang.as("仓库"));
        cdsTranH.post();

        // update trandetail stock
        if (cdsTranB.eof())
            throw new DataQueryException(String.format(Lang.as("%s单身记录为空，不允许确认单据！"), tbNo));

        String WHCode = cdsTranH.getString("WHCode_");
        if ("".equals(WHCode)) {
            throw new DataValidateException(Lang.as("仓别不允许为空"));
        }

        double fOriAmount = 0.00;
        UpdateManager um = new UpdateManager(this);
        um.setBookMonth(cdsTranH.getDatetime("TBDate_").getYearMonth());
        // Unlike the reopen path, the total book here also updates the last-transaction date.
        um.addBook(new StockTotalBook().setUpdateLastDate(true));
        um.addBook(new StockDetailBook().setEnableCWAccessCheck(CorpConfig.enableWHAccess(this)));

        boolean enableMakelistbByIt = EnableMakelistbByIt.isOn(this);

        // 运用logStock记录有异动的料号（来源单据相关料号）
        StockNumLogAppend stockLog = new StockNumLogAppend();
        LotNo_BA bean = Application.getBean(this, LotNo_BA.class);
        //Map 用于缓存批号累计数量,检测数量,如果填写数量为 1,但是批号明细行有两行，那么累计数量就是 2
        Map<String, Double> items = new LinkedHashMap<>();
        for (cdsTranB.first(); cdsTranB.fetch(); ) {
            // Negative quantities are refused; returns go through a separate return document.
            if (cdsTranB.getDouble("Num_") < 0) {
                throw new DataValidateException(Lang.as("领料数量不允许为负数，退料请做生产领料退回单！"));
            }
            cdsTranB.edit();
            // whcNone and whcHead copy the head warehouse onto every line. whcBody requires each
            // line to carry its own warehouse. Any other mode leaves CWCode_ as it is.
            switch (whs) {
                case whcNone:
                case whcHead:
                    cdsTranB.setValue("CWCode_", WHCode);
                    break;
                case whcBody:
                    if (!"".equals(cdsTranB.getString("CWCode_"))) {
                    } else {
                        throw new DataValidateException(Lang.as("仓别不允许为空"));
                    }
                    break;
            }
            // Cost and issue price are both set to the current part cost from GetCostUP, replacing
            // any price typed on the draft. The amount is recomputed as price times quantity.
            double costUP = GetCostUP(cdsTranB.getString("PartCode_"));
            cdsTranB.setValue("Final_", true);
            cdsTranB.setValue("CostUP_", costUP);
            cdsTranB.setValue("OriUP_", costUP);
            cdsTranB.setValue("OriAmount_", cdsTranB.getDouble("OriUP_") * cdsTranB.getDouble("Num_"));
            cdsTranB.post();
            // Checks that the line's warehouse is allowed for BA documents after the line is
            // posted; a failure rolls back through the caller's transaction.
            CsmCommonTools.checkCWCodeByTB(this, cdsTranB.getString("CWCode_"), "BA");

            fOriAmount += cdsTranB.getDouble("OriAmount_");
            // 更新库存
            double num = -cdsTranB.getDouble("Num_");

            //记录补料数
            double spareNum = -cdsTranB.getDouble("SpareNum_");

            double oriUP = cdsTranB.getDouble("OriUP_");

            StockData stockData = um.add(new StockData());
            stockData.setDate(cdsTranH.getFastDate("TBDate_"));
            stockData.setPartCode(cdsTranB.getString("PartCode_"));
            stockData.setCwCode(cdsTranB.getString("CWCode_"));
            stockData.setStock(num);
            // 记录出库异动数量,出库金额
            stockData.setOutNum(num * -1.0).setOutAmount((num - spareNum) * oriUP * -1.0);
            /** record ：操作日志记录 */
            stockLog.append(this, cdsTranH.getString("TBNo_"), cdsTranH.getFastDate("TBDate_"), cdsTranB.getString("PartCode_")
                    , cdsTranB.getString("CWCode_"), num, 1);

            // 限额领料数量更新
            MrpNumStockData data1 = um.add(new MrpNumStockData());
            data1.setDate(cdsTranH.getFastDate("TBDate_"));
            data1.setPartCode(cdsTranB.getString("PartCode_"));
            data1.setCwCode(cdsTranB.getString("CWCode_"));
            // Both pick and plan quantities drop by the issued amount; UpdateStatus0 restores
            // exactly these values.
            data1.setPickNum(num);
            data1.setPlanNum(num);

            /**
             * UpdateMakeList 更新已领料数量
             */
            if (!(cdsTranB.getString("OrdNo_") == null) && !"".equals(cdsTranB.getString("OrdNo_"))) {
                UpdateMakeList uml = new UpdateMakeList(this);
                uml.setOrdNo(cdsTranB.getString("OrdNo_"));
                if (enableMakelistbByIt) {
                    uml.update(cdsTranB.getInt("OrdIt_"), cdsTranB.getString("PartCode_"), cdsTranB.getDouble("Num_"));
                } else {
                    uml.update(cdsTranB.getString("PartCode_"), cdsTranB.getDouble("Num_"));
                }
            }

            /** 更新生产进度 */
            if (!"".equals(cdsTranB.getString("ProductCode_"))) {
                // The line stock of the product grows by MakeNum_, the product quantity derived in
                // process(). The department code is cut to 12 characters only when QR scanning is
                // on.
                UpdateLineStock upDept = Application.getBean(this, UpdateLineStock.class);
                upDept.setTbNo(cdsTranB.getString("TBNo_"));
                upDept.setIt(cdsTranB.getInt("It_"));
                upDept.setTBDate(cdsTranH.getFastDate("TBDate_"));
                upDept.setDeptCode(scanQrCode && cdsTranH.getString("DeptCode_").length() > 12 ? cdsTranH.getString("DeptCode_").substring(0, 12) : cdsTranH.getString("DeptCode_"));
                upDept.setLineCode(cdsTranH.getString("LineCode_"));
                upDept.setPartCode(cdsTranB.getString("ProductCode_"));
                upDept.setInNum(cdsTranB.getDouble("MakeNum_"));
                upDept.exec();
            }
            /** 启用扫二维码功能，更新生产进度 */
            if (scanQrCode && !"".equals(cdsTranB.getString("ProductCode_")) && !"".equals(cdsTranB.getString("ProcCode_"))) {
                UpdateProcStock upProc = Application.getBean(this, UpdateProcStock.class);
                upProc.setTBDate(cdsTranH.getFastDate("TBDate_"));
                upProc.setDetpCode(cdsTranH.getString("DeptCode_"));
                upProc.setProcCode(cdsTranB.getString("ProcCode_"));
                upProc.setPartCode(cdsTranB.getString("ProductCode_"));
                upProc.setInNum(cdsTranB.getDouble("MakeNum_"));
                upProc.update();
            }

            //启用了批号的记录处理
            if (bean.isUseLotNo(this, cdsTranB.getString("PartCode_"))) {
                String lotNo = cdsTranB.getString("LotNo_");
                if (Utils.isEmpty(lotNo)) {
                    throw new DataValidateException(String.format(Lang.as("商品 %s,%s 已启用批号管理，批号不允许为空！"), cdsTranB.getString("Desc_"), cdsTranB.getString("Spec_")));
                }
                if (lotNo.contains("`")) {//只取 ` 之前的批号部分
                    String[] arr = lotNo.split("`");
                    lotNo = arr[0];
                }
                //查询本单该商品已有的批号明细
                EntityMany<LotNoDetailEntity> entityMany = EntityMany.open(this, LotNoDetailEntity.class, where -> {
                    where.eq("PartCode_", cdsTranB.getString("PartCode_"));
                    where.eq("TBNo_", tbNo);
                });
                //输出数量，先进先出
                if (entityMany.isEmpty()) {
                    DataSet data2 = SvrLotNo.searchSrcNo(this, cdsTranB.current());//查询批号来源的RK数据集
                    double total = cdsTranB.getDouble("Num_");//总数量
                    while (data2.fetch()) {
                        if (data2.getDouble("Num_") >= total) {//当前来源数量足够分配剩余数量
                            bean.save(tbNo, lotNo, cdsTranH.getFastDate("TBDate_"), cdsTranB.getString("PartCode_"), total, cdsTranB.getString("CWCode_"), data2.getString("TBNo_"));
                            break;
                        } else {
                            bean.save(tbNo, lotNo, cdsTranH.getFastDate("TBDate_"), cdsTranB.getString("PartCode_"), data2.getDouble("Num_"), cdsTranB.getString("CWCode_"), data2.getString("TBNo_"));
                            // The remainder is rounded to 4 decimals so small floating-point
                            // leftovers do not trigger another allocation.
                            total = Utils.roundTo(total - data2.getDouble("Num_"), -4);
                        }
                    }
                } else {
                    // Lot details entered earlier must all be in the line's warehouse; a mismatch
                    // asks the user to choose the lot again.
                    for (LotNoDetailEntity item : entityMany) {
                        if (!cdsTranB.getString("CWCode_").equals(item.getCWCode_())) {
                            throw new DataValidateException(String.format(Lang.as("商品 %s,%s 单身明细仓别和批号明细仓别不一致，请重新选择批号！"), cdsTranB.getString("Desc_"), cdsTranB.getString("Spec_")));
                        }
                    }
                }
                // Adds up the quantity per part over all lines so checkLotNo compares the whole
                // document's total. For example, two lines of 1 give 2. The LinkedHashMap keeps
                // the order in which parts first appear.
                if (items.containsKey(cdsTranB.getString("PartCode_"))) {
                    items.put(cdsTranB.getString("PartCode_"), items.get(cdsTranB.getString("PartCode_")) + cdsTranB.getDouble("Num_"));
                } else {
                    items.put(cdsTranB.getString("PartCode_"), cdsTranB.getDouble("Num_"));
                }
            }

        }
        for (String partCode : items.keySet()) {
            // The lot status is set to effective only for parts whose details pass checkLotNo
            // against the summed quantity.
            if (bean.checkLotNo(this, tbNo, partCode, items.get(partCode))) {
                bean.updateNum_Status(tbNo, partCode, 1);
            }
        }

        // record:进行彻底的更新...
        um.execute();

        // update tranH
        SumRecord sum = new SumRecord(cdsTranB);
        sum.addField("Num_");
        sum.run();

        cdsTranH.edit();
        cdsTranH.setValue("Status_", 1);
        cdsTranH.setValue("Final_", true);
        cdsTranH.setValue("SyncStatus_", 0);
        cdsTranH.setValue("UpdateUser_", getUserCode());
        cdsTranH.setValue("UpdateDate_", new Datetime());
        //更新单头明细统计资料
        cdsTranH.setValue("TNum_", sum.getDouble("Num_"));
        // fOriAmount is the sum of the recomputed line amounts. The same value is charged to the
        // department, and UpdateStatus0 later reverses it.
        cdsTranH.setValue("TOriAmount_", fOriAmount);
        // 更新部门当月领用金额
        UpdateAmount(cdsTranH.getString("DeptCode_"), fOriAmount);
        cdsTranH.post();


        SyncERP sync = new SyncERP(this);
        DataSet ds = new DataSet();
        ds.head().copyValues(cdsTranH.current());
        ds.appendDataSet(cdsTranB);
        sync.upload(this.dataIn(), "TranBA", ds);

        // 默认领料单跨月之后，需要异步更新库存核算
        if (cdsTranH.getFastDate("TBDate_").subtract(Datetime.DateType.Month, new FastDate()) < 0) {
            // 执行回算动作
            MessageGroup group = new MessageGroup(this, Lang.as("生产领料单跨月生效库存回算") + tbNo);
            QueueAutoTBCalStock queue = SpringBean.get(QueueAutoTBCalStock.class);
            group.addItem(queue.getToLocal(this, DataRow.of("TBNo_", tbNo)));
            group.start();
        }
        // 历史记录
        String tempStr = String.format(Lang.as("%s 确认了草稿状态的生产领料单 %s"), getSession().getUserName(), tbNo);
        HistoryLevel.Year1.append(this, tempStr);

        return true;
    }

    /**
     * Returns the department's outsourced flag; an unknown code throws DataQueryException.
     */
    private boolean isDepute(String deptCode) throws DataQueryException {
        var open = EntityOne.open(this, DeptEntity.class, deptCode)
                .isEmptyThrow(() -> new DataQueryException(String.format(Lang.as("部门代码%s不存在"), deptCode)));
        return open.get().getDepute_();
    }

    /**
     * Adds the requisition number to the work report's Remark_, separated by commas. For example,
     * an empty remark becomes "BA1", and "BA1" becomes "BA1,BA2". A missing report is skipped
     * without error.
     */
    private void writeBackTBNoToOPRemark(String manageNo, String tbNo) {
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s", "ProDayH");
        ds.add("where CorpNo_='%s' and TBNo_='%s'", getCorpNo(), manageNo);
        ds.open();
        if (ds.eof())
            return;
        ds.edit();
        if (Utils.isEmpty(ds.getString("Remark_")))
            ds.setValue("Remark_", tbNo);
        else
            ds.setValue("Remark_", ds.getString("Remark_") + "," + tbNo);
        ds.post();
    }

    /**
     * Collects each distinct order line used by the stored body rows and lets process() set the
     * product fields on the in-memory body query passed in. The rows are read again from the table
     * rather than from cdsTranB.
     */
    private void writeBackProductCode(MysqlQuery cdsTranB, String tbNo) throws DataQueryException {
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select OrdNo_,OrdIt_ from %s", "TranC2B");
        ds.add("where CorpNo_='%s' and TBNo_='%s'", getCorpNo(), tbNo);
        ds.add("group by OrdNo_,OrdIt_");
        ds.open();
        for (ds.first(); ds.fetch(); ) {
            // 按订单号和行号处理
            process(cdsTranB, ds.getString("OrdNo_"), ds.getString("OrdIt_"));
        }
    }

    /**
     * Sets ProductCode_ and MakeNum_ on the body row that issues the main material of an order
     * line's product. Blank order numbers and line "0" are skipped. A missing order line throws.
     * Only the first main-material row of the product's final BOM (type empty or MBOM) is used,
     * and only the first matching body row is changed.
     */
    private void process(MysqlQuery cdsTranB, String tbNo, String it) throws DataQueryException {
        if ("".equals(tbNo) || "".equals(it) || "0".equals(it)) {
            return;
        }

        MysqlQuery cdsOrd = new MysqlQuery(this);
        cdsOrd.add("select PartCode_ from %s ", "OrdB");
        cdsOrd.add("where CorpNo_='%s' and TBNo_='%s' and It_='%s' ", getCorpNo(), tbNo, it);
        cdsOrd.open();
        if (cdsOrd.eof()) {
            throw new DataQueryException(String.format(Lang.as("订单 %s，订序 %s，不存在！"), tbNo, it));
        }

        String partCode = cdsOrd.getString("PartCode_");
        // 主料部份
        MysqlQuery cdsBOM = new MysqlQuery(this);
        cdsBOM.add("select l1.PartCode_,l1.AssNum_,l1.BaseNum_,l1.LoseRate_ from %s b ", "BOMB");
        cdsBOM.add("inner join %s l1 on l1.CorpNo_=b.CorpNo_ and l1.TBNo_=b.TBNo_ ", "BOML1");
        cdsBOM.add("where b.CorpNo_='%s' and b.PartCode_='%s' and b.Final_=1 ", getCorpNo(), partCode);
        cdsBOM.add("and l1.MainMaterial_=1 and (l1.BomType_='' or l1.BomType_='%s')", "MBOM");
        cdsBOM.open();
        if (!cdsBOM.eof()) {
            if (cdsTranB.locate("PartCode_;OrdNo_;OrdIt_", cdsBOM.getString("PartCode_"), tbNo, it)) {
                double num = cdsTranB.getDouble("Num_");
                double assNum = cdsBOM.getDouble("AssNum_");
                double baseNum = cdsBOM.getDouble("BaseNum_");
                double loseRate = cdsBOM.getDouble("LoseRate_");
                double makeNum = 0;
                // MakeNum_ is the product quantity this material can make: num * BaseNum_ /
                // AssNum_ / (1 + LoseRate_), rounded to a whole number. For example, 105 issued
                // with base 1, usage 1 and loss 0.05 gives 100. A zero usage leaves MakeNum_ at 0.
                if (assNum != 0) {
                    makeNum = (num * baseNum / assNum) / (1 + loseRate);
                }
                cdsTranB.edit();
                cdsTranB.setValue("ProductCode_", partCode);
                cdsTranB.setValue("MakeNum_", Utils.roundTo(makeNum, 0));
                cdsTranB.post();
            }
        }
    }

    //作废领料单
    private boolean UpdateStatus3(MysqlQuery cdsTranH, MysqlQuery cdsTranB, String tbNo) throws DataException {
        // Voids a draft requisition. It needs recycle permission, refuses an already void or
        // effective document, removes the pending pick quantities, resets process dispatch states
        // and line stock, and marks the head -1. The work-plan ToBA_ flag is cleared only when no
        // other live requisition refers to those plans. Finally the document's lot details are
        // deleted and a history entry is written.
        PassportRecord ps = new PassportRecord(this, "stock.tran.ba");
        DataValidateException.stopRun(Lang.as("您没有生产领料单作废权限，不允许作废！"), !ps.isRecycle());

        // AllowEof is true, so a missing head does not throw here.
        OpenTranDetail(cdsTranH, cdsTranB, tbNo, true);

        if (cdsTranH.getInt("Status_") == -1) {
            throw new DataValidateException(Lang.as("不可以重复作废单据！"));
        }

        // Only drafts can be voided directly; cancelTranBA reopens an effective document first.
        if (cdsTranH.getBoolean("Final_"))
            throw new DataValidateException(Lang.as("您不可以直接作废已生效的单据！"));

        UpdateManager um = new UpdateManager(this);
        um.setBookMonth(cdsTranH.getFastDate("TBDate_").getYearMonth());
        um.addBook(new StockTotalBook());
        um.addBook(new StockDetailBook().setEnableCWAccessCheck(CorpConfig.enableWHAccess(this)));
        Set<String> wkNos = new HashSet<>();
        Set<String> procCodes = new HashSet<>();
        // The pick quantity is always reduced. The plan quantity is reduced only for lines without
        // an order, because order lines keep their plan on the make list.
        while (cdsTranB.fetch()) {
            var data = um.add(new MrpNumStockData());
            data.setDate(cdsTranH.getFastDate("TBDate_"));
            data.setPartCode(cdsTranB.getString("PartCode_"));
            data.setCwCode(cdsTranB.getString("CWCode_"));
            data.setPickNum(cdsTranB.getDouble("Num_") * -1);
            // 非工单执行时更新
            if (cdsTranB.getString("OrdNo_") == null || "".equals(cdsTranB.getString("OrdNo_"))) {
                data.setPlanNum(cdsTranB.getDouble("Num_") * -1);
            }
            if (!"".equals(cdsTranB.getString("WKNo_"))) {
                wkNos.add(cdsTranB.getString("WKNo_"));
            }
            //派工状态更新
            if (!"".equals(cdsTranB.getString("WKNo_")) && !"".equals(cdsTranB.getString("ProcCode_"))) {
                // Work plan and process are joined with a backtick into one set key and split
                // apart again below, so each pair is updated only once.
                procCodes.add(cdsTranB.getString("WKNo_") + "`" + cdsTranB.getString("ProcCode_"));
            }
        }

        // 启用扫码派工时，单据取消后，派工状态变更为“已派工” 若不启用扫码派工，不变更派工状态
        boolean scanQrCode = EnableScanWPQRCode.isOn(this);
        // With QR scanning on, each process goes back to the "dispatched" state; without it,
        // dispatch states are left alone.
        if (procCodes.size() > 0 && scanQrCode) {
            for (var item : procCodes) {
                var arr = item.split("`");
                EntityOne.open(this, WPProcDetailEntity.class, arr[0], arr[1]).update(obj -> {
                    obj.setStatus_(WPProcDetailEntity.ProcStatusEnum.已派工);
                });
            }
        }

        //删除线边仓库存
        UpdateLineStock updateStock = Application.getBean(this, UpdateLineStock.class);
        // Removes every line-stock record created for this requisition number.
        updateStock.setTbNo(tbNo);
        updateStock.deleteAll();

        // 提交更新库存
        um.execute();

        // 标志领料单为作废
        cdsTranH.edit();
        cdsTranH.setValue("Status_", -1);
        cdsTranH.setValue("SyncStatus_", 0);
        cdsTranH.setValue("UpdateUser_", getUserCode());
        cdsTranH.setValue("UpdateDate_", new Datetime());
        cdsTranH.post();

        // 重置调度标志（但若同单号有其它调度所产生的领料单时不重置标志位）
        if (wkNos.size() > 0) {
            MysqlQuery query = new MysqlQuery(this);
            query.add("select h.* from %s h", "TranC2H");
            query.add("inner join %s b on h.CorpNo_=b.CorpNo_ and b.TBNo_=h.TBNo_", "TranC2B");
            query.addWhere().eq("h.CorpNo_", getCorpNo())
                    .eq("h.TB_", TBType.BA.name())
                    .in("b.WKNo_", wkNos)
                    .gt("h.Status_", -1)
                    .build();
            query.add("group by h.tbno_");
            query.open();
            if (query.eof()) {
                BuildQuery f = new BuildQuery(this);
                f.byField("CorpNo_", getCorpNo());
                f.byRange("TBNo_", wkNos.toArray(new String[]{}));
                f.add("select * from %s", "WorkPlan");
                MysqlQuery work = f.open();
                while (work.fetch()) {
                    work.edit();
                    work.setValue("ToBA_", 0);
                    work.post();
                }
            }
        }

        //流水号处理
        Application.getBean(this, LotNo_BA.class).delete(this, tbNo);

        // 记录历史轨迹
        String tempStr = String.format(Lang.as("%s 作废了草稿状态的生产领料单 %s"), getSession().getUserName(),
                tbNo);
        HistoryLevel.Year1.append(this, tempStr);
        return true;
    }

    // 数据处理
    public boolean update_status() throws DataException {
        // Dispatches a status change from input Status_: 0 reopens, 1 confirms, -1 voids, and
        // anything else throws. All three handlers return true or throw, so the transaction
        // commits whenever no exception escapes. After the transaction is closed, the optional
        // sync plugin gets the change unless confirmation stopped at pending approval. The method
        // always returns true.
        DataRow headIn = this.dataIn().head();
        String tbNo = headIn.getString("TBNo_");
        int status = headIn.getInt("Status_");

        MysqlQuery cdsTranH = new MysqlQuery(this);
        MysqlQuery cdsTranB = new MysqlQuery(this);
        boolean result;
        try (Transaction tx = new Transaction(this)) {
            switch (status) {
                case 0: // 重新打开
                    // Called before reopen and confirm only; voiding does not make this call.
                    DitengCommon.mrNotFinishLock(this);
                    result = UpdateStatus0(cdsTranH, cdsTranB, tbNo);
                    break;
                case 1: // 确认
                    DitengCommon.mrNotFinishLock(this);
                    result = UpdateStatus1(cdsTranH, cdsTranB, tbNo);
                    break;
                case -1: // 作废
                    result = UpdateStatus3(cdsTranH, cdsTranB, tbNo);
                    break;
                default:
                    throw new DataValidateException(Lang.as("错误的调用方式，NewStatus = ") + Utils.intToStr(status));
            }

            if (result) {
                tx.commit();
            }
        }

        // 流程审核中不上传数据
        if (result && !dataOut().head().getBoolean("WorkFlow_")) {
            Optional<Plugin_SearchU9> pluginsOne = PluginFactory.getPlugin(this, Plugin_SearchU9.class);
            if (pluginsOne.isPresent()) {
                pluginsOne.get().syncToU9BA(this, tbNo, status, cdsTranB);
            }
        }

        return true;
    }

    /**
     * 详细数据处理
     */
    public boolean getDetailData1() throws ServiceExecuteException {
        // Builds the print data for one requisition: head fields with names, body rows with
        // per-corp extras, a head total, the customer of the first order and a QR-code link. For
        // one corp number an empty TBNo_ returns at once with empty output. Other corps go on, and
        // with no head the header values are simply not set.
        DataRow headIn = this.dataIn().head();
        String tbNo = headIn.getString("TBNo_");
        if ("194005".equals(getCorpNo())) {
            if ("".equals(tbNo)) return true;
        }
        DataRow cdsTranH = this.dataOut().head();
        DataSet cdsTranB = this.dataOut();

        ReportOptions app = new ReportOptions(this);
        // 生成单头
        MysqlQuery cdsTmp = new MysqlQuery(this);
        cdsTmp.add("select TBDate_,TBNo_,DeptCode_,ManageNo_,Remark_,PayType_,AppUser_,"
                + "TOriAmount_,WHCode_,QRCode_");
        cdsTmp.add("from %s where CorpNo_='%s' and TBNo_='%s'", "TranC2H", getCorpNo(), tbNo);
        cdsTmp.open();
        // qrcode stays empty when the head is missing; createQRCode then tries to create a new
        // code.
        String qrcode = "";
        if (!cdsTmp.eof()) {
            qrcode = cdsTmp.getString("QRCode_");
            cdsTranH.setValue("TBDate_", cdsTmp.getFastDate("TBDate_"));
            cdsTranH.setValue("TBNo_", cdsTmp.getString("TBNo_"));
            cdsTranH.setValue("DeptCode_", cdsTmp.getString("DeptCode_"));
            cdsTranH.setValue("ManageNo_", cdsTmp.getString("ManageNo_"));
            cdsTranH.setValue("Remark_", cdsTmp.getString("Remark_"));
            cdsTranH.setValue("WHCode_", cdsTmp.getString("WHCode_"));
            cdsTranH.setValue("TOriAmount_", cdsTmp.getDouble("TOriAmount_"));
            cdsTranH.setValue("AppUser_", userList.getName(cdsTmp.getString("AppUser_")));
            cdsTranH.setValue("PrintUser_", this.getSession().getUserName());
            cdsTranH.setValue("CorpName_", app.getCorpName());
            BatchCache<DeptEntity> findDeptBatch = EntityQuery.findBatch(this, DeptEntity.class);
            String deptName = findDeptBatch.getOrDefault(DeptEntity::getName_, cdsTmp.getString("DeptCode_"));
            cdsTranH.setValue("DeptName", deptName);
            cdsTranH.setValue("CorpNo_", getCorpNo());
            cdsTranH.setValue("LineName", "");
        }
        // 生成单身
        double totalNum = 0;
        cdsTmp.clear();
        cdsTmp.add("select b.TBNo_,b.It_,b.PartCode_,b.Desc_,b.Spec_,b.Unit_,b.CWCode_,b.AxleNum_,b.SingleWeight_,");
        cdsTmp.add("b.Num_,b.SpareNum_,b.OriUP_,b.OriAmount_,b.Remark_,b.CurStock_,b.OrdNo_,b.OrdIt_,p.Brand_,");
        cdsTmp.add("b.SingleLength_,p.DefaultCW_ from %s b", "TranC2B");
        cdsTmp.add("inner join %s p on b.CorpNo_=p.CorpNo_ and b.PartCode_=p.Code_", "PartInfo");
        cdsTmp.add("where b.CorpNo_='%s' and b.TBNo_='%s' order by b.It_", getCorpNo(), tbNo);
        cdsTmp.open();
        String ordNo = "";
        while (cdsTmp.fetch()) {
            // Rows are built into dataOut directly; each row is posted at the end of the loop.
            cdsTranB.append();
            cdsTranB.current().copyValues(cdsTmp.current(),
                    "TBNo_", "It_", "PartCode_", "Desc_", "Spec_", "Unit_", "SpareNum_", "Remark_", "CurStock_",
                    "OrdNo_", "OrdIt_", "CWCode_", "OriUP_", "OriAmount_", "Brand_", "AxleNum_", "SingleWeight_",
                    "SingleLength_", "DefaultCW_");
            // Only with the listed customer plugin: the order line's remark is copied to BRemark_,
            // or an empty string when the line is missing.
            if (PluginFactory.enabled(this, CustomerList.Customer_JiangShan.class)
                    && !Utils.isEmpty(cdsTmp.getString("OrdNo_"))) {
                MysqlQuery query9 = new MysqlQuery(this);
                query9.add("select Remark_");
                query9.add("from %s where CorpNo_='%s'", "OrdB", getCorpNo());
                query9.add("and TBNo_='%s' and It_='%s'", cdsTmp.getString("OrdNo_"), cdsTmp.getString("OrdIt_"));
                query9.open();
                cdsTranB.setValue("BRemark_", !query9.eof() ? query9.getString("Remark_") : "");
            }

            // Cleared first so a row with no order, or no match in setODManageNo, does not keep a
            // value.
            cdsTranB.setValue("ManageNo_", "");
            setODManageNo(cdsTranB, cdsTranB.getString("OrdNo_"));
            // Prices and amounts are zeroed when the user's price setting is upHide.
            if (app.getShowInUP() == UserPriceControlEnum.upHide) {
                cdsTranB.setValue("OriUP_", 0).setValue("OriAmount_", 0);
            }
            if ("{04}".equals(cdsTmp.getString("PartCode_"))) {
                cdsTranB.setValue("Num_", 0);
            } else {
                cdsTranB.setValue("Num_", cdsTmp.getDouble("Num_"));
            }

            // The total uses the stored quantity, so placeholder "{04}" rows show 0 but still
            // count.
            totalNum += cdsTmp.getDouble("Num_");
            // Keeps the first non-empty order number; its customer is added to the head remark
            // after the loop.
            if ("".equals(ordNo)) {
                ordNo = cdsTmp.getString("OrdNo_");
            }
            // 生产物料清单增加套数字段
            if ("214007".equals(getCorpNo())) {
                // Applies only to one corp number: spare quantity and set count from the BOM, see
                // setBomAssNum.
                setBomAssNum(cdsTranB, cdsTranB.getString("PartCode_"), cdsTranB.getString("OrdNo_"), cdsTranB.getInt("OrdIt_"));
            }

            // 备注显示仓别
            if ("184006".equals(getCorpNo()) || "204015".equals(getCorpNo())) {
                cdsTranB.setValue("Remark_", cdsTranB.getString("CWCode_"));
            }

            if ("194005".equals(getCorpNo()) && !Utils.isEmpty(cdsTranB.getString("OrdNo_"))) {
                this.setMakeListBInfo(cdsTranB, cdsTranB.getString("OrdNo_"), cdsTranB.getString("OrdIt_"), cdsTranB.getString("PartCode_"));
            }

            // 显示现存量计算
            cdsTranB.setValue("RemainStock", cdsTmp.getDouble("CurStock_") - cdsTranB.getDouble("Num_"));
            cdsTranB.post();
        }
        cdsTranH.setValue("TNum", totalNum);
        if (!"".equals(ordNo)) {
            MysqlQuery cdsTranOD = new MysqlQuery(this);
            cdsTranOD.add("select * from %s", "OrdH");
            cdsTranOD.add("where CorpNo_='%s' and TBNo_='%s'", getCorpNo(), ordNo);
            cdsTranOD.open();
            if (!cdsTranOD.eof()) {
                BatchCache<CusInfoEntity> cl = EntityQuery.findBatch(this, CusInfoEntity.class);
                String remark = cdsTranH.getString("Remark_");
                // The customer short name is the whole remark when the remark is empty, otherwise
                // it is added after ";". For example, "urgent" becomes "urgent;ACME".
                if ("".equals(remark)) {
                    remark = cl.getOrDefault(CusInfoEntity::getShortName_, cdsTranOD.getString("CusCode_"));
                } else {
                    remark += ";" + cl.getOrDefault(CusInfoEntity::getShortName_, cdsTranOD.getString("CusCode_"));
                }
                cdsTranH.setValue("Remark_", remark);
            }
        }

        //获取二维码
        String qrUrl = createQRCode(this, qrcode, tbNo, "TFrmTranBA.modify");
        cdsTranH.setValue("QRCode_", qrUrl);

        return true;
    }

    // 生成二维码
    private String createQRCode(IHandle handle, String qrcode, String tbNo, String tranUrl) {
        // Makes sure the requisition has a QR code and returns its display URL. When qrcode is
        // empty it asks the QR service for a long-lived code valid one year. The code's data holds
        // the corp, the document number and the target page. On success the code is stored in
        // TranC2H.QRCode_; on failure the error is logged and the URL stays empty.
        if (Utils.isEmpty(qrcode)) {
            //尝试生成二维码，并写入到对应的领料单中
            QRCodeEntity qrEntity = new QRCodeEntity();
            qrEntity.setCorpNo_(getCorpNo());
            qrEntity.setData_(DataRow.of(
                    "corp_no_", getCorpNo(),
                    "tb_no_", tbNo,
                    "tran_url_", tranUrl).json());
            qrEntity.setName_(Lang.as("生产领料单二维码"));
            qrEntity.setExpirationTime_(new Datetime().inc(Datetime.DateType.Year, 1));
            qrEntity.setIsLong_(true);
            qrEntity.setClass_("FrmSpecialDecoder");
            DataRow qrHeadIn = new DataRow().loadFromEntity(qrEntity);
            // elseThrow raises when the service call itself fails; isFail below covers a response
            // that arrived but reports failure.
            DataSet svrQR = CspServer.target(ApiQRCode.class).create(this, qrHeadIn).elseThrow();
            if (svrQR.isFail()) {
                log.error("领料单二维码生成失败 {}", svrQR.message(), new KnowallException().add("headIn", qrHeadIn.json()));
            } else {
                String value = svrQR.getString("code_");
                MysqlQuery cdsTmp = new MysqlQuery(handle);
                cdsTmp.add("select * from %s", "TranC2H");
                cdsTmp.add("where CorpNo_='%s' and TBNo_='%s'", handle.getCorpNo(), tbNo);
                cdsTmp.open();
                // The head row is edited without checking that it exists; callers pass numbers
                // that getDetailData1 has already read.
                cdsTmp.edit();
                cdsTmp.setValue("QRCode_", value);
                cdsTmp.post();
                qrcode = value;
            }
        }

        //最终展示的二维码
        String qrUrl = "";
        if (Utils.isNotEmpty(qrcode)) {
            MyConfig config = SpringBean.get(MyConfig.class);
            // The URL is the configured external address plus "/i", then "." and the code, in the
            // form <external>/i.<code>.
            String build = UrlRecord.builder(String.join("/", config.external(), "i")).build().getUrl();
            qrUrl = String.join(".", build, qrcode);
        }
        return qrUrl;
    }

    // 取订单的管理编号及品名描述
    private void setODManageNo(DataSet dataOut, String ordNo) {
        // Copies the order's management number and product description onto the current row and
        // onto the head. setMaximum(1) takes a single joined row. Each call overwrites the head
        // values, so after the loop the head shows the last matched order.
        if (Utils.isEmpty(ordNo)) {
            return;
        }

        MysqlQuery ds = new MysqlQuery(this);
        ds.setMaximum(1);
        ds.add("select h.ManageNo_,b.Desc_ from %s h", "OrdH");
        ds.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "OrdB");
        ds.add("where h.CorpNo_='%s' and h.TBNo_='%s'", getCorpNo(), ordNo);
        ds.openReadonly();
        if (!ds.eof()) {
            dataOut.setValue("ManageNo_", ds.getString("ManageNo_"));
            dataOut.setValue("ProductDesc", ds.getString("Desc_"));

            dataOut.head().setValue("ODManageNo", ds.getString("ManageNo_"));
            dataOut.head().setValue("ProductDesc", ds.getString("Desc_"));
        }
    }

  /**
   * Doubles every backtick so the prefix stays inside the backtick-quoted table name in
   * getDetailData2. For example, "Tran`X" becomes "Tran``X"; null becomes an empty string.
   */
  private static String quoteTablePrefix(String prefix) {
    return prefix == null ? "" : prefix.replace("`", "``");
  }

  /**
   * Uses the order line's quantity and the part's BOM line to set SpareNum_ = round(orderNum *
   * AssNum_ / BaseNum_ * (1 + LoseRate_) + FixedLoss_, 4 decimals). For example, 100 * 2 / 1 *
   * 1.05 + 3 = 213. It also copies the order quantity into LineCode_ on the row and the head. Only
   * the first matching row is used.
   */
  private void setBomAssNum(DataSet dataOut, String partCode, String ordNo, int ordIt) {
    MysqlQuery ds = new MysqlQuery(this);
    ds.add("select l1.AssNum_,l1.BaseNum_,l1.LoseRate_,l1.FixedLoss_,ob.Num_ from %s l1", "BOML1");
    ds.add("inner join %s b on l1.CorpNo_=b.CorpNo_ and l1.TBNo_=b.TBNo_", "BOMB");
    ds.add("inner join %s ob on b.CorpNo_=ob.CorpNo_ and b.PartCode_=ob.PartCode_", "OrdB");
    ds.add("where l1.CorpNo_='%s' and l1.PartCode_='%s' and (l1.BomType_='' or l1.BomType_='%s')", getCorpNo(), partCode, "MBOM");
    ds.add("and ob.TBNo_='%s' and ob.It_=%s", ordNo, ordIt);
    ds.open();
    if (!ds.eof()) {
      // 按订单数量计算BOM用量（含损耗率与固定损耗）
      dataOut.setValue("SpareNum_", Utils.roundTo(ds.getDouble("Num_") * ds.getDouble("AssNum_")
              / ds.getDouble("BaseNum_") * (1 + ds.getDouble("LoseRate_")) + ds.getDouble("FixedLoss_"),-4));
      dataOut.head().setValue("LineCode_", ds.getDouble("Num_"));
      dataOut.setValue("LineCode_", ds.getDouble("Num_"));
      dataOut.setValue("AssNum_", ds.getDouble("AssNum_"));
    } else {
      // Without a BOM match SpareNum_ becomes 0 and the head LineCode_ 0; the row's LineCode_ and
      // AssNum_ are left as they were.
      dataOut.setValue("SpareNum_", 0);
      dataOut.head().setValue("LineCode_", 0);
    }
  }

  // 领料单报表：单头及按料号汇总的单身
  public boolean getDetailSumData1() throws ServiceExecuteException {
    // Builds a summary print: head fields plus one body row per part, description, unit and
    // warehouse, with quantities summed. Groups whose sum is zero are left out. Each row gets a
    // running line number, the head warehouse, the current stock in its warehouse and text
    // combining quantity and unit.
    DataRow headIn = dataIn().head();
    ReportOptions app = new ReportOptions(this);
    MysqlQuery cdsTmp = new MysqlQuery(this);
    DataRow cdsTranH = dataOut().head();
    DataSet cdsTranB = dataOut();
    String BANo = headIn.getString("TBNo_");
    cdsTmp.add("select TBDate_,TBNo_,DeptCode_,ManageNo_,Remark_,PayType_,AppUser_,TOriAmount_,WHCode_");
    cdsTmp.add("from %s where CorpNo_=N'%s' and TBNo_=N'%s'", "TranC2H", getCorpNo(), BANo);
    cdsTmp.open();
    if (!cdsTmp.eof()) {
      cdsTranH.setValue("TBDate_", cdsTmp.getFastDate("TBDate_"));
      cdsTranH.setValue("TBNo_", cdsTmp.getString("TBNo_"));
      cdsTranH.setValue("DeptCode_", cdsTmp.getString("DeptCode_"));
      cdsTranH.setValue("ManageNo_", cdsTmp.getString("ManageNo_"));
      cdsTranH.setValue("Remark_", cdsTmp.getString("Remark_"));
      cdsTranH.setValue("WHCode_", cdsTmp.getString("WHCode_"));
      cdsTranH.setValue("TOriAmount_", cdsTmp.getDouble("TOriAmount_"));
      cdsTranH.setValue("AppUser_", userList.getName(cdsTmp.getString("AppUser_")));
      cdsTranH.setValue("PrintUser_", getSession().getUserName());
      cdsTranH.setValue("CorpName_", app.getCorpName());
      //生产部门
      BatchCache<DeptEntity> findDeptBatch = EntityQuery.findBatch(this, DeptEntity.class);
      String deptName = findDeptBatch.getOrDefault(DeptEntity::getName_, cdsTmp.getString("DeptCode_"));
      cdsTranH.setValue("DeptName", deptName);
    }
    double TotalNum = 0d;
    cdsTmp.clear();
    // 合并数据
    cdsTmp.add("select b.TBNo_,b.It_,b.PartCode_,b.Desc_,b.Spec_,");
    cdsTmp.add("b.Unit_,b.Remark_,b.CWCode_,sum(b.Num_) as Num_,p.InUP_");
    cdsTmp.add("from %s b", "TranC2B");
    cdsTmp.add("inner join %s p on b.CorpNo_=p.CorpNo_ and b.PartCode_=p.Code_", "PartInfo");
    cdsTmp.add("where b.CorpNo_=N'%s' and b.TBNo_=N'%s'", getCorpNo(), BANo);
    cdsTmp.add("group by b.TBNo_,b.PartCode_,b.Desc_,b.Spec_,b.Unit_,b.CWCode_");
    // having sum <> 0 drops parts whose lines cancel out to zero, so they do not appear on the
    // print.
    cdsTmp.add("having sum(b.Num_)<>0");
    cdsTmp.add("order by b.It_");
    cdsTmp.open();
    cdsTmp.first();
    while (!cdsTmp.eof()) {
      cdsTranB.append();
      ((DataRow) cdsTranB.current()).copyValues(cdsTmp.current(), "TBNo_", "It_",
              "PartCode_", "Desc_", "Spec_",
              "Unit_", "CWCode_", "Remark_",
              "InUP_");
      //行号
      cdsTranB.setValue("It", cdsTranB.recNo());
      //出库仓别
      cdsTranB.setValue("WHCode", cdsTranH.getString("WHCode_"));

      // InUP_ is zeroed before the amount line below, so the amount also becomes 0 for upHide
      // users.
      if (app.getShowInUP() == UserPriceControlEnum.upHide) {
        cdsTranB.setValue("InUP_", 0).setValue("OriAmount_", 0);
      }
      if ("{04}".equals(cdsTmp.getString("PartCode_"))) {
        cdsTranB.setValue("Num_", 0);
      } else {
        cdsTranB.setValue("Num_", cdsTmp.getDouble("Num_"));
      }
      // The amount uses the part's current InUP_ rather than the stored line amount. For example,
      // 5 units at 2.4 give 12.
      cdsTranB.setValue("OriAmount_", cdsTranB.getDouble("Num_") * cdsTranB.getDouble("InUP_"));
      // For two corp numbers the part code is shown from its 7th character onward.
      if ("184006".equals(this.getCorpNo()) || "204015".equals(this.getCorpNo())) {
        //代码
        cdsTranB.setValue("PartCode", Utils.copy(cdsTranB.getString("PartCode_"),
                7, cdsTranB.getString("PartCode_").length()));
      }
      //当前仓别库存
      cdsTranB.setValue("CurStock_", GetStockDetail.getStockNum(this,
              cdsTmp.getString("PartCode_"), cdsTmp.getString("CWCode_")));
      //累计出库数量
      TotalNum += cdsTmp.getDouble("Num_");
      //数量和单位
      cdsTranB.setValue("NumAndUnit_", String.format("%s %s", cdsTranB.getDouble("Num_"), cdsTranB.getString("Unit_")));
      cdsTranB.post();
      cdsTmp.next();
    }
    cdsTranH.setValue("TNum", TotalNum);
    return true;
  }

  /**
   * Print data for a document pair named by input Table_: "H" and "B" are appended to the escaped
   * prefix to form the head and body table names. The head is joined with the customer; Tel1_
   * falls back to Mobile_ when empty. The body rows are sorted by the part's default warehouse,
   * brand and classes, and each row gets the part's total stock.
   */
  public boolean getDetailData2() throws ServiceExecuteException {
    DataRow headIn = dataIn().head();
    ReportOptions app = new ReportOptions(this);
    MysqlQuery cdsTmp = new MysqlQuery(this);
    DataRow cdsTranH = dataOut().head();
    DataSet cdsTranB = dataOut();
    String BCNo = headIn.getString("TBNo_");
    String FTableFlag = headIn.getString("Table_");
    cdsTmp.add("select h.TBDate_,h.TBNo_,h.CusCode_,c.ShortName_,");
    cdsTmp.add("h.ManageNo_,h.AppUser_,h.Remark_,c.Contact_,c.Address_,c.Mobile_,c.Tel1_");
    // The inner join with cusinfo means a head whose customer code has no record gives an empty
    // head.
    cdsTmp.add("from `%sH` h", quoteTablePrefix(FTableFlag));
    cdsTmp.add("inner join %s c on h.CorpNo_=c.CorpNo_ and h.CusCode_=c.Code_", "cusinfo");
    cdsTmp.add("where h.CorpNo_=N'%s' and h.TBNo_=N'%s'", getCorpNo(), BCNo);
    cdsTmp.open();
    if (!cdsTmp.eof()) {
      cdsTranH.setValue("TBDate_", cdsTmp.getFastDate("TBDate_"));
      cdsTranH.setValue("TBNo_", cdsTmp.getString("TBNo_"));
      cdsTranH.setValue("CusCode_", cdsTmp.getString("CusCode_"));
      cdsTranH.setValue("CusName_", cdsTmp.getString("ShortName_"));
      cdsTranH.setValue("ManageNo_", cdsTmp.getString("ManageNo_"));
      cdsTranH.setValue("Remark_", cdsTmp.getString("Remark_"));
      cdsTranH.setValue("Contact_", cdsTmp.getString("Contact_"));
      cdsTranH.setValue("Address_", cdsTmp.getString("Address_"));
      if (!"".equals(cdsTmp.getString("Tel1_"))) {
        cdsTranH.setValue("Tel1_", cdsTmp.getString("Tel1_"));
      } else {
        cdsTranH.setValue("Tel1_", cdsTmp.getString("Mobile_"));
      }
      cdsTranH.setValue("AppUser_", userList.getName(cdsTmp.getString("AppUser_")));
      cdsTranH.setValue("PrintUser_", getSession().getUserName());
      cdsTranH.setValue("CorpName_", app.getCorpName());
    }

    cdsTmp.clear();
    cdsTmp.add("select b.TBNo_,b.It_,b.PartCode_,b.Num_,b.SpareNum_,pi.UPControl_,");
    cdsTmp.add("pi.Brand_,b.Desc_,b.Spec_,b.Unit_,b.Remark_,pi.CWCode_,B.CWCode_ as WHCode_");
    cdsTmp.add("from `%sB` b", quoteTablePrefix(FTableFlag));
    cdsTmp.add("inner join %s pi on pi.CorpNo_=b.CorpNo_ and pi.Code_=b.PartCode_", "PartInfo");
    cdsTmp.add("where b.CorpNo_=N'%s' and b.TBNo_=N'%s' ", getCorpNo(), BCNo);
    cdsTmp.add("order by pi.CWCode_,pi.Brand_,pi.Class1_,pi.Class2_,pi.Class3_,pi.Code_");
    cdsTmp.open();
    cdsTranB.appendDataSet(cdsTmp);
    while (cdsTranB.fetch()) {
      cdsTranB.setValue("Stock_", GetStockTotal.getStockNum(this, getCorpNo(), cdsTranB.getString("PartCode_")));
    }
    return true;
  }

  /**
   * Lists substitute parts: parts that share the input part's ModelCode_, excluding the part
   * itself and parts with Used_ 2 or more. A part without a model code throws before any search.
   * With user authorisation enabled, only parts matching one of the user's authorised object-code
   * prefixes are returned. Stock comes from the given warehouse for this month, or from the
   * PartStock total when no warehouse is passed.
   */
  public boolean getPartCodeReplace() throws DataValidateException, PartNotFindException {
    DataRow headIn = dataIn().head();
    BuildQuery f = new BuildQuery(this);

    String PartCode = headIn.getString("PartCode_");
    String Model = getPartCodeToModel(PartCode);
    DataValidateException.stopRun(String.format(Lang.as("商品 %s 没有替用商品！"), PartCode), "".equals(Model));

    f.byField("pi.CorpNo_", this.getCorpNo());
    f.byParam("pi.Used_<2");
    f.byField("pi.ModelCode_", Model);

    f.byParam(String.format("pi.Code_<>'%s'", PartCode));
    // 启用用户授权控制时，只取当前用户有权限的商品
    if (PdmTools.enableUserAccredit(this)) {
      // A part is kept when its ObjType_ starts with any ObjCode_ the user has in UserAccredit.
      f.byParam(String.format("exists(select * from %s where CorpNo_=N'%s' "
              + "and UserCode_=N'%s' and left(pi.ObjType_,length(ObjCode_))=ObjCode_)",
              "UserAccredit",
              this.getCorpNo(),
              this.getUserCode()));
    }

    f.add("select pi.Brand_,pi.Class1_,pi.Class2_,pi.Class3_,pi.Code_");
    f.add(",pi.Desc_,pi.Spec_,pi.Unit_,");
    f.add("pi.BoxUnit_ as Unit1_,pi.BoxNum_ as Rate1_,");
    f.add("pi.ListUP_ as OriUP_,pi.SupCode_,");
    f.add("pi.UPControl_,pi.Used_,pi.BoxCode_,pi.BoxNum_,pi.AllowDiscount_");
    // With a warehouse the stock table is left-joined, so parts without stock there still appear;
    // without one, the PartStock inner join drops parts that have no stock row.
    if (headIn.hasValue("CWCode_")) {
      f.add(",wh.Stock_");
    } else {
      f.add(",ps.Stock_");
    }
    f.add("from %s pi", "PartInfo");

    if (headIn.hasValue("CWCode_")) {
      f.add("left join %s wh on wh.CorpNo_=N'%s' and wh.YM_=N'%s' "
              + "and wh.PartCode_=pi.Code_ and wh.CWCode_=N'%s'",
              "StockNum",this.getCorpNo(),
              new Datetime().getYearMonth(),
              headIn.getString("CWCode_"));
    } else {
      f.add("inner join %s ps on pi.CorpNo_=ps.CorpNo_ and pi.Code_=ps.Code_ ", "PartStock");
    }
    // Sorting converts the text to GBK so Chinese descriptions sort in GBK order rather than by
    // the column's own collation.
    f.setOrderText("order by convert(pi.Brand_ using gbk),"
            + "convert(pi.Class1_ using gbk),"
            + "convert(pi.Class2_ using gbk),"
            + "convert(pi.Class3_ using gbk),"
            + "convert(pi.Desc_ using gbk),"
            + "convert(pi.Spec_ using gbk)");
    MysqlQuery cdsTmp = f.open();
    cdsTmp.first();
    while (!cdsTmp.eof()) {
      dataOut().append();
      dataOut().setValue("Brand_", cdsTmp.getString("Brand_"));
      dataOut().setValue("Class1_", cdsTmp.getString("Class1_"));
      dataOut().setValue("Class2_", cdsTmp.getString("Class2_"));
      dataOut().setValue("Class3_", cdsTmp.getString("Class3_"));
      dataOut().setValue("Code_", cdsTmp.getString("Code_"));
      dataOut().setValue("Desc_", cdsTmp.getString("Desc_"));
      dataOut().setValue("Spec_", cdsTmp.getString("Spec_"));
      dataOut().setValue("Unit_", cdsTmp.getString("Unit_"));
      dataOut().setValue("Unit1_", cdsTmp.getString("Unit1_"));
      dataOut().setValue("Rate1_", cdsTmp.getDouble("Rate1_"));
      dataOut().setValue("Remark_", cdsTmp.getString("Remark_"));
      dataOut().setValue("AllowDiscount_", cdsTmp.getInt("AllowDiscount_"));
      dataOut().setValue("GoodUP_", cdsTmp.getDouble("OriUP_"));
      dataOut().setValue("OriUP_", cdsTmp.getDouble("OriUP_"));
      // Every substitute starts at full price: Discount_ 1, with GoodUP_ and OriUP_ both taken
      // from the list price.
      dataOut().setValue("Discount_", 1);
      dataOut().setValue("UPControl_", cdsTmp.getInt("UPControl_"));
      dataOut().setValue("Stock_", cdsTmp.getDouble("Stock_"));
      cdsTmp.next();
    }
    return true;
  }

  // 根据商品代码取出型号编号
  public String getPartCodeToModel(String partCode) throws PartNotFindException {
    // Returns the part's model code, or an empty string when the part does not exist.
    String value = "";
    PartinfoEntity item = EntityQuery.findOne(this, PartinfoEntity.class, partCode).orElse(null);
    if (item != null) {
      value = item.getModelCode_();
    }
    return value;
  }

  //依据派工单获取导入BOM材料明细
  public boolean searchPartBOMDetail() throws DataValidateException, ServiceExecuteException, DataQueryException {
    // Produces BOM material lines for a work plan. It reads the plan's order line and quantity,
    // checks that exactly one effective order line exists, and puts product, make quantity and
    // customer (or a supplier code from checkDBSupCode) into dataIn's head. The BOM export service
    // is then called with that head. Results are enriched with quantities already taken, customer,
    // process name, and optionally filtered by process.
    DataRow headIn = dataIn().head();
    String ordNo, descSpec;
    int ordIt;
    double makeNum;

    String workNo = headIn.getString("WKNo_");
    DataValidateException.stopRun(Lang.as("派工单号为空，无法获取BOM材料明细！"), "".equals(workNo));
    MysqlQuery dsPlan = new MysqlQuery(this);
    dsPlan.add("select * from %s", "WorkPlan");
    dsPlan.add("where CorpNo_='%s' ", this.getCorpNo());
    dsPlan.add("and TBNo_='%s'", workNo);
    dsPlan.open();

    // A plan that is not found throws here, so its fields are read only after this check.
    DataValidateException.stopRun(Lang.as("没有找到派工单号：") + workNo, dsPlan.eof());

    ordNo = dsPlan.getString("OrdNo_");
    ordIt = dsPlan.getInt("OrdIt_");
    makeNum = dsPlan.getDouble("Num_");

    MysqlQuery dsMake = new MysqlQuery(this);
    dsMake.add("select * from %s ", "MakeListB");
    dsMake.add("where CorpNo_='%s' and OrdNo_='%s' ", this.getCorpNo(), ordNo);
    dsMake.open();

    BuildQuery f = new BuildQuery(this);
    f.byField("h.CorpNo_", this.getCorpNo());
    f.byField("h.Final_", 1);
    f.byField("b.TBNo_", ordNo);
    f.byField("b.It_", ordIt);
    f.add("select h.CorpNo_,h.TBDate_,h.CusCode_,b.Desc_,b.Spec_,b.TBNo_,b.It_,b.PartCode_,b.OutDate_ ");
    f.add("from %s h ", "OrdH");
    f.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_ ", "OrdB");
    MysqlQuery dsOrdB = f.open();

    if (dsOrdB.eof()) {
      throw new DataQueryException(String.format(Lang.as("没有找到指定的订单号: %s-%s"), ordNo, ordIt));
    } else if (dsOrdB.size() > 1) {
      throw new DataValidateException(String.format(Lang.as("订单%s序号%s重复！"), ordNo, ordIt));
    }

    descSpec = dsOrdB.getString("Desc_") + "，" + dsOrdB.getString("Spec_");
    // These values are written into the service's own input head and are then sent as input to
    // SvrExportBOM below.
    headIn.setValue("product", dsOrdB.getString("PartCode_"));
    headIn.setValue("makeNum", makeNum);
    Optional<String> supCode = DitengCommon.checkDBSupCode(this, ordNo,
            dsOrdB.getString("PartCode_"));
    String cusCode = supCode.isEmpty() ? dsOrdB.getString("CusCode_") : supCode.get();
    headIn.setValue("cusCode", cusCode);
    DataSet dsDetail = PdmServices.SvrExportBOM.execute.callLocal(this, headIn).elseThrow();
    
    // The three empty-result checks work in order: a class filter gives a class-specific error;
    // otherwise every corp except one gets a "BOM missing" error; that one corp instead falls back
    // to the order's make list.
    if (dsDetail.size()==0 && headIn.hasValue("Class1_")) {
      throw new DataValidateException(String.format(Lang.as("此产品【%s】BOM表不存在该类别材料！"), descSpec));
    }
    if (dsDetail.size()==0 && !"184022".equals(this.getCorpNo())) {
      throw new DataValidateException(String.format(Lang.as("此产品【%s】BOM表不存在，不允许自动生成领料单草稿单，待BOM完成后手工开立！"), descSpec));
    }
    if (dsDetail.size()==0 && "184022".equals(this.getCorpNo())) {// 该帐套BOM为空时改取订单用料表
      dsDetail = this.getMakelistB(ordNo);
      if (dsDetail.size()==0){
        throw new DataValidateException(String.format(Lang.as("单号 %s 产品 【%s】 不存在订单用料表，不允许自动生成领料单草稿单！"), ordNo, descSpec));
      }
    }

    //考虑之前已经领过的情况
    if (!dsMake.eof()) {
      dsDetail.first();
      while (dsDetail.fetch()) {
        if (dsMake.locate("PartCode_", dsDetail.getString("PartCode_"))) {
          dsDetail.setValue("TakeNum_", dsMake.getDouble("TakeNum_"));
          dsDetail.setValue("NeedNum_", dsMake.getDouble("NeedNum_"));
          dsDetail.setValue("DiffNum", dsMake.getDouble("NeedNum_") - dsMake.getDouble("TakeNum_"));
        }
      }
    }

    BatchCache<CusInfoEntity> cl = EntityQuery.findBatch(this, CusInfoEntity.class);
    dsDetail.first();
    while (dsDetail.fetch()) {
      dsDetail.setValue("CusCode_", dsOrdB.getString("CusCode_"));
      dsDetail.setValue("CusName", cl.getOrDefault(CusInfoEntity::getShortName_, dsOrdB.getString("CusCode_")));
      dsDetail.setValue("TBNo_", ordNo);
      // 显示工序名称
      if(!"".equals(dsDetail.getString("ProcCode_"))) {
        dsDetail.setValue("ProcName", this.getProcName(dsDetail.getString("ProcCode_")));
      }

      // When a process is requested, lines of other processes are deleted during the walk, so only
      // that process's materials are returned.
      if (headIn.hasValue("ProcCode_") && !headIn.getString("ProcCode_").equals(dsDetail.getString("ProcCode_")))
        dsDetail.delete();
    }
    dataOut().appendDataSet(dsDetail);
    return true;
  }

    /**
     * 根据订单号获取生产用料明细
     */
    private DataSet getMakelistB(String ordNo) {
        // Turns the order's MakeListB rows into BOM-style lines: Num_ is the needed quantity and
        // OriUP_ is the part's purchase price. Part details come from an inner join, so make-list
        // rows without a part record are skipped.
        DataSet dataSet = new DataSet();
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select ml.*,pi.Desc_,pi.Spec_,pi.Unit_,pi.InUP_ from %s ml", "MakeListB");
        ds.add("inner join %s pi on pi.CorpNo_=ml.CorpNo_ and pi.Code_=ml.PartCode_", "PartInfo");
        ds.addWhere().eq("ml.CorpNo_", getCorpNo()).eq("ml.OrdNo_", ordNo).build();
        ds.open();

        while (ds.fetch()) {
            dataSet.append();
            dataSet.setValue("PartCode_", ds.getString("PartCode_"));
            dataSet.setValue("Desc_", ds.getString("Desc_"));
            dataSet.setValue("Spec_", ds.getString("Spec_"));
            dataSet.setValue("Unit_", ds.getString("Unit_"));
            dataSet.setValue("OriUP_", ds.getDouble("InUP_"));
            dataSet.setValue("Num_", ds.getDouble("NeedNum_"));
        }
        return dataSet;
    }

    /**
     * 多工单生成派工单，未启用 BAOrderPicking 时再按所选仓库（或默认仓库）批量生成领料单
     */
    public boolean batchMake() throws DataValidateException, WorkingException {
        // For each input order it creates work plans through WorkPlan_batchAppend and collects
        // their numbers. Unless BAOrderPicking is on, it then builds requisitions for all those
        // plans in one batch. Everything runs in one transaction that commits only at the end, so
        // any failed step leaves no plans or requisitions.
        try (Transaction tx = new Transaction(this)) {
            DataSet dataIn = this.dataIn();

            //所选仓库清空了,则取默认仓库
            String cwCode = dataIn.head().getString("CWCode_");
            DataSet baDataIn = new DataSet();
            // Without a chosen warehouse the CWCode_ field is left unset, and the no-warehouse
            // batch variant below picks the warehouse.
            if(!"".equals(cwCode)) {
                baDataIn.head().setValue("CWCode_", cwCode);
            }

            //工序
            baDataIn.head().setValue("ProcCode_", dataIn.head().getString("ProcCode_"));
            baDataIn.head().setValue("ProcName_", dataIn.head().getString("ProcName_"));

            WorkPlan_batchAppend wp = new WorkPlan_batchAppend(this);
            while (dataIn.fetch()) {

                //先调用派工单像增，再调用领料单批增
                DataSet wpDataIn = new DataSet();
                wpDataIn.head().setValue("OrdNo_", dataIn.getString("OrdNo_"));
                wpDataIn.head().setValue("DeptCode_", dataIn.head().getString("DeptCode_"));
                wpDataIn.head().setValue("TBDate_", dataIn.head().getString("TBDate_"));

                //生成派工单
                DataSet wpDataOut = wp.execute(wpDataIn);
                // A work-plan step whose state is not 1 stops the whole batch with that step's
                // message.
                DataValidateException.stopRun(wpDataOut.message(), wpDataOut.state() != 1);

                //拼接领料单需要的dataSet
                wpDataOut.first();
                while (wpDataOut.fetch()) {
                    // Every created work plan becomes a body row of the requisition request, so
                    // one requisition call covers all input orders.
                    baDataIn.append().setValue("WKNo_", wpDataOut.getString("WKNo_"));
                }
            }

            // 启用 BAOrderPicking 时不在此生成领料单
            if (!BAOrderPicking.isOn(this)) {
                //1、所选仓库不为空，则调用“TAppTranBA.batchAppend”按所选仓库生成领料单
                TAppTranBA_batchAppend ba1 = new TAppTranBA_batchAppend();
                ba1.setSession(this.getSession());
                //2、若所选仓库清空
                TAppTranBA_batchAppendNoCWCode ba2 = new TAppTranBA_batchAppendNoCWCode();
                ba2.setSession(this.getSession());
                // The warehouse choice picks the creator: the chosen-warehouse version when
                // CWCode_ was given, otherwise the variant that uses defaults.
                DataSet baDataOut = !"".equals(cwCode) ? ba1.execute(this, baDataIn) : ba2.execute(this, baDataIn);
                DataValidateException.stopRun(baDataOut.message(), baDataOut.state() != 1);
            }

            tx.commit();
        }

        return true;
    }

    /**
     * 多工单生成派工单，不生成领料单（手动领料）
     */
    public boolean batchMake_194005() throws DataValidateException, WorkingException {
        // Same work-plan creation as batchMake in one transaction, but no requisitions are
        // created; materials are requested by hand later.
        try (Transaction tx = new Transaction(this)) {
            DataSet dataIn = this.dataIn();
            WorkPlan_batchAppend wp = new WorkPlan_batchAppend(this);
            while (dataIn.fetch()) {
                DataSet wpDataIn = new DataSet();
                wpDataIn.head().setValue("OrdNo_", dataIn.getString("OrdNo_"));
                wpDataIn.head().setValue("DeptCode_", dataIn.head().getString("DeptCode_"));
                wpDataIn.head().setValue("TBDate_", dataIn.head().getString("TBDate_"));

                //生成派工单
                DataSet wpDataOut = wp.execute(wpDataIn);
                DataValidateException.stopRun(wpDataOut.message(), wpDataOut.state() != 1);
            }
            tx.commit();
        }

        return true;
    }

    /**
     * Builds one combined print from several requisitions given as comma-separated numbers in
     * TBNo_. Lines are grouped by part. With the customer plugin, they are also grouped by order
     * when the first document's warehouse is the fibre warehouse, and extra fields are added. Head
     * fields come from the first result row. Each line has a running number, the first input
     * document number and the total stock of the part.
     */
    public boolean getMergePrintData() throws DataValidateException, ServiceExecuteException {
        // 检查并获取输入的单据组
        var headIn = this.dataIn().head();
        String tbNos = headIn.getString("TBNo_");
        DataValidateException.stopRun(Lang.as("合并打印单号不允许为空！"), "".equals(tbNos));

        List<Object> tbNo = new ArrayList<>();
        var items = tbNos.split(",");
        // For example "BA1,BA2" becomes two numbers for the range filter; no spaces are trimmed.
        Collections.addAll(tbNo, items);

        // 获取领料单信息
        BuildQuery f = new BuildQuery(this);
        f.byField("b.CorpNo_", this.getCorpNo());
        f.byField("h.TB_", TBType.BA.name());
        f.byRange("b.TBNo_", tbNo.toArray(new String[0]));

        f.add("select h.DeptCode_,h.ManageNo_,b.Desc_,b.Spec_,b.PartCode_,");
        if (PluginFactory.enabled(this, CustomerList.Customer_JiangShan.class)) {
            // 选择仓库为纤维仓才合并同工单
            MysqlQuery query3 = new MysqlQuery(this);
            query3.add("select WHCode_ from %s", "TranC2H");
            query3.addWhere().eq("CorpNo_", getCorpNo()).eq("TBNo_", items[0]).build();
            query3.openReadonly();
            // Only the first document's warehouse is checked; it is compared with the localised
            // text "纤维仓".
            boolean isFiber = Lang.as("纤维仓").equals(query3.getString("WHCode_"));

            // setOrderText carries the GROUP BY too; in the fibre case OrdNo_ is added to the
            // grouping so lines from different orders stay separate.
            f.setOrderText(String.format("group by %sb.PartCode_ order by pi.Class1_,b.PartCode_", isFiber ? "b.OrdNo_," : ""));
            f.add("b.CurStock_,b.Rate1_,b.OrdNo_,b.OrdIt_,b.WKNo_,h.WHCode_,b.AxleNum_,");
            f.add("sum(b.SingleWeight_) as SingleWeight_,sum(b.SingleLength_) as SingleLength_,");
        } else {
            f.setOrderText("group by b.PartCode_");
        }

        f.add("h.UpdateUser_,pi.CWCode_,b.Unit_,sum(b.Num_) as Num_,pi.DefaultCW_ from %s b ",
                "TranC2B");
        f.add("inner join %s h on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_ ",
                "TranC2H");
        f.add("inner join %s pi on b.CorpNo_=pi.CorpNo_ and b.PartCode_=pi.Code_ ",
                "PartInfo");

        var cdsTmp = f.open();

        // 补充信息
        var findDeptBatch = EntityQuery.findBatch(this, DeptEntity.class);
        var app = new ReportOptions(this);

        dataOut().head().setValue("Remark_", tbNos);
        dataOut().head().setValue("PrintUser_", userList.getName(this.getUserCode()));
        dataOut().head().setValue("CorpName_", app.getCorpName());
        String deptName = findDeptBatch.getOrDefault(DeptEntity::getName_,
                cdsTmp.getString("DeptCode_"));
        dataOut().head().setValue("DeptName_", deptName);
        dataOut().head().setValue("DeptCode_", cdsTmp.getString("DeptCode_"));

        Set<String> manageNos = new HashSet<>();
        cdsTmp.first();
        while (cdsTmp.fetch()) {
            manageNos.add(cdsTmp.getString("ManageNo_"));
            dataOut().append();
            dataOut().setValue("It_", cdsTmp.recNo());
            dataOut().setValue("TBNo_", tbNos.split(",")[0]);
            dataOut().setValue("UpdateName_", userList.getName(cdsTmp.getString("UpdateUser_")));
            // copyRecord copies the query's fields into the line after the fixed values above are
            // set.
            dataOut().copyRecord(cdsTmp.current());
            // 可用量
            dataOut().setValue("Stock_",
                    GetStockTotal.getStockNum(this, this.getCorpNo(), cdsTmp.getString("PartCode_")));

            // 增加补充数据
            if (PluginFactory.enabled(this, CustomerList.Customer_JiangShan.class)) {
                this.appendPrintDataBy224023(cdsTmp);
                // WKNum_ starts at 0 and is filled below by order, so lines whose order has no
                // work plan keep 0.
                dataOut().setValue("WKNum_", 0); // 派工数量
            }
        }

        if (PluginFactory.enabled(this, CustomerList.Customer_JiangShan.class)) {
            MysqlQuery query6 = new MysqlQuery(this);
            query6.add("select b.OrdNo_,sum(w.Num_) as Num_ from %s b", "TranC2B");
            query6.add("inner join %s w on b.CorpNo_=w.CorpNo_ and w.TBNo_=b.WKNo_", "WorkPlan");
            query6.addWhere().eq("b.CorpNo_", this.getCorpNo()).in("b.TBNo_", tbNo).build();
            query6.add("group by b.OrdNo_");
            query6.openReadonly();

            dataOut().first();
            while (dataOut().fetch()) {
                // The quantity is the sum of work-plan quantities over all plans of that order
                // referenced by the printed documents.
                if (query6.locate("OrdNo_", dataOut().getString("OrdNo_"))) {
                    dataOut().setValue("WKNum_", query6.getDouble("Num_"));
                }
                if (!Utils.isEmpty(dataOut().getString("OrdNo_"))) {
                    // 增加客户品号，客户品名，客户规格
                    this.setMakeListBInfo(dataOut(), dataOut().getString("OrdNo_"), dataOut().getString("OrdIt_"),
                            dataOut().getString("PartCode_"));
                }
            }
        }

        // 明细需要管理编号
        if ("184009".equals(this.getCorpNo())) {
            dataOut().head().setValue("Remark_", manageNos.toString().replace("[", "").replace("]", ""));
        }
        return true;
    }

    // 增加补充数据：待领数量、客户品号信息、源头工单号
    private void appendPrintDataBy224023(MysqlQuery cdsTmp) {
        // Adds to the current print line: NoTakeNum_, the quantity on draft requisitions with the
        // same part, department and warehouse dated after three days ago; make-list info; and the
        // source order's management number. The last two are added only when the row has an order.
        MysqlQuery query = new MysqlQuery(this);
        query.add("select sum(b.Num_) as NoTakeNum_ from %s h", "TranC2H");
        query.add("inner join %s b on h.CorpNo_=b.CorpNo_ and b.TBNo_=h.TBNo_", "TranC2B");
        SqlWhere where = query.addWhere();
        where.eq("h.CorpNo_", this.getCorpNo())
                .eq("b.PartCode_", cdsTmp.getString("PartCode_"))
                .gt("h.TBDate_", new FastDate().inc(Datetime.DateType.Day, -3))
                .eq("h.DeptCode_", cdsTmp.getString("DeptCode_"))
                .eq("h.WHCode_", cdsTmp.getString("WHCode_"))
                .eq("h.Status_", 0)
                .build();
        query.openReadonly();
        dataOut().setValue("NoTakeNum_", query.eof() ? 0.0 : query.getDouble("NoTakeNum_"));// 待领数量

        // 增加客户品号，客户品名，客户规格
        if (cdsTmp.current().hasValue("OrdNo_")) {
            this.setMakeListBInfo(dataOut(), cdsTmp.getString("OrdNo_"), cdsTmp.getString("OrdIt_"),
                    cdsTmp.getString("PartCode_"));

            // 源头工单号
            query.clear();
            query.add("select ManageNo_ from %s", "OrdH");
            query.addWhere().eq("CorpNo_", this.getCorpNo()).eq("TBNo_", cdsTmp.getString("OrdNo_")).build();
            query.openReadonly();
            dataOut().setValue("OrdManageNo_", query.eof() ? "" : query.getString("ManageNo_"));
        }
    }

    /**
     * 根据单号获取当前领料单的所有品号与品名规格,主要用于导出打印时固定列可排序，平铺交换列数据时不参与排序的需求
     *
     * @return 返回打印的 记录集
     */

    public boolean getSortData() throws DataQueryException {
        // 检查并获取输入的单据
        DataRow headIn = this.dataIn().head();

        // Returns the raw head and body plus each part's classes, for prints that sort on fixed
        // columns. AllowEof is true, so an unknown number returns empty data rather than an error.
        MysqlQuery cdsTranH = new MysqlQuery(this);
        MysqlQuery cdsTranB = new MysqlQuery(this);
        final String ATBNo = headIn.getString("TBNo_");
        OpenTranDetail(cdsTranH, cdsTranB, ATBNo, true);

        // 返回数据给前端
        dataOut().head().copyValues(cdsTranH.current());
        dataOut().appendDataSet(cdsTranB);

        // 更新配件分类
        dataOut().first();
        while (dataOut().fetch()) {
            this.setPartClass(dataOut(), dataOut().getString("PartCode_"));
        }
        return true;
    }

    /**
     * 根据派工单号修改上线日期
     */
    public boolean updateWKDate() throws DataValidateException, DataQueryException {
        // Moves one work plan's start date. It requires the add right on the work-plan permission
        // and throws when the plan does not exist. The date text is stored as given.
        DataRow headIn = dataIn().head();

        String wkNo = headIn.getString("WKNo_");
        DataValidateException.stopRun(Lang.as("派工单号不允许为空！"), "".equals(wkNo));

        String tbDate = headIn.getString("TBDate_");
        DataValidateException.stopRun(Lang.as("上线日期不允许为空！"), "".equals(tbDate));

        //1. 判断是否有派工计划新增权限
        PassportRecord ps = new PassportRecord(this, "make.plan.manage");
        DataValidateException.stopRun(Lang.as("您没有派工计划新增权限，不允许修改上线日期！"), !ps.isAppend());
        //2. update WorkPlan set TBDate_ = :tbDate where CorpNo_ = :sCorpNo and TBNo_ = :WKNo_
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s", "WorkPlan");
        ds.addWhere().eq("CorpNo_", this.getCorpNo()).eq("TBNo_", wkNo).build();
        ds.open();
        if (ds.eof()) {
            throw new DataQueryException(Lang.as("派工单号不存在！") + wkNo);
        } else {
            ds.edit();
            ds.setValue("TBDate_", tbDate);
            ds.post();
        }

        return true;
    }

    /**
     * 多派工单修改上线日期
     */
    public boolean batchUpdateWKDate() throws DataValidateException {
        // Sets the same start date on every listed work plan. Numbers with no matching plan are
        // ignored. No permission is checked here, unlike updateWKDate.
        DataRow headIn = this.dataIn().head();

        String tbDate = headIn.getString("TBDate_");
        DataValidateException.stopRun(Lang.as("上线日期不允许为空！"), "".equals(tbDate));

        DataSet dataIn = this.dataIn();
        // dataIn must hold at least one body row; the head date alone is not enough.
        DataValidateException.stopRun(Lang.as("派工单号不允许为空！"), dataIn.eof());
        List<String> wkNos = new ArrayList<>();
        while (dataIn.fetch()) {
            wkNos.add(dataIn.getString("WKNo_"));
        }

        BuildQuery f = new BuildQuery(this);
        f.byField("CorpNo_", this.getCorpNo());
        f.byRange("TBNo_", wkNos.toArray(new String[0]));
        f.add("select * from %s", "WorkPlan");
        MysqlQuery ds = f.open();
        while (ds.fetch()) {
            ds.edit();
            ds.setValue("TBDate_", tbDate);
            ds.post();
        }
        return true;
    }

    // 派工单批量修改部门，若部门为委外，则将其对应委外单预申请也更改
    public boolean updateWorkDept() throws DataValidateException, DataQueryException {
        // Moves work plans to another department in one transaction. It refuses when any plan has
        // a live outsourcing pre-request (PurH type DB), listing those documents as links. It also
        // refuses per plan when a requisition was already made from it (ToBA_ not 0). Each plan's
        // price becomes the last price that department used for the same product. When the new
        // department is outsourced, a pre-request is created per plan and its number is returned.
        DataRow headIn = this.dataIn().head();
        String deptCode = headIn.getString("DeptCode_");
        DataValidateException.stopRun(Lang.as("派工部门不允许为空！"), "".equals(deptCode));

        DataSet dataIn = this.dataIn();
        DataValidateException.stopRun(Lang.as("派工单号不允许为空！"), dataIn.eof());
        try (Transaction tx = new Transaction(this)) {
            MysqlQuery cdsTmp = new MysqlQuery(this);
            List<String> wkNos = new ArrayList<>();
            while (dataIn.fetch()) {
                wkNos.add(dataIn.getString("WKNo_"));
            }

            // 根据单号查询委外预申请
            MysqlQuery tranDB = new MysqlQuery(cdsTmp);
            tranDB.add("select * from %s", "PurH");
            tranDB.addWhere().eq("CorpNo_", this.getCorpNo()).eq("TB_", TBType.DB.name()).in("ManageNo_", wkNos)
                    .neq("Status_", -1).build();
            tranDB.openReadonly();

            // 存在委外预申请，阻止更换部门
            if (!tranDB.eof()) {
                // Each blocking document becomes a link to its edit page, labelled with its
                // number; all are joined with commas into the message.
                String tbNos = tranDB.records().stream().map(item -> {
                    UIUrl url = new UIUrl(null);
                    url.setSite("FrmTranDB.modify");
                    url.putParam("tbNo", item.getString("TBNo_"));
                    url.setText(item.getString("TBNo_"));
                    return url.toString();
                }).collect(Collectors.joining(","));
                throw new DataValidateException(String.format(Lang.as("存在委外单请作废后再更换部门，委外单号：%s"), tbNos));
            }
            BatchCache<DeptEntity> deptBatch = EntityQuery.findBatch(this, DeptEntity.class);
            Optional<DeptEntity> dept = deptBatch.get(deptCode);

            DataSet dataOut = this.dataOut();
            BuildQuery f = new BuildQuery(this);
            f.byField("CorpNo_", this.getCorpNo());
            f.byRange("TBNo_", wkNos.toArray(new String[0]));
            f.add("select * from %s", "WorkPlan");
            MysqlQuery ds = f.open();
            while (ds.fetch()) {
                // The check runs inside the loop, so plans already updated in the same call are
                // rolled back by leaving the transaction uncommitted.
                if (ds.getInt("ToBA_") != 0) {
                    throw new DataValidateException(
                            String.format(Lang.as("派工单 %s 已生成领料单，不允许变更部门！"), ds.getString("TBNo_")));
                }

                // 更新委外单价为上次的单价
                ds.edit();
                ds.setValue("DeptCode_", deptCode);
                // Passes the plan's current price as the default, so the price stays the same when
                // no earlier price is found.
                double oriUp = this.getLastOriUP(cdsTmp, ds.getString("OrdNo_"), ds.getInt("OrdIt_"), deptCode,
                        ds.getDouble("OriUP_"));
                ds.setValue("OriUP_", oriUp);
                ds.post();

                // 更换为委外部门时，更新其预申请
                if (dept.isPresent() && dept.get().getDepute_()) {
                    DataSet dbDs = SpringBean.get(SvrTranDA.class).wkCreateDB(this,
                                            DataRow.of("TBNo_", ds.getString("TBNo_"), "DeptCode_", deptCode))
                                    .elseThrow();
                    dataOut.append().setValue("DBNo_", dbDs.head().getString("DBNo_"));
                }
            }
            tx.commit();
        }
        return true;
    }

    /**
     * Finds the price this department last charged for the same product on other effective orders.
     * The order line's part is read first (throws when missing). Then the newest work plan of the
     * department dated no later than today whose order line makes that part is taken. That plan's
     * OriUP_ is returned unless there is none or it is 0, in which case def is returned. For
     * example, an earlier 2.5 gives 2.5.
     */
    private double getLastOriUP(MysqlQuery ds, String ordNo, int ordIt, String deptCode, double def)
            throws DataQueryException {
        ds.clear();
        ds.add("select PartCode_ from %s", "OrdB");
        ds.add("where CorpNo_='%s' and TBNo_='%s' and It_='%s'", getCorpNo(), ordNo, ordIt);
        ds.open();
        if (ds.eof()) {
            throw new DataQueryException(String.format(Lang.as("订单 %s-%s 不存在！"), ordNo, ordIt));
        }

        String partCode = ds.getString("PartCode_");
        ds.clear();
        ds.setMaximum(1);
        ds.add("select OriUP_ from %s", "WorkPlan");
        ds.addWhere().eq("CorpNo_", getCorpNo()).eq("DeptCode_", deptCode).build();
        // Plans are matched to order lines by joining order number and line number as text, for
        // example "OD1" and "2" become "OD12".
        ds.add("and concat(OrdNo_,OrdIt_) in(");
        ds.add("select concat(TBNo_,It_) from %s where CorpNo_='%s' and PartCode_='%s'", "OrdB", getCorpNo(),
                partCode);
        ds.add("and TBNo_<>'%s' and Final_=1)", ordNo);
        ds.add("and TBDate_<='%s'", new Datetime().getDate());
        ds.add("order by TBDate_ desc");
        ds.open();
        if (ds.eof() || ds.getDouble("OriUP_") == 0) {
            return def;
        } else {
            return ds.getDouble("OriUP_");
        }
    }

    // 取领料单数据
    public boolean getBAData() throws DataValidateException, DataQueryException {
        // Returns a requisition for printing: head date, department, company, printing user and
        // approver names, all body rows, and the order line's remark and description on the head.
        // The head must exist. The order is taken from the body query's current row, and
        // setProductInfo throws when that order line is missing.
        DataRow headIn = this.dataIn().head();
        String tbNo = headIn.getString("TBNo_");
        DataValidateException.stopRun(Lang.as("单号不允许为空！"), "".equals(tbNo));

        MysqlQuery dsH = new MysqlQuery(this);
        dsH.add("select * from %s", "TranC2H");
        dsH.add("where CorpNo_='%s' and TBNo_='%s'", getCorpNo(), tbNo);
        dsH.open();
        DataValidateException.stopRun(Lang.as("领料单号不存在！"), dsH.eof());

        BatchCache<DeptEntity> findDeptBatch = EntityQuery.findBatch(this, DeptEntity.class);

        ReportOptions app = new ReportOptions(this);

        this.dataOut().head().setValue("TBNo_", tbNo);
        this.dataOut().head().setValue("TBDate_", dsH.getFastDate("TBDate_"));
        // 部门名称
        String deptName = findDeptBatch.getOrDefault(DeptEntity::getName_, dsH.getString("DeptCode_"));
        dataOut().head().setValue("DeptName_", deptName);
        this.dataOut().head().setValue("CorpName_", app.getCorpName());
        this.dataOut().head().setValue("PrintUser_", userList.getName(getUserCode()));
        // 审批人
        String appUser = dsH.getString("AppUser_");
        this.dataOut().head().setValue("AppUser_", userList.getName(appUser));

        // 明细
        MysqlQuery dsB = new MysqlQuery(this);
        dsB.add("select * from %s", "TranC2B");
        dsB.add("where CorpNo_='%s' and TBNo_='%s'", getCorpNo(), tbNo);
        dsB.open();
        this.dataOut().appendDataSet(dsB);
        // 取订单单号
        setProductInfo(this.dataOut(), dsB.getString("OrdNo_"), dsB.getString("OrdIt_"));
        return true;
    }

    // 查询出出库明细
    public boolean searchTakeDetail() throws DataValidateException {
        // Compares an order's make list with one requisition. Each make-list part gets DiffNum =
        // need - taken and, when the requisition has a row for that part, that row's Num_. For
        // example, need 40, taken 25 and 10 on this requisition give DiffNum 15 and Num_ 10. Only
        // the first requisition row of a part is used.
        DataRow headIn = this.dataIn().head();
        // 单号
        String tbNo = headIn.getString("TBNo_");
        DataValidateException.stopRun(Lang.as("领料单号不允许为空！"), "".equals(tbNo));
        // 订单单号
        String ordNo = headIn.getString("OrdNo_");
        DataValidateException.stopRun(Lang.as("订单单号不允许为空！"), "".equals(ordNo));
        // 取计划展开数据
        MysqlQuery dsMake = new MysqlQuery(this);
        dsMake.add("select mb.*,p.Desc_,p.Spec_,p.Unit_ from %s mb", "MakeListB");
        dsMake.add("inner join %s p on mb.CorpNo_=p.CorpNo_ and mb.PartCode_=p.Code_",
                "PartInfo");
        dsMake.add("where mb.CorpNo_='%s' and mb.OrdNo_='%s'", getCorpNo(), ordNo);
        dsMake.open();
        this.dataOut().appendDataSet(dsMake);
        // 取出库单
        MysqlQuery dsB = new MysqlQuery(this);
        dsB.add("select * from %s", "TranC2B");
        dsB.add("where CorpNo_='%s' and TBNo_='%s' and OrdNo_='%s'", getCorpNo(), tbNo, ordNo);
        dsB.open();
        this.dataOut().first();
        // 与出库单合并
        while (this.dataOut().fetch()) {
            this.dataOut().setValue("DiffNum", this.dataOut().getDouble("NeedNum_") - this.dataOut().getDouble("TakeNum_"));
            if (dsB.locate("PartCode_", this.dataOut().getString("PartCode_"))) {
                this.dataOut().setValue("Num_", dsB.getDouble("Num_"));
            }
        }
        return true;
    }

    /**
     * Searches effective orders marked for production (ToMK_ = 1). Optional filters cover date
     * range, number, customer, management number, order-line status and part classes. Any
     * MKFinish_ value in the input filters on MKFinish_ = 0. distinct keeps one row per order head
     * despite the joins. Each row gets the customer's short name and a short list of its products.
     */
    public boolean searchOD() {
        DataRow headIn = this.dataIn().head();
        BuildQuery f = new BuildQuery(this);
        f.byField("h.CorpNo_", getCorpNo());
        if (headIn.hasValue("TBDate_From"))
            f.byBetween("h.TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        f.byField("h.ToMK_", 1);
        f.byField("h.Final_", true);
        if (headIn.hasValue("TBNo_"))
            f.byField("h.TBNo_", headIn.getString("TBNo_"));
        if (headIn.hasValue("CusCode_"))
            f.byField("h.CusCode_", headIn.getString("CusCode_"));
        if (headIn.hasValue("ManageNo_"))
            f.byField("h.ManageNo_", headIn.getString("ManageNo_"));
        if (headIn.hasValue("MKFinish_"))
            f.byField("b.MKFinish_", 0);
        if (headIn.hasValue("Class1_"))
            f.byField("c.Class1_", headIn.getString("Class1_"));
        if (headIn.hasValue("Class2_"))
            f.byField("c.Class2_", headIn.getString("Class2_"));
        if (headIn.hasValue("Class3_"))
            f.byField("c.Class3_", headIn.getString("Class3_"));
        if (headIn.hasValue("MaxRecord_"))
            f.setMaximum(headIn.getInt("MaxRecord_"));
        f.add("select distinct h.* from %s h", "OrdH");
        f.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "OrdB");
        f.add("inner join %s c on h.CorpNo_=c.CorpNo_ and c.Code_=b.PartCode_", "PartInfo");
        f.openReadonly();
        this.dataOut().appendDataSet(f.dataSet());
        BatchCache<CusInfoEntity> cl = EntityQuery.findBatch(this, CusInfoEntity.class);
        this.dataOut().first();
        while (this.dataOut().fetch()) {
            this.dataOut().setValue("CusName_", cl.getOrDefault(CusInfoEntity::getShortName_, this.dataOut().getString("CusCode_")));
            this.dataOut().setValue("Products", this.getProducts(this.dataOut().getString("TBNo_")));
        }
        return true;
    }

    // 根据订单获取领料清单
    public boolean appendByOD() throws DataValidateException {
        // Fills draft requisition tbNo with materials still to be taken for order ordNo. A second
        // instance expands the order's BOM through searchODBoml1. When the caller sent rows, only
        // those parts are kept. The rest are added through TranBAStore: each part's untaken
        // quantity is added to a matching line or a new one. The head remark and management number
        // are filled from the order.
        DataRow headIn = this.dataIn().head();
        String tbNo = headIn.getString("TBNo_");
        DataValidateException.stopRun(Lang.as("领料单号不允许为空！"), "".equals(tbNo));
        // 订单单号
        String ordNo = headIn.getString("OrdNo_");
        DataValidateException.stopRun(Lang.as("订单号不允许为空！"), "".equals(ordNo));
        // 过滤哪些工序
        String procCode = headIn.getString("ProcCode_");
        // 取前端已选数据
        DataSet dataIn = this.dataIn();

        // 调用查出展开数据
        TAppTranBA obj = Application.getBean(this, TAppTranBA.class);
        // The fresh instance has its own dataIn, so the order number placed in TBNo_ does not
        // overwrite this service's requisition number.
        obj.dataIn().head().setValue("TBNo_", ordNo);
        obj.dataIn().head().setValue("ProcCode_", procCode);
        obj.searchODBoml1();
        DataSet dataSet = obj.dataOut();

        // 只保留前端已选的料品
        if (!dataIn.eof()) {
            while (dataSet.fetch()) {
                if (!dataIn.locate("PartCode_", dataSet.getString("PartCode_"))) {
                    dataSet.delete();
                }
            }
        }

        // 开始写入领料单
        TranBAStore store = SpringBean.get(TranBAStore.class);
        store.setSession(this.getSession());
        store.open(tbNo);
        boolean cwctrl = EnableTranDetailCW.isOn(this);
        // 取订单表头
        MysqlQuery dsOD = new MysqlQuery(this);
        dsOD.add("select ManageNo_,CusCode_ from %s where CorpNo_='%s' and TBNo_='%s'", "OrdH", getCorpNo(), ordNo);
        dsOD.open();
        // 填写到表头
        MysqlQuery dsH = store.getQuery(0);
        BatchCache<CusInfoEntity> cl = EntityQuery.findBatch(this, CusInfoEntity.class);
        String cusName = cl.getOrDefault(CusInfoEntity::getShortName_, dsOD.getString("CusCode_"));
        dsH.edit();
        // The remark gets the product list and customer appended. Anything over 60 characters is
        // cut to its first 57 plus "...", exactly 60.
        dsH.setValue("Remark_", dsH.getString("Remark_") + "," + getProducts(ordNo) + "," + cusName);
        if (dsH.getString("Remark_").length() > 60) {
            dsH.setValue("Remark_", Utils.copy(dsH.getString("Remark_"), 1, 57) + "...");
        }
        // Without a management number on the order, the order number itself is stored.
        dsH.setValue("ManageNo_", "".equals(dsOD.getString("ManageNo_")) ? ordNo : dsOD.getString("ManageNo_"));
        dsH.post();
        // 填写到表体
        MysqlQuery dsB = store.getQuery(1);
        boolean enableMakelistbByIt = EnableMakelistbByIt.isOn(this);
        dataSet.first();
        while (dataSet.fetch()) {
            // Only the untaken amount is added; for example, need 12 and taken 4 give 8. Parts
            // with nothing left are skipped.
            double num = dataSet.getDouble("NeedNum_") - dataSet.getDouble("TakeNum_");
            if (num <= 0D) {
                continue;
            }
            // With per-line make lists the match includes the order line, so the same part on two
            // lines stays on two rows; otherwise the part is merged per order.
            boolean isLocate = enableMakelistbByIt
                    ? dsB.locate("PartCode_;OrdNo_;OrdIt_", dataSet.getString("PartCode_"), ordNo, dataSet.getInt("OrdIt_"))
                    : dsB.locate("PartCode_;OrdNo_", dataSet.getString("PartCode_"), ordNo);
            if (isLocate) {
                dsB.edit();
                // Adding to an existing line keeps its price and other fields; only Num_ changes.
                // For example, 5 plus 8 gives 13.
                dsB.setValue("Num_", dsB.getDouble("Num_") + num);
            } else {
                store.appendBody();
                dsB.edit();
                dsB.setValue("PartCode_", dataSet.getString("PartCode_"));
                dsB.setValue("Num_", num);
                // When body warehouses are not enabled, each new line takes the head warehouse;
                // otherwise it takes the part's default warehouse from the expansion.
                if (!cwctrl) {
                    dsB.setValue("CWCode_", dsH.getString("WHCode_"));
                } else {
                    dsB.setValue("CWCode_", dataSet.getString("CWCode_"));
                }
                dsB.setValue("Desc_", dataSet.getString("Desc_"));
                dsB.setValue("Spec_", dataSet.getString("Spec_"));
                dsB.setValue("Unit_", dataSet.getString("Unit_"));
                // A missing box quantity counts as 1, so the box-count division below never
                // divides by zero.
                dsB.setValue("Rate1_", dataSet.getDouble("BoxNum_") == 0D ? 1.0 : dataSet.getDouble("BoxNum_"));
                // 成本单价
                dsB.setValue("CostUP_", dataSet.getDouble("CostUP_"));
                // 入库单价
                dsB.setValue("OriUP_", dataSet.getDouble("InUP_"));
                dsB.setValue("CurStock_", dataSet.getDouble("Stock_"));
                dsB.setValue("OrdNo_", ordNo);
                dsB.setValue("OrdIt_", dataSet.getInt("OrdIt_"));
            }
            // Box count and amount are recomputed for merged and new lines alike. For example,
            // Num_ 13 with Rate1_ 4 gives 3.25; the amount is rounded to 2 decimals.
            dsB.setValue("Num1_", dsB.getDouble("Num_") / dsB.getDouble("Rate1_"));
            dsB.setValue("OriAmount_", Utils.roundTo(
                    dsB.getDouble("OriUP_") * dsB.getDouble("Num_"), -2));
            dsB.post();
        }
        store.save();
        return true;
    }

    // 展开订单所有工序子件散装数量
    public boolean searchODBoml1() throws DataValidateException {
        // Expands every production line of an order (ToMK_ = 1) through its effective BOM and
        // merges the materials in dataOut. With per-line make lists, each material is kept per
        // order line; otherwise one row per material. For each row, NeedNum_ adds up the expanded
        // quantities, TakeNum_ is the effective quantity already issued, and NotTNum = need -
        // taken.
        DataRow headIn = this.dataIn().head();
        // 订单单号
        String tbNo = headIn.getString("TBNo_");
        DataValidateException.stopRun(Lang.as("订单号不允许为空！"), "".equals(tbNo));
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select It_,PartCode_,MakeNum_ from %s where CorpNo_='%s' and TBNo_='%s' and ToMK_=1",
                "OrdB", getCorpNo(), tbNo);
        ds.open();
        // 是否允许存同一产品不同项次
        boolean enableMakelistbByIt = EnableMakelistbByIt.isOn(this);
        // 取出所有工序
        BatchCache<BomProcessEntity> procBatch = EntityQuery.findBatch(this, BomProcessEntity.class);
        MysqlQuery dsBom = new MysqlQuery(this);
        MysqlQuery dsBA = new MysqlQuery(this);
        DataSet dataOut = this.dataOut();
        while (ds.fetch()) {
            String partCode = ds.getString("PartCode_");
            int ordIt = ds.getInt("It_");
            double makeNum = ds.getDouble("MakeNum_");
            // 展开所有工序的子件
            DataSet dataSet = expendBom(partCode, makeNum, headIn, dsBom);
            // 合并到同一张单上
            while (dataSet.fetch()) {
                // locate also leaves the cursor on the found row, so the else branch below adds to
                // that row.
                boolean isNotLocate = enableMakelistbByIt
                        ? !dataOut.locate("PartCode_;OrdIt_", dataSet.getString("PartCode_"), ordIt)
                        : !dataOut.locate("PartCode_", dataSet.getString("PartCode_"));
                if (isNotLocate) {
                    dataOut.append();
                    dataOut.setValue("PartCode_", dataSet.getString("PartCode_"));
                    dataOut.setValue("ProcCode_", dataSet.getString("ProcCode_"));
                    // 找出工序名称
                    String procCode = dataSet.getString("ProcCode_");
                    String procName = procBatch.getOrDefault(BomProcessEntity::getName_, procCode);
                    dataOut.setValue("ProcName_", procName);
                    dataOut.setValue("Desc_", dataSet.getString("Desc_"));
                    dataOut.setValue("Spec_", dataSet.getString("Spec_"));
                    dataOut.setValue("Unit_", dataSet.getString("Unit_"));
                    dataOut.setValue("Remark_", dataSet.getString("Remark_"));
                    dataOut.setValue("NeedNum_", dataSet.getDouble("Num_"));
                    dataOut.setValue("Stock_", dataSet.getDouble("Stock_"));
                    dataOut.setValue("CWCode_", dataSet.getString("CWCode_"));
                    dataOut.setValue("OrdIt_", ordIt);
                } else {
                    dataOut.setValue("NeedNum_", dataOut.getDouble("NeedNum_") + dataSet.getDouble("Num_"));
                }
                // 已领取散装数量
                dataOut.setValue("TakeNum_", getTakeNum(dataOut.getString("PartCode_"), tbNo, dsBA));
                // 未领取散装数量
                dataOut.setValue("NotTNum", dataOut.getDouble("NeedNum_") - dataOut.getDouble("TakeNum_"));
            }
        }
        return true;
    }

    // 取领料单数据
    public boolean getProductData() throws ServiceExecuteException, DataQueryException {
        // Print data that lists requisition lines per order line. Head fields come from TranC2H.
        // For each order line, the first body row sets Num_ through setProductInfo from that row's
        // part and quantity. Later body rows of the same order line are not added again.
        DataRow headIn = this.dataIn().head();
        String baNo = headIn.getString("TBNo_");

        DataRow cdsTranH = this.dataOut().head();
        DataSet cdsTranB = this.dataOut();

        MysqlQuery cdsTmp = new MysqlQuery(this);
        cdsTmp.add("select TBDate_,TBNo_,DeptCode_,ManageNo_,Remark_,PayType_,AppUser_,TOriAmount_,WHCode_");
        cdsTmp.add("from %s where CorpNo_='%s' and TBNo_='%s'", "TranC2H", this.getCorpNo(), baNo);
        cdsTmp.open();
        if (!cdsTmp.eof()) {
            cdsTranH.setValue("TBDate_", cdsTmp.getFastDate("TBDate_"));
            cdsTranH.setValue("TBNo_", cdsTmp.getString("TBNo_"));
            cdsTranH.setValue("DeptCode_", cdsTmp.getString("DeptCode_"));
            cdsTranH.setValue("ManageNo_", cdsTmp.getString("ManageNo_"));
            cdsTranH.setValue("Remark_", cdsTmp.getString("Remark_"));
            cdsTranH.setValue("WHCode_", cdsTmp.getString("WHCode_"));
            cdsTranH.setValue("TOriAmount_", cdsTmp.getDouble("TOriAmount_"));
            cdsTranH.setValue("AppUser_", userList.getName(cdsTmp.getString("AppUser_")));
            cdsTranH.setValue("PrintUser_", this.getSession().getUserName());
            // 公司名称
            ReportOptions app = new ReportOptions(this);
            cdsTranH.setValue("CorpName_", app.getCorpName());
            // 部门名称
            BatchCache<DeptEntity> findDeptBatch = EntityQuery.findBatch(this, DeptEntity.class);
            String deptName = findDeptBatch.getOrDefault(DeptEntity::getName_, cdsTmp.getString("DeptCode_"));
            cdsTranH.setValue("DeptName", deptName);
        }

        cdsTmp.clear();
        cdsTmp.add("select b.TBNo_,b.It_,b.PartCode_,b.Desc_,b.Spec_,b.Unit_,");
        cdsTmp.add("b.Num_,b.SpareNum_,b.OriUP_,b.OriAmount_,b.Remark_,b.CurStock_,b.OrdNo_,b.OrdIt_");
        cdsTmp.add("from %s b", "TranC2B");
        cdsTmp.add("where b.CorpNo_='%s' and b.TBNo_='%s' order by b.It_", this.getCorpNo(), baNo);
        cdsTmp.open();

        // 读取规格型号
        MysqlQuery ds = new MysqlQuery(this);

        while (cdsTmp.fetch()) {
            // 将同订单行的多个领料项目归集为一条
            if (!cdsTranB.locate("OrdNo_;OrdIt_", cdsTmp.getString("OrdNo_"), cdsTmp.getString("OrdIt_"))) {
                cdsTranB.append();
                cdsTranB.setValue("It_", cdsTranB.recNo());
                cdsTranB.setValue("OrdNo_", cdsTmp.getString("OrdNo_"));
                cdsTranB.setValue("OrdIt_", cdsTmp.getString("OrdIt_"));
                cdsTranB.setValue("Remark_", cdsTmp.getString("Remark_"));
                setProductInfo(cdsTranB, cdsTmp.getString("PartCode_"), cdsTranB.getString("OrdNo_"), cdsTranB.getInt("OrdIt_"), ds, cdsTmp.getDouble("Num_"));
            }
            cdsTranB.post();
        }
        return true;
    }

    /**
     * Withdraws a requisition from approval. WorkflowConfig.updateFlowH_B runs first. The head
     * must exist and must not already be effective. It is then set back to draft with the current
     * user and time.
     */
    public boolean updateFlowH_B() throws WorkingException, DataException {
        DataRow headIn = this.dataIn().head();
        // 单号
        String tbNo = headIn.getString("TBNo_");

        if (Utils.isEmpty(tbNo))
            throw new DataValidateException(Lang.as("单号不允许为空"));

        // 开始执行流程撤销操作
        WorkflowConfig.updateFlowH_B(this, tbNo);

        MysqlQuery dsH = new MysqlQuery(this);
        dsH.add("select * from %s", "TranC2H");
        dsH.add("where CorpNo_='%s' and TBNo_='%s'", getCorpNo(), tbNo);
        dsH.open();
        if (dsH.eof())
            throw new DataQueryException(tbNo);
        if (dsH.getInt("Status_") == 1)
            throw new DataValidateException(String.format(Lang.as("单据 %s 已生效，不允许撤销，请重新进入此页面！"), tbNo));


        dsH.edit();
        dsH.setValue("Status_", 0);
        dsH.setValue("UpdateUser_", getUserCode());
        dsH.setValue("UpdateDate_", new Datetime());
        dsH.post();

        return true;
    }

    /**
     * 获取派工单打印报表内容
     *
     * @return 是否成功
     */
    public boolean getWPData() throws DataValidateException, ServiceExecuteException, DataQueryException {
        // Builds a work-plan print for the order found by management number. It lists the chosen
        // work plans with their products, stock and materials, plus head totals of material use
        // per raw material and toner. ManageNo_ and WKNos_ are required; an empty management
        // number stops with an empty message. Only the first order line of that management number
        // is used for the head and the BOM.
        DataRow headIn = this.dataIn().head();
        String manageNo = headIn.getString("ManageNo_");
        DataValidateException.stopRun("", Utils.isEmpty(manageNo));
        // 派工单号
        String tbNos = headIn.getString("WKNos_");
        DataValidateException.stopRun(Lang.as("派工单号不允许为空！"), "".equals(tbNos));
        String[] items = tbNos.split(",");
        List<String> tbNo = new ArrayList<>(Arrays.asList(items));

        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select b.Desc_,b.Spec_,b.Num_,b.PartCode_ from %s h", "OrdH");
        ds.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "OrdB");
        // Only sales-order heads (TB_ OD) are searched.
        ds.add("where h.CorpNo_='%s' and h.ManageNo_='%s' and h.TB_='%s'", this.getCorpNo(), escapeSqlText(manageNo), TBType.OD.name());
        ds.openReadonly();

        if (ds.eof()) {
            throw new DataQueryException(String.format(Lang.as("管理编号 %s 不存在对应的销售订单"), manageNo));
        }

        dataOut().head().setValue("ManageNo_", manageNo);
        dataOut().head().setValue("Desc_", ds.getString("Desc_"));
        dataOut().head().setValue("Spec_", ds.getString("Spec_"));
        dataOut().head().setValue("Num_", ds.getDouble("Num_"));
        dataOut().head().setValue("PrintUser_", this.userList.getName(this.getUserCode()));

        MysqlQuery cdsTmp = new MysqlQuery(this);
        String partCode = ds.getString("PartCode_");
        cdsTmp.add("select l1.* from %s b", "BOMB");
        cdsTmp.add("inner join %s l1 on b.CorpNo_=l1.CorpNo_ and b.TBNo_=l1.TBNo_", "BOML1");
        cdsTmp.add("where b.CorpNo_='%s' and b.PartCode_='%s' and b.Final_=1", this.getCorpNo(), escapeSqlText(partCode));
        cdsTmp.add("and (l1.BomType_='' or l1.BomType_='%s')", "MBOM");
        cdsTmp.openReadonly();

        BuildQuery f = new BuildQuery(this);
        f.byField("p.CorpNo_", this.getCorpNo());
        f.byRange("p.TBNo_", tbNo.toArray(new String[0]));
        f.add("select p.*,b.PartCode_,b.Desc_,b.Spec_,b.MakeNum_,ps.Stock_ from %s p", "WorkPlan");
        f.add("inner join %s b on p.CorpNo_=b.CorpNo_ and p.OrdNo_=b.TBNo_ and p.OrdIt_=b.It_", "OrdB");
        f.add("inner join %s ps on p.CorpNo_=ps.CorpNo_ and b.PartCode_=ps.Code_", "PartStock");
        f.setOrderText("order by p.TBDate_,p.OrdNo_,p.OrdIt_");
        DataSet dataOut = f.openReadonly();

        Map<String, Double> mapMaterial = new HashMap<>();
        Map<String, Double> mapTonerNo = new HashMap<>();

        while (dataOut.fetch()) {
            // 重设数量
            if (cdsTmp.locate("PartCode_", dataOut.getString("PartCode_"))) {
                dataOut.setValue("Num_", cdsTmp.getDouble("AssNum_"));
            }
            setBomL1(ds, dataOut.current());
            // 设置合计用料
            dataOut.setValue("UseMaterial", Utils.formatFloat("#.#", dataOut.getDouble("MakeNum_") * dataOut.getDouble("MaterialWeight") / 1000));
            dataOut.setValue("AssNum", Utils.formatFloat("#.#", dataOut.getDouble("MakeNum_") * dataOut.getDouble("MaterialWeight") / 25000));
            dataOut.setValue("It", dataOut.recNo());

            // Sums UseMaterial per material description across all plans.
            if (mapMaterial.containsKey(dataOut.getString("MaterialDesc"))) {
                mapMaterial.put(dataOut.getString("MaterialDesc"), mapMaterial.get(dataOut.getString("MaterialDesc")) + dataOut.getDouble("UseMaterial"));
            } else {
                mapMaterial.put(dataOut.getString("MaterialDesc"), dataOut.getDouble("UseMaterial"));
            }

            // 设置合计色粉
            if (!Utils.isEmpty(dataOut.getString("TonerNo"))) {
                if (mapTonerNo.containsKey(dataOut.getString("TonerNo"))) {
                    mapTonerNo.put(dataOut.getString("TonerNo"), mapTonerNo.get(dataOut.getString("TonerNo")) + dataOut.getDouble("AssNum"));
                } else {
                    mapTonerNo.put(dataOut.getString("TonerNo"), dataOut.getDouble("AssNum"));
                }
            }
        }

        // The totals become "；"-separated text. The map order is not fixed, so the order of items
        // may vary between runs.
        StringBuilder materials = new StringBuilder();
        for (String material : mapMaterial.keySet()) {
            materials.append(String.format(Lang.as("%s 合计用料 %s KG"), material, Utils.formatFloat("#.#", mapMaterial.get(material)))).append("；");
        }
        StringBuilder tonerNos = new StringBuilder();
        for (String tonerNo : mapTonerNo.keySet()) {
            tonerNos.append(String.format(Lang.as("%s 合计用量 %s 份"), tonerNo, Utils.formatFloat("#.#", mapTonerNo.get(tonerNo)))).append("；");
        }
        dataOut().head().setValue("TotalMaterial", materials.toString());
        dataOut().head().setValue("TotalTonerNo", tonerNos.toString());

        dataOut().appendDataSet(dataOut);
        return true;
    }

    /**
     * 查询第一层用料情况，查询原料及色粉
     *
     * @param ds      数据查询
     * @param current 当前行
     */
    private void setBomL1(MysqlQuery ds, DataRow current) {
        // Sets the material description and weight, and the toner description, on the row from its
        // product's BOM. Matching uses the part classes "原材料" with "注塑原料" for material and "色粉编号"
        // for toner. Only the first match of each is used. When none is found the fields are left
        // unset.
        String partCode = current.getString("PartCode_");
        ds.clear();
        ds.add("select p.Desc_,l1.AssNum_ from %s b", "BOMB");
        ds.add("inner join %s l1 on b.CorpNo_=l1.CorpNo_ and b.TBNo_=l1.TBNo_", "BOML1");
        ds.add("inner join %s p on l1.CorpNo_=p.CorpNo_ and p.Code_=l1.PartCode_", "PartInfo");
        ds.add("where b.CorpNo_='%s' and b.PartCode_='%s' and p.Class1_='原材料' and p.Class2_='注塑原料'", this.getCorpNo(), escapeSqlText(partCode));
        ds.add("and (l1.BomType_='' or l1.BomType_='%s')", "MBOM");
        ds.openReadonly();
        if (!ds.eof()) {
            current.setValue("MaterialDesc", ds.getString("Desc_"));
            current.setValue("MaterialWeight", ds.getDouble("AssNum_"));
        }

        ds.clear();
        ds.add("select p.Desc_,p.Spec_ from %s b", "BOMB");
        ds.add("inner join %s l1 on b.CorpNo_=l1.CorpNo_ and b.TBNo_=l1.TBNo_", "BOML1");
        ds.add("inner join %s p on l1.CorpNo_=p.CorpNo_ and p.Code_=l1.PartCode_", "PartInfo");
        ds.add("where b.CorpNo_='%s' and b.PartCode_='%s' and p.Class1_='原材料' and p.Class2_='色粉编号'", this.getCorpNo(), escapeSqlText(partCode));
        ds.add("and (l1.BomType_='' or l1.BomType_='%s')", "MBOM");
        ds.openReadonly();
        if (!ds.eof()) {
            current.setValue("TonerNo", ds.getString("Desc_") + "," + ds.getString("Spec_"));
        }
    }

    /**
     * 设置生产工单信息
     *
     * @param cdsTranB 领料单身
     * @param partCode 半成品
     * @param ordNo    销售订单
     * @param ordIt    销售订序
     * @param ds       数据查询
     * @param num      齐套数量
     */
    private void setProductInfo(DataSet cdsTranB, String partCode, String ordNo, int ordIt, MysqlQuery ds, double num) throws DataQueryException {
        // Sets description, spec, unit and the buildable product quantity for a row. The BOM line
        // for partCode is found inside the BOM of the order line's product; none found throws.
        // Num_ = floor(num * BaseNum_ / AssNum_ / (1 + LoseRate_)). For example, 210 units with
        // base 1, usage 2 and loss 0.05 give 100.
        ds.clear();
        ds.add("select pi.Desc_,pi.Spec_,pi.Unit_,l1.AssNum_,l1.BaseNum_,l1.LoseRate_");
        ds.add("from %s l1", "BOML1");
        ds.add("inner join %s b on l1.CorpNo_=b.CorpNo_ and l1.TBNo_=b.TBNo_", "BOMB");
        ds.add("inner join %s ob on b.CorpNo_=ob.CorpNo_ and b.PartCode_=ob.PartCode_", "OrdB");
        ds.add("inner join %s pi on ob.CorpNo_=pi.CorpNo_ and ob.PartCode_=pi.Code_", "PartInfo");
        ds.add("where l1.CorpNo_='%s' and l1.PartCode_='%s' and (l1.BomType_='' or l1.BomType_='%s')", this.getCorpNo(), escapeSqlText(partCode), "MBOM");
        ds.add("and ob.TBNo_='%s' and ob.It_=%s", escapeSqlText(ordNo), ordIt);
        ds.open();

        if (ds.eof()) {
            throw new DataQueryException(String.format(Lang.as("订单 %s 序 %s 对应BOM表不存在材料 %s"), ordNo, ordIt, partCode));
        }
        cdsTranB.setValue("Desc_", ds.getString("Desc_"));
        cdsTranB.setValue("Spec_", ds.getString("Spec_"));
        cdsTranB.setValue("Unit_", ds.getString("Unit_"));
        double assNum = ds.getDouble("AssNum_");
        double baseNum = ds.getDouble("BaseNum_");
        double loseRate = ds.getDouble("LoseRate_");
        double makeNum = Math.floor(num * baseNum / assNum / (1 + loseRate));
        cdsTranB.setValue("Num_", makeNum);
    }

    /**
     * 根据生产料品 获取已领料数量
     *
     * @param partCode 生产料品
     * @return 已领料数量
     */
    private double getTakeNum(String partCode, String tbNo, MysqlQuery dsBA) {
        // Returns the total effective (Final_ = 1) quantity of this part on BA requisitions for
        // the given order, over all order lines. The passed query is cleared and reused for each
        // part.
        dsBA.clear();
        dsBA.add("select sum(b.Num_) as Num_ from %s b", "TranC2B");
        dsBA.add("inner join %s h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_ and h.TB_='BA'", "TranC2H");
        dsBA.add("where b.CorpNo_='%s' and b.PartCode_='%s' and b.OrdNo_='%s' and b.Final_=1", this.getCorpNo(), escapeSqlText(partCode), escapeSqlText(tbNo));
        dsBA.openReadonly();
        return dsBA.getDouble("Num_");
    }

    /**
     * 展开物料
     *
     * @param partCode 半成品
     * @param makeNum  生产数量
     * @param headIn   headIn
     * @param dsBom    数据查询
     * @return 物料数据
     */
    private DataSet expendBom(String partCode, double makeNum, DataRow headIn, MysqlQuery dsBom) {
        // Returns the BOM materials of the product with quantities for makeNum. Only effective
        // BOMs of type empty or MBOM are used. Optional process, class and text filters come from
        // headIn. Each quantity = round(makeNum * AssNum_ / BaseNum_ * (1 + LoseRate_) +
        // FixedLoss_, 4 decimals); for example, 100 * 3 / 1 * 1.02 + 2 = 308. The PartStock inner
        // join drops materials that have no stock record.
        dsBom.clear();
        dsBom.add("select pi.Desc_,pi.Spec_,pi.Unit_,ps.Stock_,pi.CWCode_,pi.InUP_,pi.CostUP_,pi.BoxNum_,");
        dsBom.add("l1.ProcCode_,l1.PartCode_,l1.AssNum_,l1.BaseNum_,l1.LoseRate_,l1.FixedLoss_,l1.Remark_");
        dsBom.add("from %s b", "BOMB");
        dsBom.add("inner join %s l1 on b.CorpNo_=l1.CorpNo_ and b.TBNo_=l1.TBNo_", "BOML1");
        dsBom.add("inner join %s pi on b.CorpNo_=pi.CorpNo_ and l1.PartCode_=pi.Code_", "PartInfo");
        dsBom.add("inner join %s ps on b.CorpNo_=ps.CorpNo_ and l1.PartCode_=ps.Code_", "PartStock");
        dsBom.add("where b.CorpNo_='%s' and b.PartCode_='%s' and b.Final_=1", this.getCorpNo(), escapeSqlText(partCode));
        dsBom.add("and (l1.BomType_='' or l1.BomType_='%s')", "MBOM");
        if (headIn.hasValue("ProcCode_"))
            dsBom.add("and l1.ProcCode_='%s'", escapeSqlText(headIn.getString("ProcCode_")));
        if (headIn.hasValue("Class1_"))
            dsBom.add("and pi.Class1_='%s'", escapeSqlText(headIn.getString("Class1_")));
        if (headIn.hasValue("Class2_"))
            dsBom.add("and pi.Class2_='%s'", escapeSqlText(headIn.getString("Class2_")));
        if (headIn.hasValue("Class3_"))
            dsBom.add("and pi.Class3_='%s'", escapeSqlText(headIn.getString("Class3_")));
        if (headIn.hasValue("SearchText_")) {
            String searchText = escapeSqlText(headIn.getString("SearchText_"));
            // "%%" in the format gives a literal "%", so the escaped text is matched anywhere in
            // description, spec or code.
            dsBom.add("and (pi.Desc_ like '%%%s%%' or pi.Spec_ like '%%%s%%' or pi.Code_ like '%%%s%%')", searchText, searchText, searchText);
        }
        dsBom.openReadonly();

        DataSet dataSet = new DataSet();
        while (dsBom.fetch()) {
            double num = Utils.roundTo(makeNum * dsBom.getDouble("AssNum_") / dsBom.getDouble("BaseNum_") * (1 + dsBom.getDouble("LoseRate_")) + dsBom.getDouble("FixedLoss_"), -4);
            dataSet.append();
            dataSet.setValue("PartCode_", dsBom.getString("PartCode_"));
            dataSet.setValue("ProcCode_", dsBom.getString("ProcCode_"));
            dataSet.setValue("Desc_", dsBom.getString("Desc_"));
            dataSet.setValue("Spec_", dsBom.getString("Spec_"));
            dataSet.setValue("Unit_", dsBom.getString("Unit_"));
            dataSet.setValue("Remark_", dsBom.getString("Remark_"));
            dataSet.setValue("Num_", num);
            dataSet.setValue("Stock_", dsBom.getDouble("Stock_"));
            dataSet.setValue("CWCode_", dsBom.getString("CWCode_"));
        }
        return dataSet;
    }

    /**
     * 获取订单中的物料编码
     *
     * @param tbNo 订单编号
     * @return 物料编号描述规格串
     */
    private String getProducts(String tbNo) {
        // Lists at most three of the order's products as "desc,spec", separated by ";". The
        // trailing ";" is removed. If the text is still longer than 50 characters, it keeps the
        // first 47 and adds "...". For example, "Bolt,M6;Nut;" becomes "Bolt,M6;Nut".
        StringBuilder result = new StringBuilder();
        BuildQuery f = new BuildQuery(this);
        f.setMaximum(3);
        f.byField("b.CorpNo_", this.getCorpNo());
        f.byField("pi.CorpNo_", this.getCorpNo());
        f.byField("b.TBNo_", tbNo);
        f.add("select b.PartCode_,pi.Desc_,pi.Spec_");
        f.add("from %s b", "OrdB");
        f.add("inner join %s pi on pi.CorpNo_=b.CorpNo_ and b.PartCode_=pi.Code_", "PartInfo");
        f.openReadonly();
        while (!f.dataSet().eof()) {
            String str = buildDescSpec(f.dataSet());
            result.append(str).append(";");
            f.dataSet().next();
        }
        if (!"".equals(result.toString())) {
            result = new StringBuilder(Utils.copy(result.toString(), 1, result.length() - 1));
        }
        if (result.length() > 50)
            result = new StringBuilder(Utils.copy(result.toString(), 1, 47) + "...");

        return result.toString();
    }

    /**
     * Uses description alone when the spec is empty, so no trailing comma appears.
     */
    private String buildDescSpec(MysqlQuery dataSet) {
        if (!"".equals(dataSet.getString("Spec_"))) {
            return dataSet.getString("Desc_") + "," + dataSet.getString("Spec_");
        }
        return dataSet.getString("Desc_");
    }

    /**
     * 单据打印时，设置销售订单数据
     *
     * @param dataOut 领料单头
     * @param ordNo   订单编号
     * @param ordIt   订单序号
     */
    private void setProductInfo(DataSet dataOut, String ordNo, String ordIt) throws DataQueryException {

        // Puts the order line's remark and "desc,spec" on the head for printing; a missing order
        // line throws.
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select Desc_,Spec_,Remark_ from %s", "OrdB");
        ds.add("where CorpNo_='%s' and TBNo_='%s' and It_='%s'", getCorpNo(), escapeSqlText(ordNo), escapeSqlText(ordIt));
        ds.open();
        if (ds.eof()) {
            throw new DataQueryException(String.format(Lang.as("订单号 %s 订序 %s 不存在！"), ordNo, ordIt));
        }
        dataOut.head().setValue("RemarkB", ds.getString("Remark_"));
        dataOut.head().setValue("DescSpec", ds.getString("Desc_") + "," + ds.getString("Spec_"));
    }

    /**
     * 根据 partCode 取料品中的品类信息
     *
     * @param dataOut  领料单头
     * @param partCode 料品编码
     */
    private void setPartClass(DataSet dataOut, String partCode) {
        // Copies the part's three classes onto the current row; an unknown part leaves them unset.
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select Class1_,Class2_,Class3_,Desc_,Spec_ from %s ", "PartInfo");
        ds.add("where CorpNo_='%s' and Code_='%s' ", getCorpNo(), escapeSqlText(partCode));
        ds.open();
        if (!ds.eof()) {
            dataOut.setValue("Class1_", ds.getString("Class1_"));
            dataOut.setValue("Class2_", ds.getString("Class2_"));
            dataOut.setValue("Class3_", ds.getString("Class3_"));
        }
    }

    /**
     * 获取制程名称
     */
    private String getProcName(String procCode) throws DataQueryException {
        // Returns the process name; an unknown process code throws rather than showing a blank.
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select Name_ from %s ", "BOMProcess");
        ds.add("where CorpNo_='%s' and Code_='%s' ", this.getCorpNo(), escapeSqlText(procCode));
        ds.open();
        if (ds.eof()) {
            throw new DataQueryException(String.format(Lang.as("制程代码 %s 不存在！"), procCode));
        }
        return ds.getString("Name_");
    }

    /**
     * Makes a value safe to put inside single quotes in SQL: backslashes are doubled and single
     * quotes are doubled. For example, O'Neil\x becomes O''Neil\\x. null is returned as is.
     */
    private static String escapeSqlText(String value) {
        if (value == null)
            return null;
        return value.replace("\\", "\\\\").replace("'", "''");
    }

    /**
     * Hooks for searchNumber: the first adds select fields before FROM; the second adds joins
     * after the StockNum join and before WHERE.
     */
    public interface Plugin_TAppTranBA_searchNumber extends Plugin {

        void searchNumber_attachField(MysqlQuery ds);

        void searchNumber_attchTable(MysqlQuery ds);
    }

    /**
     * Creates a transfer document from the input lines between the given source and target
     * warehouses, dated today in draft. Lines without a lot number are merged by part; lines with
     * a lot number always get a row of their own. A lot line needs an effective AD document whose
     * management number equals the input remark, and that document's number becomes PostCode_. The
     * document is saved through TAppTranAH.append and its new number is returned.
     */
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
            // A part with no box quantity counts as 1 so the box count below is the quantity
            // itself.
            if (body.getDouble("Rate1_") == 0) {
                body.setValue("Rate1_", 1);
            }
            // 箱数（小包装单位数量）
            body.setValue("Num1_", body.getDouble("Num_") / body.getDouble("Rate1_"));
        }
        // 直接执行创建
        TAppTranAH obj = Application.getBean(this, TAppTranAH.class);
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
        // Moves returned quantities from effective requisitions onto the draft requisition BANo_,
        // in one transaction. Each input row names an effective requisition line and a non-zero
        // amount, which appendBA merges into the draft and adds to the queued stock changes. The
        // stock changes are executed before the store is saved and the transaction committed.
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
                appendBA(store, um, tbNo, it, backNum, enableMakelistbByIt);
            }
            DataSet dataOut = new DataSet();
            um.execute();
            store.save();
            tx.commit();
            return dataOut.setState(1);
        }
    }

    /**
     * Adds one return to the draft in store. The source line must exist and backNum may not exceed
     * its quantity. A draft line with the same part, order, lot (and order line, with per-line
     * make lists) is increased; otherwise a new line copies part data and the source's order, plan
     * and remark, ending with "/tbNo". For a lot line, zero-quantity lot records are saved for
     * each effective lot detail of the source. The pick quantity is queued as a decrease.
     */
    private void appendBA(TranBAStore store, UpdateManager um, String tbNo, String it, double backNum,
                          boolean enableMakelistbByIt) throws DataException {
        // 查询领料单 TBNo_ 和 It_
        var dsPlan = new MysqlQuery(this);
        dsPlan.add("select OrdNo_,OrdIt_,Num_,PartCode_,CWCode_,Remark_,LotNo_,WKNo_ from %s", "TranC2B");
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
        // Lines are matched including lot, so the same part from two lots stays on separate lines.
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
            // A missing box quantity counts as 1 so the box count below is the quantity itself.
            cdsTranB.setValue("Rate1_", part.getBoxNum_() == 0 ? 1 : part.getBoxNum_());
            cdsTranB.setValue("CostUP_", part.getCostUP_());
            cdsTranB.setValue("OriUP_", part.getInUP_());
            // 当前仓号的库存量
            cdsTranB.setValue("CurStock_", GetStockDetail.getStockNum(this, partCode, cdsTranB.getString("CWCode_")));
            // 来源订单
            cdsTranB.setValue("OrdNo_", dsPlan.getString("OrdNo_"));
            cdsTranB.setValue("OrdIt_", dsPlan.getInt("OrdIt_"));
            cdsTranB.setValue("WKNo_", dsPlan.getString("WKNo_"));
            // The remark records where the return came from. For example, source remark "urgent"
            // and source number BA1 give "urgent/BA1".
            cdsTranB.setValue("Remark_", Utils.isEmpty(dsPlan.getString("Remark_")) ? tbNo : dsPlan.getString("Remark_") + "/" + tbNo);
            cdsTranB.setValue("LotNo_", lotNo);
        }
        // Amount and box count are recomputed from the line's total after merging, amount rounded
        // to 2 decimals.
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
            // The AM lot manager records these entries under the draft's number and date, each
            // linked to the original source number.
            var bean = (LotNoManager) Application.getBean(this, "lotNo_" + TBType.AM.name());
            for (var item : entityMany) {
                bean.save(cdsTranH.getString("TBNo_"), item.getLotNo_(), cdsTranH.getFastDate("TBDate_"), partCode, 0.0,
                        cwCode, item.getSrcNo_());
            }
        }
        MrpNumStockData data = (um.add(new MrpNumStockData()));
        data.setDate(cdsTranH.getFastDate("TBDate_"));
        data.setCwCode(cwCode);
        data.setPartCode(cdsTranB.getString("PartCode_"));
        // The pick quantity is the negated quantity of this return only, even for a merged row.
        data.setPickNum(backNum * -1);
    }

    /**
     * Lists one row per part of a requisition with summed Num_ and Num1_, current-month stock in
     * the line's warehouse, and distinct remarks joined with no separator. Plugins can add fields
     * and joins. The stock join is inner, so lines whose part has no stock row this month in that
     * warehouse are left out.
     */
    public DataSet searchNumber(IHandle handle, DataRow dataIn) throws DataException {
        List<Plugin_TAppTranBA_searchNumber> pluginsList = PluginFactory.getPlugins(this,
                Plugin_TAppTranBA_searchNumber.class);
        MysqlQuery dsPlan = new MysqlQuery(this);
        String tbNo = dataIn.getString("TBNo_");
        DataValidateException.stopRun(Lang.as("领料单号不能为空"), tbNo.isEmpty());
        dsPlan.add("select sum(b.Num_) as Num_,sum(b.Num1_) as Num1_,");
        dsPlan.add("b.Rate1_,b.PartCode_,b.Desc_,b.Spec_,b.Unit_,s.Stock_,");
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

    /**
     * Sets a new total per part on a requisition and spreads it over that part's lines in
     * proportion to their current amounts. The last line takes the remainder so the total is
     * exact. Current per-part count and sum are read first. Then a lock on corp and document is
     * requested with a 3000 ms wait, and the lines are edited inside a transaction. Effective
     * lines throw.
     */
    public DataSet updateNumber(IHandle handle, DataSet dataIn) throws DataException {
        String tbNo = dataIn.head().getString("TBNo_");
        // Numbers starting with "BA" are labelled as a requisition in messages, anything else as a
        // return.
        String text = tbNo.startsWith(TBType.BA.name()) ? Lang.as("领料") : Lang.as("退料");
        DataValidateException.stopRun(String.format(Lang.as("%s单号不能为空"), text), Utils.isEmpty(tbNo));
        List<String> partList = dataIn.records().stream().map(item -> item.getString("PartCode_")).distinct()
                .collect(Collectors.toList());
        var dsPlan = new MysqlQuery(handle);
        dsPlan.add("select PartCode_,count(*) as Count_,sum(Num_) as Num_ from %s", "TranC2B");
        dsPlan.addWhere().eq("CorpNo_", handle.getCorpNo()) //
                .eq("TBNo_", tbNo).in("PartCode_", partList).build();
        dsPlan.add("group by PartCode_");
        dsPlan.openReadonly();
        String key = String.join(".", handle.getCorpNo(), tbNo);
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
                        // When the old total is 0, newNum stays at its last value (0 for the first
                        // line), so the whole new total lands on the last line.
                        if (dsPlan.getDouble("Num_") != 0) {
                            newNum = Utils.roundTo(query.getDouble("Num_")
                                    / dsPlan.getDouble("Num_") * dataIn.getDouble("Num_"), -2);
                        }
                        double lastNum = Utils.roundTo(till + newNum, -4);
                        if (seqNo < dsPlan.getInt("Count_") && lastNum < dataIn.getDouble("Num_")) {
                            query.setValue("Num_", newNum);
                            till = lastNum;
                            seqNo++;
                        } else {
                            query.setValue("Num_", dataIn.getDouble("Num_") - till);
                            till = dataIn.getDouble("Num_");
                        }
                        query.setValue("Num1_", query.getDouble("Num_") / query.getDouble("Rate1_"));
                        query.setValue("OriAmount_",
                                Utils.roundTo(query.getDouble("OriUP_") * query.getDouble("Num_"), -2));
                        // Each edited line also takes the input remark, replacing its own.
                        query.setValue("Remark_", dataIn.getString("Remark_"));
                        query.post();
                    }
                }
                tx.commit();
            }
        }
        return new DataSet().setState(1);
    }

    /**
     * Moves whole requisitions to another warehouse in one transaction: head WHCode_, every line's
     * CWCode_, and each line's CurStock_ from the new warehouse's current-month stock (0 when the
     * part has none there). The stock of the new warehouse is read once for all documents.
     */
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
                // AllowEof is false, so an unknown number in the list stops the whole change.
                OpenTranDetail(cdsTranH, cdsTranB, tbNo, false);
                cdsTranH.edit();
                cdsTranH.setValue("WHCode_", newCWcode);
                cdsTranH.post();
                while (cdsTranB.fetch()) {
                    cdsTranB.edit();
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

    /**
     * Merges requisitions into the first one listed, in one transaction. Later documents' lines
     * are added to the target and those documents are then voided. A line is added to an existing
     * target line only when part, order and line number all match. Otherwise it is copied as a new
     * line numbered after the target's highest. The target's number is returned in the head.
     */
    public DataSet mergeBA(IHandle handle, DataSet dataIn) throws DataException {
        try (Transaction tx = new Transaction(handle)) {

            MysqlQuery mergeB = new MysqlQuery(handle);// 目标单身
            MysqlQuery cdsTranH = new MysqlQuery(handle);
            MysqlQuery cdsTranB = new MysqlQuery(handle);

            String mergeTBNo = "";// 目标单号

            while (dataIn.fetch()) {
                String tbNo = dataIn.getString("TBNo_");
                DataValidateException.stopRun(Lang.as("领料单号不能为空！"), Utils.isEmpty(tbNo));
                // The first input row only sets the target; it is never voided.
                if (dataIn.recNo() == 1) {
                    mergeTBNo = tbNo;
                    continue;
                }

                // The target body is read again for each source, so lines added from an earlier
                // source can take on later quantities and new line numbers continue after them.
                mergeB.clear();                                                                                                 // 查询目标单身数据
                mergeB.add("select * from %s", "TranC2B");
                mergeB.addWhere().eq("CorpNo_", getCorpNo()).eq("TBNo_", mergeTBNo).build();
                mergeB.add("order by It_ desc");
                mergeB.open();
                DataValidateException.stopRun(String.format(Lang.as("领料单号 %s 的单身数据为空！"), mergeTBNo), mergeB.eof());
                int maxIt = mergeB.getInt("It_") + 1;

                OpenTranDetail(cdsTranH, cdsTranB, tbNo, false);                                                          // 查询源单身数据
                while (cdsTranB.fetch()) {
                    String partCode = cdsTranB.getString("PartCode_");
                    String ordNo = cdsTranB.getString("OrdNo_");
                    String it = cdsTranB.getString("It_");
                    if (mergeB.locate("PartCode_;OrdNo_;It_", partCode, ordNo, it)) {
                        // 料号、订单号和序号相同时，数量累计
                        mergeB.edit();
                        mergeB.setValue("Num_", mergeB.getDouble("Num_") + cdsTranB.getDouble("Num_"));
                        // Box count is recomputed to 4 decimals, and the amount is recomputed
                        // without rounding.
                        mergeB.setValue("Num1_", Utils.roundTo(mergeB.getDouble("Num_") / mergeB.getDouble("Rate1_"), -4));
                        mergeB.setValue("OriAmount_", mergeB.getDouble("Num_") * mergeB.getDouble("OriUP_"));
                        mergeB.post();
                    } else {
                        // 不同的料号新增一行
                        mergeB.append();
                        // The copied line keeps every source field, including price and warehouse,
                        // except the document and line number set next.
                        mergeB.copyRecord(cdsTranB.current(), cdsTranB.fields());
                        mergeB.setValue("TBNo_", mergeTBNo);
                        mergeB.setValue("It_", maxIt);
                        mergeB.post();
                        maxIt++;
                    }
                }

                cdsTranH.edit();                                                                                                // 修改领料单状态，合并后作废
                cdsTranH.setValue("Status_", -1);
                cdsTranH.setValue("SyncStatus_", 0);
                cdsTranH.setValue("UpdateUser_", getUserCode());
                cdsTranH.setValue("UpdateDate_", new Datetime());
                cdsTranH.post();
            }

            DataSet data = new DataSet();
            data.head().setValue("tbNo", mergeTBNo);

            tx.commit();
            return data.setState(1);
        }
    }

    /**
     * Lists each lot-managed part on the requisition once (grouped by part), for the lot-scanning
     * screen.
     */
    public DataSet notScanLotNo(IHandle handle, DataRow headIn) throws DataException {
        String tbNo = headIn.getString("TBNo_");
        DataValidateException.stopRun(Lang.as("领料单号不能为空！"), Utils.isEmpty(tbNo));

        MysqlQuery cdsTranB = new MysqlQuery(handle);
        cdsTranB.add("select b.TBNo_,b.PartCode_,b.Desc_,b.Spec_,b.Unit_,b.CWCode_");
        cdsTranB.add("from %s b", "TranC2B");
        cdsTranB.add("inner join %s p on p.CorpNo_=b.CorpNo_ and p.Code_=b.PartCode_", "PartInfo");
        cdsTranB.addWhere().eq("b.CorpNo_", getCorpNo()).eq("b.TBNo_", tbNo).eq("p.UseLotNumber_", true).build();
        cdsTranB.add("group by b.PartCode_");
        cdsTranB.openReadonly();
        return cdsTranB.setState(1);
    }

    /**
     * Lists the lot details entered on a requisition, summed per part, lot and warehouse,
     * optionally for one part. Each row gets the lot's current stock from all effective lot
     * records of those lots: type 0 adds, other types subtract. When the part's Volume_ is
     * non-zero, it also gets length = stock / volume to 2 decimals. For example, 50 / 2.5 = 20.
     */
    public DataSet scanLotNo(IHandle handle, DataRow headIn) throws DataException {
        String tbNo = headIn.getString("TBNo_");
        DataValidateException.stopRun(Lang.as("领料单号不能为空！"), Utils.isEmpty(tbNo));
        MysqlQuery detail = new MysqlQuery(handle);

        detail.add("select p.Desc_,p.Spec_,p.Unit_,b.LotNo_,");
        detail.add("b.PartCode_,b.CWCode_,sum(b.Num_) as Num_,p.Volume_");
        detail.add("from %s b", "t_lotno_detail");
        detail.add("inner join %s p on p.CorpNo_=b.CorpNo_ and p.Code_=b.PartCode_", "PartInfo");
        SqlWhere where = detail.addWhere();
        where.eq("b.CorpNo_", handle.getCorpNo());
        if (headIn.hasValue("PartCode_")) {
            where.eq("b.PartCode_", headIn.getString("PartCode_"));
        }
        where.eq("b.TBNo_", tbNo).eq("p.UseLotNumber_", true);
        where.build();
        detail.add("group by b.PartCode_,b.LotNo_,b.CWCode_");
        detail.openReadonly();                                                 // 此时查询到的数据为表格中明细批号的数量

        // 根据批号库存表查询现有值
        List<String> lotNos = detail.records().stream()
                .map(m -> m.getString("LotNo_"))
                .distinct()
                .collect(Collectors.toList());
        MysqlQuery stock = null;
        // With no lots there is no stock query, and rows keep no Stock or length.
        if (!Utils.isEmpty(lotNos)) {
            stock = new MysqlQuery(handle);
            stock.add("select LotNo_,PartCode_,CWCode_,sum(case when Type_=0 then Num_ else -Num_ end) as Stock");
            stock.add("from %s", "t_lotno_detail");
            stock.addWhere().eq("CorpNo_", getCorpNo()).in("LotNo_", lotNos).eq("Final_", true).build();
            stock.add("group by PartCode_,LotNo_,CWCode_");
            stock.openReadonly();
        }

        while (detail.fetch()) {
            if (stock != null && stock.locate("LotNo_;PartCode_;CWCode_",
                    detail.getString("LotNo_"),
                    detail.getString("PartCode_"),
                    detail.getString("CWCode_"))) {
                detail.setValue("Stock", stock.getDouble("Stock"));
                if (detail.getDouble("Volume_") != 0) {
                    detail.setValue("length", Utils.roundTo(stock.getDouble("Stock") / detail.getDouble("Volume_"), -2));
                }
            }
        }
        return detail.setState(1);
    }

    /**
     * 创建批号明细
     */
    public DataSet appendLotNoDetail(IHandle handle, DataSet dataSet) throws DataException {
        // Adds lot details to a draft requisition for one lot and warehouse. Each input row names
        // a part, source document and quantity. The part must be on the requisition. All its lines
        // take the lot number, the detail is saved through the BA lot manager, and updateLotNoNum
        // then sets the lines' quantities to the lot total.
        try (Transaction tx = new Transaction(handle)) {
            DataRow headIn = dataSet.head();
            String tbNo = headIn.getString("TBNo_");
            String cwCode = headIn.getString("CWCode_");
            String lotNo = headIn.getString("LotNo_");

            DataValidateException.stopRun(Lang.as("领料单号不能为空！"), Utils.isEmpty(tbNo));
            DataValidateException.stopRun(Lang.as("仓别不能为空！"), Utils.isEmpty(cwCode));
            DataValidateException.stopRun(Lang.as("批号不能为空！"), Utils.isEmpty(lotNo));

            // 判断领料单存不存在
            MysqlQuery cdsTranH = new MysqlQuery(handle);
            cdsTranH.add("select Status_,TBDate_ from %s", "TranC2H");
            cdsTranH.addWhere().eq("CorpNo_", getCorpNo()).eq("TBNo_", tbNo).build();
            cdsTranH.openReadonly();
            DataValidateException.stopRun(Lang.as("领料单号不存在！"), cdsTranH.eof());
            // Lot details can only be added while the requisition is a draft.
            if (cdsTranH.getInt("Status_") != 0) {
                throw new DataValidateException(String.format(Lang.as("当前领料单 %s 不是草稿状态，不允许进行此操作！"), tbNo));
            }

            while (dataSet.fetch()) {
                String partCode = dataSet.getString("PartCode_");
                String srcNo = dataSet.getString("SrcNo_");

                double num = dataSet.getDouble("Num_");

                DataValidateException.stopRun(Lang.as("来源单号不能为空！"), Utils.isEmpty(srcNo));
                DataValidateException.stopRun(Lang.as("料号不能为空！"), Utils.isEmpty(partCode));                  // 校验料号
                MysqlQuery mq = new MysqlQuery(handle);
                mq.add("select * from %s", "TranC2B");
                mq.addWhere().eq("CorpNo_", getCorpNo()).eq("TBNo_", tbNo).eq("PartCode_", partCode).build();
                mq.open();
                DataValidateException.stopRun(String.format(Lang.as("领料单号 %s 不存在料号 %s！"), tbNo, partCode), mq.eof());

                while (mq.fetch()) {                                                    // 更新领料单中该料号的批号字段
                    mq.edit();
                    mq.setValue("LotNo_", lotNo);
                    mq.post();
                }

                // 添加批号明细
                LotNoManager bean = Application.getBean(handle, "lotNo_" + TBType.BA.name());
                bean.save(tbNo, lotNo, cdsTranH.getFastDate("TBDate_"), partCode, num, cwCode, srcNo);
                updateLotNoNum(handle, tbNo, partCode);    // 最后根据批号明细来更新领料明细
            }
            tx.commit();
            return new DataSet().setState(1);
        }
    }

    /**
     * Changes the quantities of existing lot details of a requisition, in one transaction. Each
     * input row's quantity is spread over the matching details, capped by what each detail's
     * source receipt allows. Without "choose", the input's Stock must cover the quantity and the
     * cap is the source's unused amount. With "choose", the cap is the source's full quantity.
     * Each part's line quantities are then refreshed once through updateLotNoNum.
     */
    public DataSet saveLotNoDetail(IHandle handle, DataSet dataIn) throws DataException {
        try (Transaction tx = new Transaction(handle)) {
            String tbNo = dataIn.head().getString("TBNo_");
            boolean choose = false;
            if (dataIn.head().hasValue("choose")) {
                choose = dataIn.head().getBoolean("choose");
            }
            while (dataIn.fetch()) {
                String partCode = dataIn.getString("PartCode_");
                String lotNo = dataIn.getString("LotNo_");
                String cwCode = dataIn.getString("CWCode_");
                double num = dataIn.getDouble("Num_");

                EntityMany<LotNoDetailEntity> entityMany = EntityMany.open(handle, LotNoDetailEntity.class,
                                (Consumer<SqlWhere>) where -> {
                            where.eq("PartCode_", partCode);
                            where.eq("LotNo_", lotNo);
                            where.eq("TBNo_", tbNo);
                            where.eq("CWCode_", cwCode);
                        })
                        .isEmptyThrow(() -> new DataQueryException(Lang.as("找不到批号明细，无法修改！")));

                // 校验修改数量不超过批号库存
                if (!choose && dataIn.getDouble("Stock") < num) {
                    throw new DataValidateException(String.format(Lang.as("修改数量大于批号 %s 的批号库存，无法修改"), lotNo));
                }

                // Worked example without choose: a quantity of 30 and two details whose sources
                // have 20 and 25 unused give 20 and 10. Details after the quantity is used up get
                // 0. Any quantity beyond all caps is not saved.
                for (LotNoDetailEntity item : entityMany) {
                    EntityOne<LotNoDetailEntity> entityOne = EntityOne.open(handle, LotNoDetailEntity.class,
                                    (Consumer<SqlWhere>) where -> {
                                where.eq("PartCode_", partCode);
                                where.eq("LotNo_", lotNo);
                                where.eq("TBNo_", item.getSrcNo_());
                                where.eq("CWCode_", cwCode);
                                where.eq("Final_", true);
                            })
                            .isEmptyThrow(() -> new DataQueryException(Lang.as("找不到批号明细，无法修改！")));
                    if (choose) {
                        if (num > entityOne.get().getNum_()) {
                            item.setNum_(entityOne.get().getNum_());
                            num = Utils.roundTo(num - entityOne.get().getNum_(), -4);
                        } else {
                            item.setNum_(num);
                            num = 0;
                        }
                    } else {
                        double outNum = Utils.roundTo(entityOne.get().getNum_() - entityOne.get().getUsedNum_(), -4);
                        if (num > outNum) {
                            item.setNum_(outNum);
                            num = Utils.roundTo(num - outNum, -4);
                        } else {
                            item.setNum_(num);
                            num = 0;
                        }
                    }
                    item.post();
                }
            }
            dataIn.first();
            DataSet dataSet = new DataSet();
            while (dataIn.fetch()) {
                String partCode = dataIn.getString("PartCode_");
                // dataSet only records parts already refreshed, so a part that appears on several
                // input rows is refreshed once.
                if (dataSet.locate("PartCode_", partCode)) {
                    continue;
                }
                updateLotNoNum(handle, tbNo, partCode);
                dataSet.append();
                dataSet.setValue("PartCode_", partCode);
            }
            tx.commit();
            return new DataSet().setState(1);
        }
    }

    /**
     * Removes one lot from a part's lot details on a requisition, in one transaction, then fixes
     * the body. Each line of the part takes the lot of entityMany's first entry, or an empty lot
     * when entityMany is empty. updateLotNoNum then resets the quantities. A part not on the
     * requisition throws.
     */
    public DataSet workDeleteLotNoDetail(IHandle handle, DataRow headIn) throws DataValidateException, DataQueryException {
        try (Transaction tx = new Transaction(handle)) {
            String partCode = headIn.getString("PartCode_");
            String lotNo = headIn.getString("LotNo_");
            String tbNo = headIn.getString("TBNo_");
            String cwCode = headIn.getString("CWCode_");
            DataValidateException.stopRun(Lang.as("商品编号不能为空！"), Utils.isEmpty(partCode));
            DataValidateException.stopRun(Lang.as("批号不能为空！"), Utils.isEmpty(lotNo));
            DataValidateException.stopRun(Lang.as("单号不能为空！"), Utils.isEmpty(tbNo));
            DataValidateException.stopRun(Lang.as("仓别不能为空！"), Utils.isEmpty(cwCode));

            EntityMany<LotNoDetailEntity> entityMany = EntityMany.open(handle, LotNoDetailEntity.class,
                    (Consumer<SqlWhere>) where -> {
                where.eq("PartCode_", partCode);
                where.eq("TBNo_", tbNo);
                where.eq("CWCode_", cwCode);
            });

            // 删除指定批号的明细
            List<LotNoDetailEntity> lotNoEntity = new ArrayList<>();
            for (LotNoDetailEntity item : entityMany) {
                if (lotNo.equals(item.getLotNo_()))
                    lotNoEntity.add(item);
            }
            entityMany.deleteAll(lotNoEntity);

            EntityMany<Tranc2bEntity> entityBA = EntityMany.open(handle, Tranc2bEntity.class,
                            (Consumer<SqlWhere>) where -> {
                        where.eq("TBNo_", tbNo);
                        where.eq("PartCode_", partCode);
                    })
                    .isEmptyThrow(() -> new DataQueryException(String.format(Lang.as("领料单 %s 中不存在材料 %s"), tbNo, partCode)));

            for (Tranc2bEntity item : entityBA) {
                // Line lot numbers are refreshed after the deletion.
                if (entityMany.isEmpty()) {
                    item.setLotNo_("");
                } else {
                    item.setLotNo_(entityMany.get(0).getLotNo_());
                }
                item.post();
            }

            updateLotNoNum(handle, tbNo, partCode);

            tx.commit();
            return new DataSet().setState(1);
        }
    }

    // 根据批号更新领料单中的批号数量
    private void updateLotNoNum(IHandle handle, String tbNo, String partCode) throws DataValidateException {

        // Sets a requisition part's line quantities to match its lot-detail total, keeping the
        // lines' ratios. Any effective line throws. For example, lines of 4 and 6 with a lot total
        // of 15 become 6 and 9. When the lines currently total 0, every line but the last gets 0
        // and the last takes the whole lot total.
        MysqlQuery detail = new MysqlQuery(handle);// 查询批号明细表中该材料的总数
        detail.add("select sum(Num_) as Num_ from %s", "t_lotno_detail");
        detail.addWhere().eq("CorpNo_", getCorpNo()).eq("PartCode_", partCode).eq("TBNo_", tbNo).build();
        detail.open();

        MysqlQuery cdsTranB = new MysqlQuery(handle);// 查询领料单中该材料的数据
        cdsTranB.add("select * from %s", "TranC2B");
        cdsTranB.addWhere().eq("CorpNo_", getCorpNo()).eq("TBNo_", tbNo).eq("PartCode_", partCode).build();
        cdsTranB.open();

        // 获取领料单中所有材料数量的总和
        double total = 0;
        while (cdsTranB.fetch()) {
            total += cdsTranB.getDouble("Num_");
        }
        cdsTranB.first();

        // 更新领料单中每条数据的数量
        double endNum = 0;// 更新领料单数量时，需要保存前几笔数据的总和，最后一笔数据直接保存剩余数值，避免同种材料存在多行时，因为数据计算占比导致四舍五入总和不等于数据库中的总数
        double num = 0;
        while (cdsTranB.fetch()) {
            if (total != 0)
                num = Utils.roundTo(cdsTranB.getDouble("Num_") / total * detail.getDouble("Num_"), -2);
            if (cdsTranB.getBoolean("Final_")) {
                throw new DataValidateException(String.format(Lang.as("当前领料单 %s 已生效，不允许进行此操作！"), tbNo));
            }
            cdsTranB.edit();
            // recNo below size identifies every line but the last; the last line gets the lot
            // total minus what was already given out.
            if (cdsTranB.recNo() < cdsTranB.size()) {
                cdsTranB.setValue("Num_", num);
                endNum += num;
            } else {
                cdsTranB.setValue("Num_", detail.getDouble("Num_") - endNum);
            }
            cdsTranB.setValue("Num1_", cdsTranB.getDouble("Num_") / cdsTranB.getDouble("Rate1_"));
            // The amount is recomputed without rounding, unlike the 2-decimal rounding in appendBA
            // and updateNumber.
            cdsTranB.setValue("OriAmount_", cdsTranB.getDouble("Num_") * cdsTranB.getDouble("OriUP_"));
            cdsTranB.post();
        }
    }

    /**
     * Returns the receipt records of a lot that can still be issued: lot-managed parts not marked
     * Used_ 2, type 0, effective, with Num_ - UsedNum_ above 0. It throws when the requisition
     * already has a draft type-1 record for this lot and part, so a lot is not added twice.
     */
    public DataSet downloadLotNo(IHandle handle, DataRow headIn) throws DataException {
        String lotNo = headIn.getString("LotNo_");
        String tbNo = headIn.getString("TBNo_");
        DataValidateException.stopRun(Lang.as("批号不能为空!"), Utils.isEmpty(lotNo));

        // 查询该批号已生效且仍有可出库数量的入库明细
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select d.Final_,d.LotNo_,d.Type_,d.TBNo_,d.PartCode_,d.CWCode_,d.Num_-d.UsedNum_ as OutNum_");
        ds.add("from %s d", "t_lotno_detail");
        ds.add("inner join %s p on d.CorpNo_=p.CorpNo_ and d.PartCode_=p.Code_", "PartInfo");
        ds.addWhere().eq("d.CorpNo_", handle.getCorpNo()).eq("d.LotNo_", lotNo).eq("p.UseLotNumber_", true).build();
        ds.add("and p.Used_<>2");
        ds.openReadonly();

        while (ds.fetch()) {
            String partCode = ds.getString("PartCode_");
            if (ds.locate("TBNo_;LotNo_;Type_;PartCode_;Final_", tbNo, lotNo, 1, partCode, false)) {
                throw new DataValidateException(Lang.as("该商品批号已添加"));
            }
            // Rows that are not issuable receipts are deleted from the returned set during the
            // walk.
            if (ds.getInt("Type_") != 0 || !ds.getBoolean("Final_") || ds.getDouble("OutNum_") == 0 || !lotNo.equals(ds.getString("LotNo_"))) {
                ds.delete();
            }
        }

        return ds.setState(1);
    }

    /**
     * Returns the draft requisition lines for a scanned work plan, with head warehouse and the
     * part's lot flag. Only documents dated from the first day of last month to the end of this
     * month count. For example, a scan in March covers 1 February to 31 March. No lines at all
     * throws.
     */
    public DataSet workPlanDetailBA(IHandle handle, DataSet dataIn) throws DataException {
        String wpNo = dataIn.head().getString("wpNo");
        DataValidateException.stopRun(Lang.as("派工单号不能为空"), Utils.isEmpty(wpNo));
        FastDate now = new FastDate();

        MysqlQuery workPlan = new MysqlQuery(handle);
        workPlan.add("select b.*,h.WHCode_,p.UseLotNumber_ from %s b", "TranC2B");
        workPlan.add("inner join %s h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "TranC2H");
        workPlan.add("inner join %s p on p.CorpNo_=b.CorpNo_ and p.Code_=b.PartCode_", "PartInfo");
        workPlan.addWhere().eq("b.CorpNo_", handle.getCorpNo()).eq("b.WKNo_", wpNo).eq("h.Status_", 0).build();
        workPlan.add("and h.TBDate_ between '%s' and '%s'", now.toMonthBof().inc(Datetime.DateType.Month, -1), now.toMonthEof());
        workPlan.openReadonly();
        DataValidateException.stopRun(Lang.as("扫描的派工单号没有草稿领料明细"), workPlan.eof());

        return workPlan.setState(1);
    }

    /**
     * Saves quantities entered per scanned line. Each input TBNo_ holds "document-line", split at
     * "-". The head must exist and be a draft, and the line must exist. The line's quantity, box
     * count (the quantity itself when Rate1_ is 0), amount and remark are replaced.
     */
    public DataSet saveWorkDetailBA(IHandle handle, DataSet dataIn) throws DataException {
        while (dataIn.fetch()) {
            String[] arr = dataIn.getString("TBNo_").split("-");
            double num = dataIn.getDouble("Num_");
            DataValidateException.stopRun(Lang.as("单号为空"), Utils.isEmpty(arr[0]));
            DataValidateException.stopRun(Lang.as("单序为空"), arr.length < 2 || Utils.isEmpty(arr[1]));
            EntityOne<Tranc2hEntity> entityH = EntityOne.open(handle, Tranc2hEntity.class, arr[0])
                    .isEmptyThrow(() -> new DataQueryException(String.format(Lang.as("找不到单号为 %s 的单据!"), arr[0])));
            EntityOne<Tranc2bEntity> entityB = EntityOne.open(handle, Tranc2bEntity.class, arr[0], arr[1])
                    .isEmptyThrow(() -> new DataQueryException(String.format(Lang.as("找不到单号为 %s 单序 %s 的领料明细!"), arr[0], arr[1])));
            DataValidateException.stopRun(String.format(Lang.as("单号 %s 的单据不是草稿状态，无法修改！"), arr[0]), entityH.get().getStatus_() != 0);

            entityB.update(item -> {
                item.setNum_(num);
                item.setNum1_(item.getRate1_() == 0 ? item.getNum_() : item.getNum_() / item.getRate1_());
                item.setOriAmount_(item.getNum_() * item.getOriUP_());
                item.setRemark_(dataIn.getString("Remark_"));
            });
        }
        return new DataSet().setState(1);
    }

    /**
     * Adds lots to one part of a requisition, in one transaction. For each input lot, the source
     * receipts from SvrLotNo.searchSrcNo are saved in full through the lot manager named by the
     * document's first two characters. For example, a "BA" number uses "lotNo_BA". The part's
     * lines then take the LotNo_ that dataIn's current row holds once the loop has ended, and
     * updateLotNoNum rescales their quantities.
     */
    public DataSet workAppendLotNoBA(IHandle handle, DataSet dataIn) throws DataException {
        try (Transaction tx = new Transaction(handle)) {
            DataRow headIn = dataIn.head();
            String tbNo = headIn.getString("TBNo_");
            String partCode = headIn.getString("PartCode_");
            String cwCode = headIn.getString("CWCode_");

            DataValidateException.stopRun(Lang.as("领料单号不能为空"), Utils.isEmpty(tbNo));
            DataValidateException.stopRun(Lang.as("料号不能为空"), Utils.isEmpty(headIn.getString("PartCode_")));
            DataValidateException.stopRun(Lang.as("仓别不能为空"), Utils.isEmpty(headIn.getString("CWCode_")));

            String tb = tbNo.substring(0, 2);
            MysqlQuery ds = new MysqlQuery(handle);
            ds.add("select TBDate_ from %s", "TranC2H");
            SqlWhere headWhere = ds.addWhere();
            headWhere.eq("CorpNo_", handle.getCorpNo());
            headWhere.eq("TBNo_", tbNo);
            headWhere.build();
            ds.openReadonly();
            DataValidateException.stopRun(String.format(Lang.as("领料单 %s 不存在！"), tbNo),ds.eof());
            LotNoManager bean = Application.getBean(handle, "lotNo_" + tb);

            while (dataIn.fetch()) {
                String lotNo = dataIn.getString("LotNo_");
                DataValidateException.stopRun(Lang.as("批号不能为空"), Utils.isEmpty(lotNo));
                DataRow dataRow = new DataRow();
                dataRow.setValue("PartCode_", partCode);
                dataRow.setValue("LotNo_", lotNo);
                dataRow.setValue("CWCode_", cwCode);

                DataSet data = SvrLotNo.searchSrcNo(this, dataRow);
                while (data.fetch()) {
                    // Each source's whole quantity is recorded, so the lot total can exceed the
                    // quantity first requested; updateLotNoNum then raises the lines to match.
                    bean.save(tbNo, lotNo, ds.getFastDate("TBDate_"), partCode, data.getDouble("Num_"),
                            cwCode, data.getString("TBNo_"));
                }
            }

            MysqlQuery mq = new MysqlQuery(handle);
            mq.add("select * from %s", "TranC2B");
            SqlWhere bodyWhere = mq.addWhere();
            bodyWhere.eq("CorpNo_", handle.getCorpNo());
            bodyWhere.eq("PartCode_", headIn.getString("PartCode_"));
            bodyWhere.eq("TBNo_", tbNo);
            bodyWhere.build();
            mq.open();
            // The part must be on the requisition, otherwise the saved lot records roll back with
            // the uncommitted transaction.
            DataValidateException.stopRun(String.format(Lang.as("领料单号 %s 料号 %s 的材料不存在！"), tbNo,headIn.getString("PartCode_")),mq.eof());
            while (mq.fetch()) {
                mq.edit();
                mq.setValue("LotNo_",dataIn.getString("LotNo_"));
                mq.post();
            }
            //刷新批号备注
            updateLotNoNum(handle, tbNo, headIn.getString("PartCode_"));

            tx.commit();
            return new DataSet().setState(1);
        }
    }

    /**
     * @apiNote 领料单生效
     */
    public DataSet updateStatusAll(IHandle handle, DataSet dataIn) throws DataException {
        // Confirms, or with status "0" reopens, every listed requisition in one transaction.
        // Repeated numbers are handled once. For one corp number, or when the customer plugin is
        // enabled, the document date is first set to today. After commit, when the last processed
        // result was true, all document bodies are sent to the optional batch sync plugin with 0
        // or 1.
        DataValidateException.stopRun(Lang.as("没有可生效的领料单！"), dataIn.eof());
        boolean result = false;
        Map<String, DataSet> items = new HashMap<>();
        try (Transaction tx = new Transaction(handle)) {
            String status = dataIn.head().getString("status");
            while (dataIn.fetch()) {
                MysqlQuery cdsTranH = new MysqlQuery(handle);
                MysqlQuery cdsTranB = new MysqlQuery(handle);
                String tbNo = dataIn.getString("TBNo_");
                if (!items.containsKey(tbNo)) {
                    cdsTranH.clear();
                    cdsTranH.add("select * from %s", "TranC2H");
                    SqlWhere headWhere = cdsTranH.addWhere();
                    headWhere.eq("CorpNo_", getCorpNo());
                    headWhere.eq("TBNo_", tbNo);
                    headWhere.build();
                    cdsTranH.open();
                    if (cdsTranH.eof())
                        throw new DataQueryException(tbNo);
                    // The date change is posted before UpdateStatus0 or UpdateStatus1 reloads the
                    // head, so those methods see today's date.
                    if ("222019".equals(handle.getCorpNo()) || PluginFactory.enabled(handle, CustomerList.Customer_JiangShan.class)) {
                        cdsTranH.edit();
                        cdsTranH.setValue("TBDate_", new FastDate());
                        cdsTranH.post();
                    }
                    if (dataIn.head().hasValue("status") && "0".equals(status)) {
                        result = UpdateStatus0(cdsTranH, cdsTranB, tbNo);
                    } else {
                        result = UpdateStatus1(cdsTranH, cdsTranB, tbNo);
                    }
                    // Keeps each document's body query for the batch sync after the transaction.
                    items.put(tbNo, cdsTranB);
                }
            }
            tx.commit();
        }
        if(result){
            Optional<Plugin_SearchU9> pluginsOne = PluginFactory.getPlugin(this, Plugin_SearchU9.class);
            if(pluginsOne.isPresent()){
                pluginsOne.get().batchSyncToU9BA(handle,items,
                        dataIn.head().hasValue("status") && "0".equals(dataIn.head().getString("status")) ? 0 : 1);
            }
        }
        return new DataSet().setState(1);
    }

    /**
     * 按传入的明细数量拆出新的领料单，原单扣减相应数量
     */
    public boolean splitBADetail() throws DataException {
        // Splits lines off a draft requisition into a new one. For each input line number, the new
        // document gets the input quantity and the original keeps the rest. For example, 10 split
        // by 4 leaves 6 and moves 4. A split may equal the whole line, leaving 0, but not exceed
        // it. The new lines are renumbered from 1, the totals are summed, and the head is inserted
        // through appendH on a fresh instance.
        try (Transaction tx = new Transaction(this)) {
            DataRow headIn = dataIn().head();
            DataSet dataIn = dataIn();
            String tbNo = headIn.getString("TBNo_");
            String remark = headIn.getString("Remark_");
            var entityH = EntityOne.open(this, Tranc2hEntity.class, tbNo)
                    .isEmptyThrow(() -> new DataQueryException(Lang.as("找不到单据编号：") + tbNo));
            var entityB = EntityMany.open(this, Tranc2bEntity.class, tbNo);
            if (entityH.get().getStatus_() != 0) {
                throw new DataValidateException(String.format(Lang.as("领料单 %s 不是草稿状态，无法拆单！"), tbNo));
            }
            DataSet newData = new DataSet();
            newData.head().copyValues(entityH.dataSet().current());
            // The new number comes from the base number and the highest existing suffix; see
            // getNewTBNo.
            String newTBNo = getNewTBNo(tbNo);
            newData.head().setValue("TBNo_", newTBNo);
            // The copied head remark is kept when it is non-empty; otherwise the input remark is
            // used.
            newData.head().setValue("Remark_", newData.head().hasValue("Remark_") ? newData.head().getString("Remark_") : remark);
            List<Tranc2bEntity> list = new ArrayList<>();
            for (Tranc2bEntity item : entityB) {
                if (dataIn.locate("It_", item.getIt_())) {
                    DataRow dataRow = new DataRow().loadFromEntity(item);
                    dataRow.setValue("TBNo_", newTBNo);

                    double newNum = dataIn.getDouble("Num_");
                    double oldNum = item.getNum_();
                    double newNum1 = dataIn.getDouble("Num1_");
                    double oldNum1 = item.getNum1_();
                    if (newNum > oldNum) {
                        throw new DataQueryException(Lang.as("拆分数量必须小于原领料单数量"));
                    }
                    newNum = oldNum - newNum;
                    // The box count is reduced by the input box count, not recomputed from the
                    // quantity.
                    newNum1 = oldNum1 - newNum1;

                    item.setNum_(newNum);
                    item.setNum1_(newNum1);
                    item.setOriAmount_(newNum * item.getOriUP_());
                    dataRow.setValue("Num_", dataIn.getDouble("Num_"));
                    dataRow.setValue("Num1_", dataIn.getDouble("Num1_"));
                    dataRow.setValue("OriAmount_", dataIn.getDouble("Num_") * item.getOriUP_());
                    list.add(dataRow.asEntity(Tranc2bEntity.class));
                    entityB.post(item);
                }
            }
            entityB.insert(list);
            var entityNewB = EntityMany.open(this, Tranc2bEntity.class, newTBNo);
            // findRecNo is the line's position in the new document, so the lines become 1..n with
            // no gaps.
            entityNewB.forEach(item -> {
                if (item.findRecNo() != item.getIt_()) {
                    item.setIt_(item.findRecNo());
                    item.post();
                }
            });
            double TNum = entityNewB.stream().mapToDouble(Tranc2bEntity::getNum_).sum();
            double TOriAmount = entityNewB.stream().mapToDouble(Tranc2bEntity::getOriAmount_).sum();
            newData.head().setValue("TNum_", TNum);
            newData.head().setValue("TOriAmount_", TOriAmount);

            //新建表头
            TAppTranBA obj = Application.getBean(this, TAppTranBA.class);
            obj.dataIn().head().copyValues(newData.head());
            obj.appendH();
            dataOut().head().setValue("TBNo_", newTBNo);
            tx.commit();
        }
        return true;
    }

    /**
     * Inserts a draft head for TBNo_ only when none exists; an existing head is left unchanged.
     * The date is the input date when present, else today. Entry and update users and times are
     * the current user and now, and ID_ and UpdateKey_ get new GUIDs.
     */
    public boolean appendH() {
        DataRow headIn = dataIn().head();
        String tbNo = headIn.getString("TBNo_");
        String tb = headIn.getString("TB_");
        var loadOne = EntityOne.open(this, Tranc2hEntity.class, tbNo);
        loadOne.orElseInsert(item -> {
            item.setID_(Utils.newGuid());
            item.setCorpNo_(getCorpNo());
            item.setTB_(tb);
            item.setTBNo_(tbNo);
            item.setTBDate_(headIn.exists("TBDate_") ? headIn.getFastDate("TBDate_") : new FastDate());
            item.setPayType_(headIn.getInt("PayType_"));
            item.setTOriAmount_(headIn.getDouble("TOriAmount_"));
            item.setTax_(headIn.getDouble("Tax_"));
            item.setDeptCode_(headIn.getString("DeptCode_"));
            item.setTNum_(headIn.getDouble("TNum_"));
            item.setManageNo_(headIn.getString("ManageNo_"));
            item.setSalesCode_(headIn.getString("SalesCode_"));
            item.setRemark_(headIn.getString("Remark_"));
            item.setCurrency_(headIn.getString("Currency_"));
            item.setExRate_(headIn.getDouble("ExRate_"));
            item.setStatus_(0);
            item.setFinal_(false);

            item.setUpdateUser_(getUserCode());
            item.setUpdateDate_(new Datetime());
            item.setAppUser_(getUserCode());
            item.setAppDate_(new Datetime());
            item.setUpdateKey_(Utils.newGuid());
            item.setWHCode_(headIn.getString("WHCode_"));
        });
        return true;
    }

    /**
     * Builds the next split number from the base number (the part before the first "-"). The
     * newest head by UID_ among numbers matched from that base is read. When it has a suffix, the
     * suffix is increased by one; otherwise "-1" is added to the given number. For example, base
     * "BA001" with newest "BA001-2" gives "BA001-3", and only "BA001" gives "BA001-1".
     */
    private String getNewTBNo(String tbNo) throws DataQueryException {
        MysqlQuery ds = new MysqlQuery(this);
        ds.setMaximum(1);
        ds.add("select * from %s ", "TranC2H");
        SqlWhere where = ds.addWhere();
        where.eq("CorpNo_", getCorpNo());
        where.like("TBNo_", tbNo.split("-")[0], SqlWhere.LinkOptionEnum.Right);
        where.build();
        ds.add("order by UID_ desc ");
        ds.open();
        if (ds.eof()) {
            throw new DataQueryException(Lang.as("找不到单据编号：") + tbNo);
        }
        String[] arr = ds.getString("TBNo_").split("-");
        if (arr.length > 1) {
            return arr[0] + "-" + (Integer.parseInt(arr[1]) + 1);
        }
        return tbNo + "-1";
    }

    /**
     * 领料单导出查询
     */
    public DataSet searchExportData(IHandle handle, DataRow headIn) {
        // 领料单表头
        MysqlQuery cdsTmpH = new MysqlQuery(handle);
        // Export search: heads are filtered by the input fields, then their lines are returned
        // with head date, department name, receive/dispatch name, management number and remark.
        // Matching order descriptions are added, and prices are hidden by role. An empty head
        // result returns an empty OK set before any line query runs.
        cdsTmpH.add("select TBNo_,TBDate_,DeptCode_,RDCode_,ManageNo_,Remark_");
        cdsTmpH.add("from %s", "TranC2H");

        // 设置查询索引字段
        SqlWhere where = cdsTmpH.addWhere();
        where.eq("CorpNo_", getCorpNo());// 公司别
        if (headIn.hasValue("DeptCode_"))// 部门
            where.eq("DeptCode_", headIn.getString("DeptCode_"));
        // 单别
        if (headIn.hasValue("TB_")) {
            where.eq("TB_", headIn.getString("TB_"));
        }
        // 单号
        if (headIn.hasValue("TBNo_")) {
            String tbNo = headIn.getString("TBNo_");
            // "*" wildcards typed by the user are removed; the number is then matched anywhere in
            // TBNo_.
            if (tbNo.contains("*")) {
                tbNo = tbNo.replaceAll("\\*", "");
            }
            where.like("TBNo_", tbNo, SqlWhere.LinkOptionEnum.All);
        }
        // 建单人员
        if (ShowAllCus.isOn(handle)) {
            if (headIn.hasValue("AppUser_")) {
                where.eq("AppUser_", headIn.getString("AppUser_"));
            }
        } else {
            where.eq("AppUser_", handle.getUserCode());
        }
        if (headIn.hasValue("UpdateUser_")) {
            where.eq("UpdateUser_", headIn.getString("UpdateUser_"));
        }
        if (headIn.hasValue("Status_")) {
            // A status above -2 is matched exactly. -2 or lower means all documents that are not
            // void (Status_ above -1).
            if (headIn.getInt("Status_") > -2)
                where.eq("Status_", headIn.getInt("Status_"));
            else
                where.gt("Status_", -1);
        }
        if (headIn.hasValue("TBDate_From")) {
            where.between("TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        }
        if (headIn.hasValue("WHCode_")) {
            where.eq("WHCode_", headIn.getString("WHCode_"));
        }

        Variant ADay = new Variant();
        // When history hiding is on, only documents dated within the last ADay days are included.
        if (HideHistory.isHideHistoryData(handle, ADay)) {
            where.gte("TBDate_", new FastDate().inc(Datetime.DateType.Day, -ADay.getInt()).toString());
        }

        if (headIn.hasValue("ManageNo_")) {
            where.like("ManageNo_", headIn.getString("ManageNo_"), SqlWhere.LinkOptionEnum.All);
        }

        where.build();

        // 查询数据量
        if (headIn.hasValue("MaxRecord_")) {
            cdsTmpH.setMaximum(headIn.getInt("MaxRecord_"));
        }
        cdsTmpH.add("order by TBNo_,TBDate_");
        cdsTmpH.openReadonly();
        Set<String> tbNos = cdsTmpH.records().stream().map(item -> item.getString("TBNo_")).collect(Collectors.toSet());
        if (Utils.isEmpty(tbNos)) {
            return new DataSet().setOk();
        }

        // 领料明细
        MysqlQuery query4 = new MysqlQuery(handle);
        query4.add("select TBNo_,It_,PartCode_,Desc_,OriUP_,Spec_,Unit_,Num_,OrdNo_,OrdIt_,Remark_ as BRemark_");
        query4.add("from %s", "TranC2B");
        where = query4.addWhere();
        // 设置查询索引字段
        // 公司别
        where.eq("CorpNo_", getCorpNo());
        // 单号
        where.in("TBNo_", tbNos);
        // 制令单号
        if (headIn.hasValue("WKNo_")) {
            where.like("WKNo_", headIn.getString("WKNo_"), SqlWhere.LinkOptionEnum.All);
        }
        where.build();
        query4.openReadonly();
        if (query4.eof()) {
            return query4.setOk();
        }
        query4.first();
        while (query4.fetch()) {
            // Head fields are copied onto each line by locating its head, so every exported row is
            // self-contained.
            if (cdsTmpH.locate("TBNo_", query4.getString("TBNo_"))) {
                query4.setValue("TBDate_", cdsTmpH.getString("TBDate_"));
                query4.setValue("DeptCode_", cdsTmpH.getString("DeptCode_"));
                query4.setValue("RDCode_", cdsTmpH.getString("RDCode_"));
                query4.setValue("ManageNo_", cdsTmpH.getString("ManageNo_"));
                query4.setValue("Remark_", cdsTmpH.getString("Remark_"));
            }
        }
        query4.setSort("TBNo_", "TBDate_");

        // 关联订单资料
        MysqlQuery ordQuery = new MysqlQuery(handle);
        ordQuery.add("select b.TBNo_,b.It_,b.Desc_,b.Spec_,h.ManageNo_ from %s h", "OrdH");
        ordQuery.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "OrdB");
        // One OR condition per line's order number and line number selects the order descriptions
        // in a single query.
        ordQuery.add("where h.CorpNo_=%s and (", getCorpNo());
        query4.first();
        while (query4.fetch()) {
            if (query4.recNo() != 1) {
                ordQuery.add("or");
            }
            ordQuery.add("(b.TBNo_='%s' and b.It_='%s')", query4.getString("OrdNo_"), query4.getInt("OrdIt_"));
        }
        ordQuery.add(")").openReadonly();

        BatchCache<DeptEntity> deptCache = EntityQuery.findBatch(handle, DeptEntity.class);
        BatchCache<ReceiveDispatchEntity> rdCache = EntityQuery.findBatch(handle, ReceiveDispatchEntity.class);

        //按角色控制单价显示
        boolean showInUP = ShowInUP.val(this) != UserPriceControlEnum.upHide.ordinal();
        query4.first();
        while (query4.fetch()) {
            if (ordQuery.locate("TBNo_;It_", query4.getString("OrdNo_"), query4.getString("OrdIt_"))) {
                query4.setValue("OrdDesc_", ordQuery.getString("Desc_"));
                query4.setValue("OrdSpec_", ordQuery.getString("Spec_"));
                query4.setValue("OrdManageNo_", ordQuery.getString("ManageNo_"));
            }
            String deptCode = query4.getString("DeptCode_");
            // Department and receive/dispatch codes are replaced with their names in the same
            // columns.
            query4.setValue("DeptCode_", deptCache.getOrDefault(DeptEntity::getName_, deptCode));
            String rdCode = query4.getString("RDCode_");
            query4.setValue("RDCode_", rdCache.getOrDefault(ReceiveDispatchEntity::getName_, rdCode));
            if (!showInUP) {
                query4.setValue("OriUP_", 0);
            }
        }
        return query4.setOk();
    }
}
