/*
 * Manages stock-count bills of type AE. Each bill has a head row in TranC2H and numbered body rows
 * in TranC2B, and each body row carries book stock CurStock_, counted stock NewStock_ and their
 * difference Num_. Save, the import methods and the generation methods write draft bills.
 * updateStatus1 finishes a draft: it re-checks live stock, posts Num_ through an UpdateManager
 * with stock books, records lot numbers and queues accounting and cost work; updateStatus0
 * reverses that and updateStatus3 voids a draft. A second flow builds count reports in
 * t_stock_check_report from current stock and later movements, takes counted quantities, and turns
 * report rows into AE bills through createAE.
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
import cn.cerc.db.core.SqlWhere;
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
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.plugins.Plugin;
import cn.cerc.mis.plugins.PluginFactory;
import cn.cerc.mis.security.PassportRecord;

import com.sytenix.stock.forms.lotNo.LotNo_AE;
import com.sytenix.stock.forms.lotNo.SvrLotNo;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.accounting.entity.AcSourceDataEntity;
import site.diteng.common.accounting.queue.transfer.ITransferAcc;
import site.diteng.common.accounting.services.TAppACLockedSet;
import site.diteng.common.accounting.services.book.UpdateManager;
import site.diteng.common.admin.entity.DeptEntity;
import site.diteng.common.admin.entity.HistoryLevel;
import site.diteng.common.admin.entity.UserPriceControlEnum;
import site.diteng.common.admin.other.ReportOptions;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.TbUtils;
import site.diteng.common.admin.other.exception.TBNoNotFindException;
import site.diteng.common.admin.services.cache.UserList;
import site.diteng.common.admin.services.options.corp.CostCalMethod;
import site.diteng.common.admin.services.options.corp.DefaultCWCode;
import site.diteng.common.admin.services.options.corp.EnableSyncERP;
import site.diteng.common.admin.services.options.corp.EnableUpdateCWByBill;
import site.diteng.common.admin.services.options.corp.UpdateTBDateToEffectiveDate;
import site.diteng.common.admin.services.options.user.HideHistory;
import site.diteng.common.admin.services.options.user.ShowAllCus;
import site.diteng.common.admin.utils.BuildTBNo;
import site.diteng.common.admin.utils.DitengCommon;
import site.diteng.common.api.u8.Plugin_SearchU8;
import site.diteng.common.crm.entity.CusInfoEntity;
import site.diteng.common.make.form.CorpConfig;
import site.diteng.common.my.config.WorkflowConfig;
import site.diteng.common.my.other.workflow.WorkflowImpl;
import site.diteng.common.pdm.entity.PartinfoEntity;
import site.diteng.common.pdm.other.PartNotFindException;
import site.diteng.common.pur.queue.RemoteSyncQueueData;
import site.diteng.common.sign.AdminServices;
import site.diteng.common.sign.StockServices;
import site.diteng.common.sign.TradeServices;
import site.diteng.common.stock.bo.GetStockDetail;
import site.diteng.common.stock.bo.GetStockTotal;
import site.diteng.common.stock.bo.StockData;
import site.diteng.common.stock.bo.StockDetailBook;
import site.diteng.common.stock.bo.StockNumLogAppend;
import site.diteng.common.stock.bo.StockTotalBook;
import site.diteng.common.stock.bo.SyncERP;
import site.diteng.common.stock.entity.StockChangeDetailEntity;
import site.diteng.common.stock.entity.StockCheckReportEntity;
import site.diteng.common.stock.entity.TWHControl;
import site.diteng.common.stock.entity.Tranc2bEntity;
import site.diteng.common.stock.entity.Tranc2hEntity;
import site.diteng.common.stock.queue.QueueUpdatePartStock;
import site.diteng.common.stock.services.QueueAutoTBCalStock;
import site.diteng.common.trade.queue.QueueCostPrice;
import site.diteng.common.trade.queue.data.CostPriceData;

/**
 * Prototype scope makes Spring hand out a new instance on each lookup, so the dataIn/dataOut state
 * of one request is not shared with another caller.
 */
@Component
@Scope("prototype")
public class TAppTranAE extends CustomService {
    /**
     * Resolves user codes to display names for the AppName, UpdateName and printed AppUser_ fields
     * filled by several methods below.
     */
    @Autowired
    private UserList userList;

    /**
     * Returns book stock for one part. When ACWCode is non-empty it reads that warehouse through
     * GetStockDetail; when it is empty it reads the corporation-wide total through GetStockTotal.
     * ReGetCurStock and the live-stock check in UpdateStatus1 use this for parts without lot
     * numbers.
     */
    public static double GetCWCodeStockNum(CustomService AOwner, String ACWCode,
                                           String APartCode) throws DataValidateException {
        double Result;
        // An empty part code is rejected before any stock lookup, so a blank body row never reads
        // a total.
        if ("".equals(APartCode))
            throw new DataValidateException(Lang.as("商品料号不允许为空！"));
        if (!"".equals(ACWCode))
            Result = GetStockDetail.getStockNum(AOwner, APartCode, ACWCode);
        else
            Result = GetStockTotal.getStockNum(AOwner, AOwner.getCorpNo(), APartCode);
        return Result;
    }

    /**
     * modify and append share one path: Save decides between insert and update from whether TBNo_
     * is blank or already stored.
     */
    public boolean modify() throws TBNoNotFindException, DataException {
        return Save();
    }

    /**
     * A blank TBNo_ in the head makes Save allocate a new AE number, so append and modify differ
     * only in what the client sends.
     */
    public boolean append() throws TBNoNotFindException, DataException {
        return Save();
    }

    // 回填详细资料
    public boolean download() throws TBNoNotFindException, DataValidateException, PartNotFindException {
        // Loads an existing bill for editing and decorates it for display. A blank number is
        // rejected here, before any query runs.
        String tbNo = dataIn().head().getString("TBNo_");
        if (Utils.isEmpty(tbNo)) {
            throw new DataValidateException(Lang.as("单号为空，请重新进入单据！"));
        }
        MysqlQuery cdsTranH = new MysqlQuery(this);
        MysqlQuery cdsTranB = new MysqlQuery(this);
        // AllowEof is false, so an unknown bill number raises TBNoNotFindException instead of
        // returning an empty head.
        OpenTranDetail(cdsTranH, cdsTranB, tbNo, false);
        DataRow headOut = this.dataOut().head();
        // The head row is copied whole, then derived display fields are added on top; the batch
        // cache returns the department name, or its default when the code is not found.
        headOut.copyValues(cdsTranH.current());
        // 取得部门名称
        BatchCache<DeptEntity> findDeptBatch = EntityQuery.findBatch(this, DeptEntity.class);
        String deptName = findDeptBatch.getOrDefault(DeptEntity::getName_, headOut.getString("DeptCode_"));
        headOut.setValue("DeptName", deptName);

        // 取得制单人姓名
        String appUser = headOut.getString("AppUser_");
        // Creator and last editor are resolved separately, because UpdateUser_ changes on every
        // save while AppUser_ is kept from creation.
        headOut.setValue("AppName", userList.getName(appUser));
        // 取得上次修改人
        String updateUser = headOut.getString("UpdateUser_");
        headOut.setValue("UpdateName", userList.getName(updateUser));

        // 回填商品资料
        BatchCache<PartinfoEntity> part = EntityQuery.findBatch(this, PartinfoEntity.class);
        // The body rows are appended to dataOut first, so the loop below can enrich each row in
        // place while it walks dataOut.
        dataOut().appendDataSet(cdsTranB);
        LotNo_AE bean = Application.getBean(this, LotNo_AE.class);
        while (dataOut().fetch()) {
            // Part data fills IDCode_, and fills DefaultCW_ only when the loaded row has no value
            // for it. A DefaultCW_ the row already carries, for example from the PartInfo join in
            // OpenTranDetail, is kept.
            Optional<PartinfoEntity> optional = part.get(dataOut().getString("PartCode_"));
            optional.ifPresent(i -> {
                dataOut().setValue("IDCode_", i.getIDCode_());
                if (!dataOut().current().hasValue("DefaultCW_")) {
                    dataOut().setValue("DefaultCW_", i.getDefaultCW_());
                }
            });
            //标记是否需要启用批号管理标志
            dataOut().setValue("UseLotNo", bean.isUseLotNo(this, dataOut().getString("PartCode_")));
        }
        return true;
    }

    public boolean Save() throws TBNoNotFindException, DataException {
        // Head and body are written inside one Transaction, and commit is reached only at the very
        // end, so every early return or exception skips it.
        try (Transaction tx = new Transaction(this)) {
            // 先取出客户端资料
            DataRow headIn = dataIn().head();
            boolean isAsync = headIn.getBoolean("isAsync"); // 底层接口调用
            // A head that already arrives with Final_ true is refused, because only drafts may be
            // saved through this path.
            if (headIn.getBoolean("Final_")) {
                this.fail(Lang.as("调用错误，不能保存已生效的数据！"));
                return false;
            }

            // 保存前的条件检查
            if (headIn.hasValue("DeptCode_")) {
                String deptCode = headIn.getString("DeptCode_");
                EntityQuery.findOne(this, DeptEntity.class, deptCode)
                        .orElseThrow(() -> new DataValidateException(String.format(Lang.as("部门代码 %s 不存在，请检查您的输入！"), deptCode)));
            }

            // 建立或打开单据
            String tbNo = headIn.getString("TBNo_");
            // A blank TBNo_ gets a freshly built AE number, which turns this call into an insert.
            if ("".equals(tbNo))
                tbNo = BuildTBNo.CreateOfTB(this, TBType.AE);
            MysqlQuery cdsTranH = new MysqlQuery(this);
            MysqlQuery cdsTranB = new MysqlQuery(this);
            // AllowEof is true here, so a new number simply gives an empty head query, which is
            // handled just below.
            OpenTranDetail(cdsTranH, cdsTranB, tbNo, true);
            // Only Status_ 1 (confirmed) blocks the save. Drafts (0), and bills that workflow set
            // to 2, can still be rewritten.
            if (!cdsTranH.eof() && cdsTranH.getInt("Status_") == 1) {
                this.fail(Lang.as("已确认的单据不可以进行修改保存！"));
                return false;
            }

            // A new head gets its ID_, creator and creation time. An existing head keeps those
            // values and is only edited.
            if (cdsTranH.eof()) {
                cdsTranH.append();
                cdsTranH.setValue("ID_", Utils.newGuid());
                cdsTranH.setValue("AppUser_", this.getUserCode());
                cdsTranH.setValue("AppDate_", new Datetime());
            } else {
                cdsTranH.edit();
            }
            cdsTranH.setValue("CorpNo_", this.getCorpNo());
            // Only the listed client fields are copied over. TOriAmount_ is reset to 0 here and
            // recomputed from the body further down.
            cdsTranH.copyRecord(headIn, new String[]{"TBDate_", "DeptCode_", "SalesCode_", "ManageNo_",
                    "Remark_", "Status_", "Currency_", "ExRate_", "Final_", "Tax_", "PayType_", "OrdNo_", "Type_"});
            cdsTranH.setValue("TB_", TBType.AE.name());
            cdsTranH.setValue("TBNo_", tbNo);
            cdsTranH.setValue("TOriAmount_", 0);
            cdsTranH.setValue("UpdateUser_", this.getUserCode());
            cdsTranH.setValue("UpdateDate_", new Datetime());
            cdsTranH.setValue("UpdateKey_", Utils.newGuid());
            // WHCode_ is taken from the client only when the field is present, so an edit that
            // omits it keeps the stored warehouse.
            if (headIn.exists("WHCode_"))
                cdsTranH.setValue("WHCode_", headIn.getString("WHCode_"));

            TWHControl whs = TWHControl.getWHControl(this);
            // With no warehouse control and no async caller, the head warehouse is forced to a
            // fixed localized label, overriding whatever the client sent.
            if (!isAsync && whs.equals(TWHControl.whcNone))
                cdsTranH.setValue("WHCode_", Lang.as("仓库"));
            cdsTranH.post();

            // 仓别处理
            String WHCode = cdsTranH.getString("WHCode_");
            if ("".equals(WHCode)) {
                this.fail(Lang.as("仓别不允许为空"));
                return false;
            }

            // 单身处理（全部更新为删除，然后再重新导入）
            DataSet dataIn = dataIn();
            // The body is replaced wholesale: every stored row is deleted, then each incoming row
            // is appended. The bill's lot-number records are removed through LotNo_AE once, on the
            // pass where recNo is 1.
            cdsTranB.first();
            while (!cdsTranB.eof()) {
                cdsTranB.delete();
                if (cdsTranB.recNo() == 1) {
                    LotNo_AE bean = Application.getBean(this, LotNo_AE.class);
                    bean.delete(this, tbNo);
                }
            }

            // More than 1000 incoming rows aborts the save before any row is appended.
            DataValidateException.stopRun(Lang.as("单身记录超过1000笔，不允许保存，请您分多张单据保存！"), dataIn.size() > 1000);
            double toriAmount = 0;
            dataIn.first();
            // It_ is taken from recNo as rows are appended, so line numbers always run 1..n in
            // input order, whatever It_ the client sent.
            while (dataIn.fetch()) {
                cdsTranB.append();
                cdsTranB.setValue("CorpNo_", this.getCorpNo());
                cdsTranB.setValue("TBNo_", tbNo);
                String partCode = dataIn.getString("PartCode_");
                cdsTranB.setValue("PartCode_", partCode);
                cdsTranB.setValue("Desc_", dataIn.getString("Desc_"));
                cdsTranB.setValue("Spec_", dataIn.getString("Spec_"));
                cdsTranB.setValue("Unit_", dataIn.getString("Unit_"));
                cdsTranB.setValue("UpdateKey_", Utils.newGuid());
                cdsTranB.setValue("It_", cdsTranB.recNo());
                cdsTranB.setValue("SpareNum_", dataIn.getDouble("SpareNum_"));
                cdsTranB.setValue("CostUP_", dataIn.getDouble("CostUP_"));
                cdsTranB.setValue("CurStock_", dataIn.getDouble("CurStock_"));
                cdsTranB.setValue("NewStock_", dataIn.getDouble("NewStock_"));
                cdsTranB.setValue("LotNo_", dataIn.getString("LotNo_"));
                cdsTranB.setValue("ProductCode_", dataIn.getString("ProductCode_"));
                //计算num
                double num = cdsTranB.getDouble("NewStock_") - cdsTranB.getDouble("CurStock_");
                cdsTranB.setValue("Num_", num);
                cdsTranB.setValue("OriUP_", dataIn.getDouble("OriUP_"));
                //计算原币金额
                cdsTranB.setValue("OriAmount_", cdsTranB.getDouble("OriUP_") * num);
                cdsTranB.setValue("Remark_", dataIn.getString("Remark_"));
                cdsTranB.setValue("Final_", dataIn.getBoolean("Final_"));
                //仓别处理
                String CWCode = WHCode;
                // Under whcBody each row must name its own warehouse, and a blank one aborts the
                // save. Every other mode copies the head warehouse into the row.
                if (whs == TWHControl.whcBody) {
                    if ("".equals(Utils.trim(dataIn.getString("CWCode_")))) {
                        this.fail(Lang.as("单身仓别不允许为空"));
                        return false;
                    }
                    CWCode = dataIn.getString("CWCode_");
                }

                cdsTranB.setValue("CWCode_", CWCode);
                cdsTranB.setValue("DefaultCW_", dataIn.getString("DefaultCW_"));
                cdsTranB.post();
                // The running total sums the posted OriAmount_ values for the head total below.
                toriAmount = toriAmount + cdsTranB.getDouble("OriAmount_");
            }
            // 更新表头状态值
            cdsTranH.edit();
            // The head total is rounded to two decimals; a sum of -15.004, for example, is stored
            // as -15.0.
            cdsTranH.setValue("TOriAmount_", Utils.roundTo(toriAmount, -2));
            cdsTranH.post();

            //将结果返回给前端
            DataSet dataOut = dataOut();
            // The saved head and the rebuilt body are echoed back so the client sees the
            // server-assigned number, It_ values and Num_ results.
            dataOut.head().copyValues(cdsTranH.current());
            dataOut.appendDataSet(cdsTranB);

            tx.commit();
            return true;
        }
    }

    // 检索数据
    public boolean search() throws ServiceExecuteException {
        // Builds the bill list query from whichever head filters are present. It is always limited
        // to this corporation and to TB_ AE.
        DataRow headIn = this.dataIn().head();

        BuildQuery f = new BuildQuery(this);
        f.byField("h.CorpNo_", this.getCorpNo());
        if (headIn.hasValue("DeptCode_"))
            f.byField("h.DeptCode_", headIn.getString("DeptCode_"));
        if (headIn.hasValue("TBNo_"))
            f.byField("h.TBNo_", headIn.getString("TBNo_"));
        if (headIn.hasValue("ManageNo_"))
            f.byField("h.ManageNo_", headIn.getString("ManageNo_"));
        // With ShowAllCus on, the filter uses the requested AppUser_. Otherwise the filter is
        // fixed to the caller, who then sees only their own bills.
        if (ShowAllCus.isOn(this)) {
            f.byField("h.AppUser_", headIn.getString("AppUser_"));
        } else {
            f.byField("h.AppUser_", this.getUserCode());
        }
        f.byField("h.TB_", TBType.AE.name());

        //状态值小于等于-2时查询全部未作废单据
        if (headIn.hasValue("Status_")) {
            if (headIn.getInt("Status_") > -2) {
                f.byField("h.Status_", headIn.getInt("Status_"));
            } else {
                f.byParam("h.Status_>-1");
            }
        }
        if (headIn.hasValue("TBDate_From"))
            f.byBetween("h.TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        // 隐藏历史数据
        Variant ADay = new Variant();
        // HideHistory fills ADay with a day count. Bills dated before today minus that many days
        // are then excluded.
        if (HideHistory.isHideHistoryData(this, ADay)) {
            f.byParam(String.format("(h.TBDate_>='%s')", new FastDate().inc(Datetime.DateType.Day, -ADay.getInt()).toString()));
        }
        if (headIn.hasValue("Type_"))
            f.byField("Type_", headIn.getInt("Type_"));
        if (headIn.hasValue("MaxRecord_"))
            f.setMaximum(headIn.getInt("MaxRecord_"));
        // The part filter keeps heads that have at least one body row with that part. Backslashes
        // are doubled and quotes are escaped before the code is embedded in the SQL text.
        if (headIn.hasValue("PartCode_")) {
            f.byParam(String.format("exists(select PartCode_ from %s where CorpNo_=N'%s' and TBNo_=h.TBNo_ and PartCode_='%s')", "TranC2B", this.getCorpNo(),
                    headIn.getString("PartCode_").replace("\\", "\\\\").replace("'", "''")));
        }

        f.add("select h.* from %s h", "TranC2H");
        f.setOrderText("order by h.TBNo_,h.TBDate_");
        MysqlQuery cdsTmp = f.open();
        // 处理具体方法
        BatchCache<DeptEntity> findDeptBatch = EntityQuery.findBatch(this, DeptEntity.class);
        // Each row gets creator, editor and department names. Rows with Status_ 2 also get their
        // workflow audit record, with the <br> breaks from that record replaced before display.
        while (cdsTmp.fetch()) {
            String appUser = cdsTmp.getString("AppUser_");
            cdsTmp.setValue("AppName", userList.getName(appUser));
            // 取得上次修改人
            String updateUser = cdsTmp.getString("UpdateUser_");
            cdsTmp.setValue("UpdateName", userList.getName(updateUser));
            // 取得部门名称
            String deptName = findDeptBatch.getOrDefault(DeptEntity::getName_, cdsTmp.getString("DeptCode_"));
            cdsTmp.setValue("DeptName", deptName);
            if (cdsTmp.getInt("Status_") == 2) {
                String result = TradeServices.SvrMyWorkFlow.getAuditRecord
                        .callLocal(this, DataRow.of("TBNo_", cdsTmp.getString("TBNo_"),
                                "data", ""))
                        .getHeadOutElseThrow()
                        .getString("result");
                cdsTmp.setValue("CheckRecord", result.replace("<br>", "&nbsp;"));
            }
        }
        dataOut().appendDataSet(cdsTmp);
        return true;
    }

    @Deprecated
    public boolean update_status() throws DataException {
        // 从客户端获取关键数据，如果没有传递相应的关键数据，返回一个空数据集合给客户端
        int Status = dataIn().head().getInt("Status_");
        // Dispatches on the requested target status: -1 voids, 0 cancels and 1 finishes; any other
        // value throws. Cancel and finish first call mrNotFinishLock, and void does not.
        switch (Status) {
            case -1:
                return updateStatus3();
            case 0:
                DitengCommon.mrNotFinishLock(this);
                return updateStatus0();
            case 1:
                DitengCommon.mrNotFinishLock(this);
                return updateStatus1();
            default:
                throw new DataValidateException(Lang.as("错误的调用方式，NewStatus = ") + Utils.intToStr(Status));
        }
    }

    // 撤销
    public boolean updateStatus0() throws DataException {
        // Cancels a finished bill. The permission check and UpdateStatus0 run inside one
        // transaction, which is committed only when UpdateStatus0 returns true.
        String tbNo = dataIn().head().getString("TBNo_");
        MysqlQuery cdsTranH = new MysqlQuery(this);
        MysqlQuery cdsTranB = new MysqlQuery(this);
        boolean result;
        try (Transaction tx = new Transaction(this)) {
            PassportRecord ps = new PassportRecord(this, "stock.tran.ha");
            // The stock.tran.ha passport must allow cancel; otherwise stopRun throws before any
            // bill data is read.
            DataValidateException.stopRun(Lang.as("您没有库存盘点单撤销权限，不允许撤销！"), !ps.isCancel());

            result = UpdateStatus0(cdsTranH, cdsTranB, tbNo);
            if (result) {
                tx.commit();
            }
        }
        // Follow-up work runs after the transaction is closed. cdsTranH still holds the bill row
        // loaded by UpdateStatus0, so its TBDate_ can be read here.
        if (result) {
            var bean = ITransferAcc.getBean(TBType.AE);
            if (bean != null) {
                // The accounting transfer bean, when one is registered for AE, is told the bill is
                // back to draft.
                bean.sendToAccQueue(this, tbNo, cdsTranH.getFastDate("TBDate_"), TBType.AE, AcSourceDataEntity.TbStateEnum.草稿);
            }

            //重算成本
            CostCalMethod.CostCalMethodEnum method = CostCalMethod.getMethod(this);
            // Only the moving-weighted-average cost method queues a cost recalculation; flag 0
            // marks it as a cancel.
            if (method == CostCalMethod.CostCalMethodEnum.移动加权平均) {
                CostPriceData data = new CostPriceData(tbNo, 0);
                QueueCostPrice queue = SpringBean.get(QueueCostPrice.class);
                queue.appendToLocal(this, data);
            }
        }
        return true;
    }

    // 生效
    public boolean updateStatus1() throws DataException {
        // Finishes a draft bill. The permission check and UpdateStatus1 share one transaction,
        // committed only when UpdateStatus1 returns true.
        String tbNo = dataIn().head().getString("TBNo_");
        MysqlQuery cdsTranH = new MysqlQuery(this);
        MysqlQuery cdsTranB = new MysqlQuery(this);
        boolean result;
        try (Transaction tx = new Transaction(this)) {
            PassportRecord ps = new PassportRecord(this, "stock.tran.ha");
            DataValidateException.stopRun(Lang.as("您没有库存盘点单生效权限，不允许生效！"), !ps.isFinish());

            result = UpdateStatus1(cdsTranH, cdsTranB, tbNo);
            if (result) {
                tx.commit();
            }
        }
        // UpdateStatus1 also returns true when it hands the bill to workflow, so these accounting
        // and cost notices are sent in that case too.
        if (result) {
            var bean = ITransferAcc.getBean(TBType.AE);
            if (bean != null) {
                bean.sendToAccQueue(this, tbNo, cdsTranH.getFastDate("TBDate_"), TBType.AE,
                        AcSourceDataEntity.TbStateEnum.生效);
            }

            //重算成本
            CostCalMethod.CostCalMethodEnum method = CostCalMethod.getMethod(this);
            if (method == CostCalMethod.CostCalMethodEnum.移动加权平均) {
                // Flag 1 marks the queued cost recalculation as a finish, the counterpart of the 0
                // sent on cancel.
                CostPriceData data = new CostPriceData(tbNo, 1);
                QueueCostPrice queue = SpringBean.get(QueueCostPrice.class);
                queue.appendToLocal(this, data);
            }
        }
        return true;
    }

    // 作废
    public boolean updateStatus3() throws DataValidateException, TBNoNotFindException {
        // Voids a draft bill. This needs the recycle permission, and commit happens only when
        // UpdateStatus3 returns true.
        String tbNo = dataIn().head().getString("TBNo_");
        MysqlQuery cdsTranH = new MysqlQuery(this);
        MysqlQuery cdsTranB = new MysqlQuery(this);
        boolean result;
        try (Transaction tx = new Transaction(this)) {
            PassportRecord ps = new PassportRecord(this, "stock.tran.ha");
            DataValidateException.stopRun(Lang.as("您没有库存盘点单作废权限，不允许作废！"), !ps.isRecycle());
            result = UpdateStatus3(cdsTranH, cdsTranB, tbNo);
            if (result) {
                tx.commit();
            }
        }
        // The accounting notice is sent only when the loaded body query is not at eof, that is,
        // when the voided bill has body rows.
        if (!cdsTranB.eof()) {
            var bean = ITransferAcc.getBean(TBType.AE);
            if (bean != null) {
                bean.sendToAccQueue(this, tbNo, cdsTranH.getFastDate("TBDate_"), TBType.AE, AcSourceDataEntity.TbStateEnum.作废);
            }
        }
        return true;
    }

    // 取得报表数据
    public boolean GetReportData1() throws DataValidateException, ServiceExecuteException {
        // Builds print data: head fields with department, creator, printing user and corporation
        // names, one output row per body line, and the total Num_ in TNum.
        ReportOptions app = new ReportOptions(this);
        DataRow headOut = dataOut().head();
        DataSet dataOut = dataOut();
        String tbNo = dataIn().head().getString("TBNo_");
        // An empty number is rejected before querying; a missing bill is rejected right after the
        // head query.
        DataValidateException.stopRun(Lang.as("盘点单号不允许为空"), "".equals(tbNo));
        //取得主表的资料
        MysqlQuery cdsTranH = new MysqlQuery(this);
        cdsTranH.add("select TBDate_,TBNo_,DeptCode_,ManageNo_,Remark_,PayType_,AppUser_,TOriAmount_,WHCode_,Final_");
        cdsTranH.add("from %s", "TranC2H");
        cdsTranH.addWhere().eq("CorpNo_", this.getCorpNo()).eq("TBNo_", tbNo).build();
        cdsTranH.open();
        DataValidateException.stopRun(Lang.as("盘点单不存在"), cdsTranH.eof());
        boolean fnl = cdsTranH.getBoolean("Final_");
        headOut.setValue("TBDate_", cdsTranH.getFastDate("TBDate_"));
        headOut.setValue("TBNo_", cdsTranH.getString("TBNo_"));
        headOut.setValue("WHCode_", cdsTranH.getString("WHCode_"));
        headOut.setValue("DeptCode_", cdsTranH.getString("DeptCode_"));
        BatchCache<DeptEntity> findDeptBatch = EntityQuery.findBatch(this, DeptEntity.class);
        String deptName = findDeptBatch.getOrDefault(DeptEntity::getName_, headOut.getString("DeptCode_"));
        headOut.setValue("DeptName_", deptName);
        headOut.setValue("ManageNo_", cdsTranH.getString("ManageNo_"));
        headOut.setValue("Remark_", cdsTranH.getString("Remark_"));
        headOut.setValue("TOriAmount_", cdsTranH.getDouble("TOriAmount_"));
        headOut.setValue("Final_", fnl);
        headOut.setValue("AppUser_", userList.getName(cdsTranH.getString("AppUser_")));
        headOut.setValue("PrintUser_", this.getSession().getUserName());
        headOut.setValue("CorpName_", app.getCorpName());
        //取出盘点单的资料
        MysqlQuery cdsTranB = new MysqlQuery(this);
        // The inner join to PartInfo drops body rows whose part no longer exists and adds the
        // barcode, box and lot-usage columns used below.
        cdsTranB.add("select b.TBNo_,b.It_,b.PartCode_,b.Desc_,b.Spec_,b.Unit_,b.LotNo_,");
        cdsTranB.add("b.Num_,b.SpareNum_,b.OriUP_,b.OriAmount_,b.Remark_,b.CurStock_,b.NewStock_,");
        cdsTranB.add("pi.IDCode_,pi.BoxCode_,pi.Barcode_,pi.DefaultCW_,pi.UseLotNumber_");
        cdsTranB.add("from %s b", "TranC2B");
        cdsTranB.add("inner join %s pi on b.CorpNo_=pi.CorpNo_ and b.PartCode_=pi.Code_", "PartInfo");
        cdsTranB.addWhere().eq("b.CorpNo_", this.getCorpNo()).eq("b.TBNo_", tbNo).build();
        cdsTranB.add("order by b.It_");
        cdsTranB.open();
        BatchCache<CusInfoEntity> cl = null;
        MysqlQuery mq = null;
        // For the single corporation number tested here, the printout adds customer short names.
        // They are found through confirmed orders (Status_ 1) whose ManageNo_ equals a row's lot
        // number.
        if ("214021".equals(this.getCorpNo())) {
            //特定帐套特殊处理
            cl = EntityQuery.findBatch(this, CusInfoEntity.class);
            //查询订单批号
            List<String> lotNo = cdsTranB.records().stream().filter(f -> f.getBoolean("UseLotNumber_"))
                    .map(m -> m.getString("LotNo_")).collect(Collectors.toList());
            if (!Utils.isEmpty(lotNo)) {
                mq = new MysqlQuery(this);
                mq.add("select ManageNo_,CusCode_ from %s", "OrdH");
                mq.addWhere().eq("CorpNo_", this.getCorpNo()).in("ManageNo_", lotNo).eq("Status_", 1).build();
                mq.openReadonly();
            }
        }
        double totalNum = 0;
        cdsTranB.first();
        while (cdsTranB.fetch()) {
            dataOut.append();
            dataOut.current().copyValues(cdsTranB.current(), new String[]{"TBNo_", "It_", "PartCode_",
                    "Desc_", "Spec_", "Unit_", "SpareNum_", "OriUP_", "OriAmount_", "Remark_", "CurStock_",
                    "IDCode_", "BoxCode_", "Barcode_", "DefaultCW_", "NewStock_", "LotNo_"});
            // For this one part code Num_ is printed as 0. totalNum still adds the stored Num_, so
            // TNum can differ from the sum of the printed rows.
            if ("{04}".equals(cdsTranB.getString("PartCode_")))
                dataOut.setValue("Num_", 0);
            else
                dataOut.setValue("Num_", cdsTranB.getDouble("Num_"));
            totalNum = totalNum + cdsTranB.getDouble("Num_");
            // On a bill that is not yet final, NewStock_ and Num_ are blanked, so a draft printout
            // carries no counted figures.
            if (!fnl) {
                dataOut.setValue("NewStock_", 0);
                dataOut.setValue("Num_", 0);
            }
            dataOut.post();
            //特定帐套特殊处理
            if (mq != null && cl != null) {
                if (mq.locate("ManageNo_", cdsTranB.getString("LotNo_"))) {
                    dataOut.setValue("CusName_", cl.getOrDefault(CusInfoEntity::getShortName_, mq.getString("CusCode_")));
                } else {
                    dataOut.setValue("CusName_", "");
                }
            } else {
                dataOut.setValue("CusName_", "");
            }

        }
        headOut.setValue("TNum", totalNum);
        return true;
    }

    //生成仓库盘点单
    public boolean AppendWHCodeAE() throws DataValidateException {
        try (Transaction tx = new Transaction(this)) {
            // While ERP sync is on, generation is refused, unless the caller sends a SyncERPToVine
            // field, which bypasses the check.
            boolean syncErp = EnableSyncERP.isOn(this);
            // 带有SyncERPToVine标记时跳过ERP同步检查
            if (dataIn().head().exists("SyncERPToVine"))
                syncErp = false;
            if (syncErp) {
                throw new DataValidateException("您已启动与ERP软件同步，不能再执行此操作！");
            }
            //准备参数
            Datetime ATBDate = new FastDate();
            Variant ATBNo = new Variant();
            String ym = new Datetime().getYearMonth();
            String AWHCode = dataIn().head().getString("CWCode_");
            String ADeptCode = dataIn().head().getString("DeptCode_");
            String AEMode = dataIn().head().getString("AEMode_");
            String APartBrand = dataIn().head().getString("PartBrand_");
            if (dataIn().head().exists("TBDate_"))
                ATBDate = dataIn().head().getFastDate("TBDate_");
            //检查
            if ("".equals(AWHCode))
                throw new DataValidateException(Lang.as("仓别不允许为空！"));
            if ("".equals(ADeptCode))
                throw new DataValidateException(Lang.as("部门不允许为空！"));
            //开始取相应的库存资料
            MysqlQuery cdsTmp = new MysqlQuery(this);
            // CWCodeStock lists parts with non-zero stock in this warehouse for the current month,
            // leaving out Classify_ 1 parts.
            if ("CWCodeStock".equals(AEMode)) {
                //取出库存 <> 0 的商品
                cdsTmp.add("select s.PartCode_,s.Stock_,p.Desc_,p.Spec_,p.Unit_,p.UPControl_,p.InUP_ ");
                cdsTmp.add("from %s s inner join %s p on s.CorpNo_=p.CorpNo_ and s.PartCode_=p.Code_ ", "StockNum", "PartInfo");
                cdsTmp.add("where s.CorpNo_='%s' and s.CWCode_='%s' and s.Stock_<>0 and s.YM_=%s and p.Classify_<>1", this.getCorpNo(), escapeSql(AWHCode), ym);
                cdsTmp.add("order by p.Brand_,p.Class1_,p.Class2_,p.Class3_,p.Desc_,p.Spec_");
            } else if ("ALLStock".equals(AEMode)) {
                //取出默认仓别为该仓且总库存 <> 0 的商品
                cdsTmp.add("select ps.Code_ as PartCode_,ps.Stock_,p.Desc_,p.Spec_,p.Unit_,p.UPControl_,p.InUP_ ");
                cdsTmp.add("from %s ps inner join %s p on ps.CorpNo_=p.CorpNo_ and ps.Code_=p.Code_ ", "PartStock", "PartInfo");
                cdsTmp.add("where ps.CorpNo_='%s' and p.CWCode_='%s' and ps.Stock_<>0 ", this.getCorpNo(), escapeSql(AWHCode));
                cdsTmp.add("and p.Used_<2 and p.Classify_<>1");
                cdsTmp.add("order by p.Brand_,p.Class1_,p.Class2_,p.Class3_,p.Desc_,p.Spec_");
            } else if ("PartBrand".equals(AEMode)) {
                //取出库存（按品牌）
                cdsTmp.add("select s.PartCode_,s.Stock_,p.Desc_,p.Spec_,p.Unit_,p.UPControl_,p.InUP_ ");
                cdsTmp.add("from %s s inner join %s p on s.CorpNo_=p.CorpNo_ and s.PartCode_=p.Code_ ", "StockNum", "PartInfo");
                cdsTmp.add("where s.CorpNo_='%s' and s.CWCode_='%s' and p.Used_<2 and s.YM_=%s and p.Classify_<>1", this.getCorpNo(), escapeSql(AWHCode), ym);
                if (!"".equals(APartBrand))
                    cdsTmp.add("and p.Brand_='%s'", escapeSql(APartBrand));
                cdsTmp.add("order by p.Brand_,p.Class1_,p.Class2_,p.Class3_,p.Desc_,p.Spec_");
            } else if ("NotAEPart".equals(AEMode)) {
                // NotAEPart keeps non-zero stock rows that have no finished AE bill for the same
                // part and warehouse dated after TBDate_; those are the parts not counted since
                // that date.
                StringBuffer sql = new StringBuffer();
                sql.append(String.format("select b.PartCode_ from %s h inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_ where h.TB_='AE' and h.CorpNo_=N'%s' and b.CWCode_=st.CWCode_ and b.PartCode_=st.PartCode_ and h.Final_=1 and h.TBDate_ > '%s'", "TranC2H", "TranC2B", this.getCorpNo(), ATBDate));
                //取出指定日期后没有盘点的商品
                cdsTmp.add("select st.PartCode_,st.Stock_,p.Desc_,p.Spec_,p.Unit_,p.UPControl_,p.InUP_ from %s st ", "StockNum");
                cdsTmp.add("inner join %s p on st.CorpNo_=p.CorpNo_ and st.PartCode_=p.Code_ ", "PartInfo");
                cdsTmp.add("where st.CorpNo_='%s' and st.CWCode_='%s' and st.Stock_<>0 ", this.getCorpNo(), escapeSql(AWHCode));
                cdsTmp.add("and not exists(%s) and st.YM_=%s and p.Used_<2 and p.UPControl_>=0 and p.Classify_<>1", sql, ym);
            } else if ("DefaultCWCode".equals(AEMode)) {
                //按默认仓别
                cdsTmp.add("select p.Code_ as PartCode_,ifnull(s.Stock_,0) as Stock_,p.Desc_,p.Spec_,p.Unit_,");
                cdsTmp.add("p.UPControl_,p.InUP_ from %s p", "PartInfo");
                cdsTmp.add("left join %s s on s.CorpNo_='%s' and s.CorpNo_=p.CorpNo_ and s.PartCode_=p.Code_", "StockNum", this.getCorpNo());
                cdsTmp.add("and s.CWCode_='%s' and s.YM_='%s'", escapeSql(AWHCode), ym);
                cdsTmp.add("where p.CorpNo_='%s' and p.CWCode_='%s' and p.Used_<2 and p.Classify_<>1", this.getCorpNo(), escapeSql(AWHCode));
                cdsTmp.add("order by p.Brand_,p.Class1_,p.Class2_,p.Class3_,p.Desc_,p.Spec_");
            } else {
                throw new DataValidateException(Lang.as("暂不支持此操作"));
            }
            cdsTmp.open();
            // An empty selection throws, so no empty head is ever created.
            if (cdsTmp.eof()) {
                throw new DataValidateException(String.format(Lang.as(" %s 没有库存不等于零商品明细，请检查！"), AWHCode));
            }
            while (!cdsTmp.eof()) {
                // A new head is started on row 1 and on every row number divisible by 1000. Rows
                // 1–999 go to the first bill, row 1000 starts a second bill, and It_ comes from
                // recNo % 1000, so row 1000 gets It_ 0 and row 1001 gets It_ 1.
                if ((cdsTmp.recNo() == 1) || (Utils.trunc(cdsTmp.recNo() / 1000.0) == (cdsTmp.recNo() / 1000.0))) {
                    CreateH(AWHCode, ADeptCode, ATBNo);
                }
                // Each body row starts with NewStock_ equal to CurStock_ and Num_ 0, ready for the
                // counted quantity to be entered later.
                CreateB(ATBNo.getString(), AWHCode, cdsTmp.getString("PartCode_"), cdsTmp.getString("Desc_"),
                        cdsTmp.getString("Spec_"), cdsTmp.getString("Unit_"), cdsTmp.recNo() % 1000,
                        cdsTmp.getDouble("InUP_"), cdsTmp.getDouble("Stock_"));
                cdsTmp.next();
            }

            tx.commit();
            return true;
        }
    }

    //修复盘点单类型明细的单价
    public boolean RepairTranAE_OriUP() {
        // Same ERP-sync gate as the other bulk operations, but it reports through fail and returns
        // false instead of throwing.
        boolean syncErp = EnableSyncERP.isOn(this);
        // 带有SyncERPToVine标记时跳过ERP同步检查
        if (dataIn().head().exists("SyncERPToVine"))
            syncErp = false;
        if (syncErp) {
            this.fail("您已启动与ERP软件同步，不能再执行此操作！");
            return false;
        }
        //格式化商品列表 'P0001','P0002','P0003'
        StringBuffer partList = new StringBuffer();
        DataSet dataIn = dataIn();
        dataIn.first();
        while (dataIn.fetch()) {
            //商品编码
            String partCode = dataIn.getString("PartCode_");
            // Backslashes and quotes are escaped before the code is wrapped in quotes, because the
            // list is pasted straight into the SQL text.
            String safeCode = partCode.replace("\\", "\\\\").replace("'", "''");
            if ("".equals(partList.toString())) {
                partList.append(String.format("'%s'", safeCode));
            } else {
                // A code is appended only when Utils.pos returns 0 for it against the text built
                // so far, which keeps repeated codes out of the list.
                if (Utils.pos(partCode, partList.toString()) == 0)
                    partList.append(String.format(",'%s'", safeCode));
            }
        }
        // No part codes means nothing to look up; the method returns false without a message.
        if ("".equals(Utils.trim(partList.toString()))) {
            return false;
        }
        //查询这些商品当前单价
        MysqlQuery cdsPartUP = new MysqlQuery(this);
        cdsPartUP.add("select Code_,InUP_ as OriUP_ from %s where CorpNo_='%s' and Code_ in (%s)", "PartInfo", this.getCorpNo(), partList);
        cdsPartUP.open();
        //循环比较
        DataSet dataOut = dataOut();
        dataIn.first();
        // One output row is written per incoming row whose part was found, pairing its It_ with
        // the part's current InUP_ as the new OriUP_.
        while (dataIn.fetch()) {
            if (cdsPartUP.locate("Code_", dataIn.getString("PartCode_"))) {
                dataOut.append();
                dataOut.setValue("It_", dataIn.getInt("It_"));
                dataOut.setValue("OriUP_", cdsPartUP.getDouble("OriUP_"));
                dataOut.post();
            }
        }
        return true;
    }

    //修复盘点单单身商品的当前数量
    public boolean UpdateStock() throws DataValidateException {
        try (Transaction tx = new Transaction(this)) {
            boolean syncErp = EnableSyncERP.isOn(this);
            // 带有SyncERPToVine标记时跳过ERP同步检查
            if (dataIn().head().exists("SyncERPToVine"))
                syncErp = false;
            if (syncErp) {
                throw new DataValidateException("您已启动与ERP软件同步，不能再执行此操作！");
            }
            DataRow headIn = dataIn().head();
            // Updates a single body row, addressed by bill number and part code. A second row for
            // the same part on the bill is not reached, because only the current row is edited.
            String tbNo = headIn.getString("TBNo_");
            String remark = headIn.getString("Remark_");
            String partCode = headIn.getString("PartCode_");
            double newStock = headIn.getDouble("NewStock_");
            // 打开单据资料并过滤
            MysqlQuery cdsTranB = new MysqlQuery(this);
            cdsTranB.add("select * from %s", "TranC2B");
            cdsTranB.addWhere().eq("CorpNo_", this.getCorpNo()).eq("TBNo_", tbNo).eq("PartCode_", partCode).build();
            cdsTranB.open();
            // A bill or part that is not found ends the call with fail before anything is edited.
            if (cdsTranB.eof()) {
                this.fail(String.format(Lang.as("%s 单号中找不到商品编号 %s！"), tbNo, partCode));
                return false;
            }
            //更新
            cdsTranB.edit();
            cdsTranB.setValue("NewStock_", newStock);
            cdsTranB.setValue("Remark_", remark);
            // Num_ and OriAmount_ are recomputed from the stored CurStock_ and OriUP_. For example
            // NewStock_ 12, CurStock_ 10 and OriUP_ 3 give Num_ 2 and OriAmount_ 6.
            cdsTranB.setValue("Num_", newStock - cdsTranB.getDouble("CurStock_"));
            cdsTranB.setValue("OriAmount_", cdsTranB.getDouble("Num_") * cdsTranB.getDouble("OriUP_"));
            cdsTranB.post();
            tx.commit();
            return true;
        }
    }

    //导入修改盘点单
    public boolean importModify() {
        try (Transaction tx = new Transaction(this)) {
            DataSet dataIn = dataIn();
            // Applies imported counts to an existing bill, row by row, all within one transaction
            // that any missing part aborts.
            String tbNo = dataIn.head().getString("TBNo_");
            // 打开单据资料并过滤
            MysqlQuery cdsTranB = new MysqlQuery(this);
            cdsTranB.add("select * from %s", "TranC2B");
            cdsTranB.addWhere().eq("CorpNo_", this.getCorpNo()).eq("TBNo_", tbNo).build();
            cdsTranB.open();
            //更新
            double curStock, newStock;
            String remark, partCode, lotNo;
            dataIn.first();
            while (dataIn.fetch()) {
                newStock = dataIn.getDouble("NewStock_");
                curStock = dataIn.getDouble("CurStock_");
                remark = dataIn.getString("Remark_");
                lotNo = dataIn.getString("LotNo_");
                partCode = dataIn.getString("PartCode_");
                // locate moves to the first body row holding the part. When a part appears on
                // several rows, only that first row is ever updated.
                if (!cdsTranB.locate("PartCode_", dataIn.getString("PartCode_"))) {
                    this.fail(String.format(Lang.as("%s 单号中找不到商品编号 %s！"), tbNo, partCode));
                    return false;
                }
                PartinfoEntity entity = EntityOne.open(this, PartinfoEntity.class, partCode).get();
                cdsTranB.edit();
                cdsTranB.setValue("CurStock_", curStock);
                cdsTranB.setValue("NewStock_", newStock);
                cdsTranB.setValue("Remark_", remark);
                // The imported lot number is kept only for lot-managed parts; other parts keep
                // their stored LotNo_.
                if (entity.getUseLotNumber_())
                    cdsTranB.setValue("LotNo_", lotNo);
                // CurStock_ is overwritten from the import first, so Num_ here is the imported
                // NewStock_ minus the imported CurStock_.
                cdsTranB.setValue("Num_", newStock - cdsTranB.getDouble("CurStock_"));
                cdsTranB.setValue("OriAmount_", cdsTranB.getDouble("Num_") * cdsTranB.getDouble("OriUP_"));
                cdsTranB.post();
            }
            tx.commit();
            return true;
        }
    }

    //历史盘点单查询
    public DataSet searchHistoryAE(IHandle handle, DataSet dataIn) {
        // Filters use exists, not hasValue, so a field that is sent empty still adds an equality
        // filter on the empty value.
        DataRow headIn = dataIn.head();
        BuildQuery f = new BuildQuery(this);
        f.byField("CorpNo_", this.getCorpNo());
        f.byParam("TB_='AE'");
        if (headIn.exists("DeptCode_"))
            f.byField("DeptCode_", headIn.getString("DeptCode_"));
        if (headIn.exists("TBNo_"))
            f.byField("TBNo_", headIn.getString("TBNo_"));
        if (headIn.exists("TBDate_From")) {
            f.byBetween("TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        }
        if (headIn.exists("MaxRecord_"))
            f.setMaximum(headIn.getInt("MaxRecord_"));
        f.add("select * from %s ", "TranC2H");
        MysqlQuery query3 = f.open();
        // 处理具体方法
        BatchCache<DeptEntity> findDeptBatch = EntityQuery.findBatch(this, DeptEntity.class);
        while (query3.fetch()) {
            String deptName = findDeptBatch.getOrDefault(DeptEntity::getName_, query3.getString("DeptCode_"));
            query3.setValue("DeptName", deptName);
        }
        // The department name is added per row, and the query itself is returned with state 1 as
        // the result.
        return query3.setState(1);
    }

    //盘点清单
    public boolean Download_AEDetail() throws DataValidateException {
        ReportOptions app = new ReportOptions(this);
        // Prices are shown unless the user's price control is upHide.
        boolean ShowInUP = app.getShowInUP() != UserPriceControlEnum.upHide;
        // 取得传递来的数据
        DataSet dataIn = dataIn();

        // 取出单据清单资料
        List<String> items = new ArrayList<>();
        dataIn.first();
        while (dataIn.fetch()) {
            items.add(dataIn.getString("TBNo_"));
        }

        BuildQuery f = new BuildQuery(this);
        f.byField("CorpNo_", this.getCorpNo());
        if (items.isEmpty()) {
            f.byField("TBNo_", dataIn.head().getString("TBNo_"));
        } else {
            f.byRange("TBNo_", items.toArray(new String[]{}));
        }
        f.add("select * from %s ", "TranC2B");
        MysqlQuery cdsAE = f.open();
        DataValidateException.stopRun(Lang.as("找不到符合条件的数据，请重新查询！"), cdsAE.eof());

        // 回填数据
        DataSet dataOut = dataOut().appendDataSet(cdsAE);
        dataOut.first();
        while (dataOut.fetch()) {
            dataOut.setValue("It_", dataOut.getInt("It_"));
            dataOut.setValue("PartCode_", dataOut.getString("PartCode_"));
            dataOut.setValue("Desc_", dataOut.getString("Desc_"));
            dataOut.setValue("Spec_", dataOut.getString("Spec_"));
            dataOut.setValue("Unit_", dataOut.getString("Unit_"));
            dataOut.setValue("Num_", dataOut.getDouble("Num_"));
            if (ShowInUP) {
                dataOut.setValue("OriUP_", dataOut.getDouble("OriUP_"));
                dataOut.setValue("OriAmount_", dataOut.getDouble("OriAmount_"));
            } else {
                dataOut.setValue("OriUP_", 0);
                dataOut.setValue("OriAmount_", 0);
            }
            dataOut.setValue("NewStock_", dataOut.getDouble("NewStock_"));
            dataOut.setValue("CurStock_", dataOut.getDouble("CurStock_"));
            dataOut.setValue("Remark_", dataOut.getString("Remark_"));
        }
        return true;
    }

    //从历史盘点单上导入商品
    public boolean CopyFromHistoryAE() throws DataValidateException {
        // 导入条件检查
        boolean syncErp = EnableSyncERP.isOn(this);
        // 带有SyncERPToVine标记时跳过ERP同步检查
        if (dataIn().head().exists("SyncERPToVine"))
            syncErp = false;
        if (syncErp) {
            throw new DataValidateException("您已启动与ERP软件同步，不能再执行此操作！");
        }
        // Builds rows for a new count from a past bill. The ERP-sync gate and the department,
        // warehouse and source number checks all run first.
        ReportOptions app = new ReportOptions(this);
        BuildQuery f = new BuildQuery(this);
        boolean ShowInUP = app.getShowInUP() != UserPriceControlEnum.upHide;
        String DeptCode = dataIn().head().getString("DeptCode_");
        if ("".equals(DeptCode))
            throw new DataValidateException(Lang.as("部门代码不允许为空！"));
        String cwCode = dataIn().head().getString("CWCode_");
        if ("".equals(cwCode))
            throw new DataValidateException(Lang.as("仓别代码不允许为空！"));
        String CopyAENo = dataIn().head().getString("TBNo_");
        if ("".equals(CopyAENo))
            throw new DataValidateException(Lang.as("被复制的单号不允许为空！"));

        // 取得要导入的资料
        f.byField("b.CorpNo_", this.getCorpNo());
        f.byField("b.TBNo_", CopyAENo);
        // Descriptions come from current part data, not from the old bill, through the inner join
        // to PartInfo.
        f.add("select b.PartCode_,pi.Desc_,pi.Spec_,pi.Unit_,b.Num_,b.OriUP_,b.NewStock_,b.Remark_ ");
        f.add("from %s b ", "TranC2B");
        f.add("inner join %s pi on b.CorpNo_=pi.CorpNo_ and b.PartCode_=pi.Code_ ", "PartInfo");
        MysqlQuery cdsTmp = f.open();
        //获取库存，并回填数据
        while (!cdsTmp.eof()) {
            this.dataOut().append();
            this.dataOut().setValue("Code_", cdsTmp.getString("PartCode_"));
            this.dataOut().setValue("Desc_", cdsTmp.getString("Desc_"));
            this.dataOut().setValue("Spec_", cdsTmp.getString("Spec_"));
            this.dataOut().setValue("Unit_", cdsTmp.getString("Unit_"));
            // OriUP_ is left out entirely when prices are hidden, rather than set to zero.
            if (ShowInUP) {
                this.dataOut().setValue("OriUP_", cdsTmp.getDouble("OriUP_"));
            }
            this.dataOut().setValue("NewStock_", cdsTmp.getDouble("NewStock_"));
            this.dataOut().setValue("Remark_", cdsTmp.getString("Remark_"));
            // CurStock_ is read live for the target warehouse, not copied, so Num_ reflects
            // today's stock. An old NewStock_ of 10 against current stock 7 gives Num_ 3.
            this.dataOut().setValue("CurStock_", GetStockDetail.getStockNum(this, cdsTmp.getString("PartCode_"), cwCode));
            this.dataOut().setValue("Num_", this.dataOut().getDouble("NewStock_") - this.dataOut().getDouble("CurStock_"));
            this.dataOut().post();
            cdsTmp.next();
        }
        return true;
    }

    //获取商品当前库存数量
    public boolean ReGetCurStock() throws DataValidateException, PartNotFindException {
        // Returns current stock per input row: lot-managed parts read the stock of their LotNo_,
        // and other parts read warehouse stock, or the corporation total when CWCode_ is blank.
        LotNo_AE bean = Application.getBean(this, LotNo_AE.class);
        for (this.dataIn().first(); !this.dataIn().eof(); this.dataIn().next()) {
            String PartCode = this.dataIn().getString("PartCode_");
            // A blank part code aborts the whole call, even when earlier rows were already
            // answered.
            if ("".equals(PartCode)) {
                throw new DataValidateException(Lang.as("错误的调用方式，商品编号不允许为空！"));
            }
            String CWCode = this.dataIn().getString("CWCode_");
            this.dataOut().append();
            this.dataOut().setValue("PartCode_", PartCode);

            if (!bean.isUseLotNo(this, PartCode)) {
                this.dataOut().setValue("CurStock_", GetCWCodeStockNum(this, CWCode, PartCode));
            } else {
                this.dataOut().setValue("CurStock_", SvrLotNo.getLotNoStock(this, CWCode, PartCode, this.dataIn().getString("LotNo_")));
            }
            this.dataOut().setValue("LotNo_", this.dataIn().getString("LotNo_"));
        }
        return true;
    }

    //删除盘点单
    public boolean delete() throws TBNoNotFindException {
        try (Transaction tx = new Transaction(this)) {
            MysqlQuery cdsTranH = new MysqlQuery(this);
            MysqlQuery cdsTranB = new MysqlQuery(this);
            String ATBNo = this.dataIn().head().getString("TBNo_");
            // AllowEof false makes an unknown number throw. Body rows are deleted before the head,
            // all in one transaction.
            this.OpenTranDetail(cdsTranH, cdsTranB, ATBNo, false);

            if (cdsTranB.size() > 0) {
                for (; cdsTranB.fetch(); ) {
                    cdsTranB.delete();
                }
            }
            if (cdsTranH.size() > 0) {
                cdsTranH.delete();
            }
            tx.commit();
            return true;
        }
    }

    /**
     * Prefers the part's CostUP_ and falls back to InUP_ when the cost is 0. A part that is not
     * found yields 0.
     */
    private double GetCostUP(String partCode) {
        double value = 0;
        PartinfoEntity item = EntityQuery.findOne(this, PartinfoEntity.class, partCode).orElse(null);
        if (item != null) {
            value = item.getCostUP_();
            if (value == 0) {
                value = item.getInUP_();
            }
        }
        return value;
    }

    /**
     * Doubles backslashes and single quotes for values pasted into SQL text built with format.
     */
    private static String escapeSql(String value) {
        return value.replace("\\", "\\\\").replace("'", "''");
    }

    //内部函数
    private void OpenTranDetail(MysqlQuery cdsTranH, MysqlQuery cdsTranB, String tbNo, boolean AllowEof) throws TBNoNotFindException {
        // Resets both queries and loads the head and the full body of one bill for this
        // corporation. Callers reuse the two query objects afterwards to edit and post.
        cdsTranH.setMaximum(-1);
        cdsTranH.clear();
        cdsTranH.add("select * from %s", "TranC2H");
        cdsTranH.addWhere().eq("CorpNo_", this.getCorpNo()).eq("TBNo_", tbNo).build();
        cdsTranH.open();
        // With AllowEof false a missing head throws TBNoNotFindException. Save passes true because
        // it may be creating the bill.
        if (!AllowEof && cdsTranH.eof()) {
            throw new TBNoNotFindException(tbNo);
        }
        cdsTranB.setMaximum(-1);
        cdsTranB.clear();
        // When the corporation shows part default warehouses, the body is joined to PartInfo to
        // bring in DefaultCW_. That join also drops rows whose part is missing.
        if (CorpConfig.showPartDefaultCW(this)) {
            cdsTranB.add("select b.*,pi.DefaultCW_ from %s b", "TranC2B");
            cdsTranB.add("inner join %s pi on pi.CorpNo_=b.CorpNo_ and pi.Code_=b.PartCode_", "PartInfo");
            cdsTranB.addWhere().eq("b.CorpNo_", this.getCorpNo()).eq("b.TBNo_", tbNo).build();
        } else {
            cdsTranB.add("select * from %s", "TranC2B");
            cdsTranB.addWhere().eq("CorpNo_", this.getCorpNo()).eq("TBNo_", tbNo).build();
        }
        cdsTranB.open();
    }

    /**
     * Adds amount to the department's Amount_. UpdateStatus1 passes minus the bill total and
     * UpdateStatus0 passes plus it, so finishing then cancelling with an unchanged TOriAmount_
     * nets to zero.
     */
    private void UpdateAmount(String deptCode, double amount) throws DataValidateException {
        // An unknown department throws, which aborts the surrounding status change.
        EntityOne.open(this, DeptEntity.class, deptCode)
                .isEmptyThrow(() -> new DataValidateException(String.format(Lang.as("%s 部门不存在"), deptCode)))
                .update(item -> {
                    item.setAmount_(item.getAmount_() + amount);
                });
    }

    private boolean UpdateStatus0(MysqlQuery cdsTranH, MysqlQuery cdsTranB, String tbNo) throws DataException {
        // Reverses a finished bill, running every check before any stock is touched.
        OpenTranDetail(cdsTranH, cdsTranB, tbNo, false);

        //检查关键性数据是否存在问题
        ITransferAcc accBean = ITransferAcc.getBean(TBType.AE);
        // A bill the accounting transfer reports as already transferred cannot be cancelled.
        if (accBean != null && accBean.isToAcc(cdsTranB, tbNo))
            throw new DataValidateException(Lang.as("此单已抛转至财务不允许撤销！"));

        // 如果单据为云仓单据且非异步调用，取消处理
        boolean isAsync = dataIn().head().getBoolean("isAsync");
        String whCode = cdsTranH.getString("WHCode_");
        // Cloud-warehouse bills may only be cancelled through an async call. Manual attempts throw
        // here.
        boolean isCsmCWCode = DitengCommon.checkCwCodeRepair(this, whCode);
        if (isCsmCWCode && !isAsync) {
            throw new DataValidateException(String.format(Lang.as("此单据 %s 为云仓管理盘点单据，不允许手动撤销!"), tbNo));
        }

        // The bill's month must not be closed for business; checkBusinessColse is called with that
        // yyyyMM month.
        TAppACLockedSet.checkBusinessColse(this, cdsTranH.getFastDate("TBDate_").format("yyyyMM"));
        Optional<Plugin_SearchU8> u8 = PluginFactory.getPlugin(this, Plugin_SearchU8.class);
        // When the search plugin is installed, it is asked about the bill's otherin and otherout
        // sync records before cancelling.
        if (u8.isPresent()) {
            u8.get().isSyncToU8(this, tbNo, List.of("otherin", "otherout"));
        }

        // Status 0 (already draft) and -1 (voided) are both refused. The void message quotes who
        // voided the bill and when.
        if (cdsTranH.getInt("Status_") == 0)
            throw new DataValidateException(Lang.as("不可以重复撤消单据！"));

        if (cdsTranH.getInt("Status_") == -1)
            throw new DataValidateException(String.format(Lang.as("此单据已于 %s 被 %s 作废，不允许再次撤销！"), cdsTranH.getDatetime("UpdateDate_"), cdsTranH.getString("UpdateUser_")));

        // Each registered cancel plugin gets a chance to veto by throwing before stock is
        // reversed.
        List<Plugin_TAppTranAE_UpdateStatus0> plugins = PluginFactory.getPlugins(this, Plugin_TAppTranAE_UpdateStatus0.class);
        for (Plugin_TAppTranAE_UpdateStatus0 item : plugins) {
            item.updateStatus0_verify(this, cdsTranH, cdsTranB);
        }

        // 检查工作流是否启用
        boolean workFlowEnabled = AdminServices.TAppTBOptions.workflowEnabled
                .callLocal(this, DataRow.of("tb", TBType.AE.name()) //
                ).getHeadOutElseThrow().getBoolean("WorkFlowEnabled_");
        if (workFlowEnabled) {
            WorkflowConfig.updateFlowStatus(this, tbNo);
        }

        // Stock postings are grouped per month of the bill date and written to both the total and
        // per-warehouse stock books when execute runs.
        UpdateManager um = new UpdateManager(this);
        um.setBookMonth(cdsTranH.getDatetime("TBDate_").getYearMonth());
        um.addBook(new StockTotalBook());
        um.addBook(new StockDetailBook().setEnableCWAccessCheck(CorpConfig.enableWHAccess(this)));

        //库存变动日志
        StockNumLogAppend stockLog = new StockNumLogAppend();

        LotNo_AE bean = Application.getBean(this, LotNo_AE.class);
        Set<String> items = new HashSet<>();
        cdsTranB.first();
        // Each row is un-finalized and its Num_ negated to undo the original posting. Num_ -3
        // becomes num 3, which returns three units to stock.
        while (cdsTranB.fetch()) {
            cdsTranB.edit();
            cdsTranB.setValue("Final_", false);
            cdsTranB.post();
            // 物料更新
            double num = -(cdsTranB.getDouble("Num_"));
            // 验证商品是否启用批号
            if (!isCsmCWCode) {
                // For lot-managed parts, a positive num (an original shortfall) only collects the
                // part code for a per-part status reset after the loop. Other rows reset their own
                // lot record, passing the original Num_.
                if (num > 0) {
                    if (bean.isUseLotNo(this, cdsTranB.getString("PartCode_"))) {
                        items.add(cdsTranB.getString("PartCode_"));
                    }
                } else {
                    if (bean.isUseLotNo(this, cdsTranB.getString("PartCode_"))) {
                        bean.updateNum_Status(tbNo, cdsTranB.getString("LotNo_"), cdsTranB.getString("PartCode_"), cdsTranB.getDouble("Num_"), -1);
                    }
                }
            }

            // The adjustment amount is (num - spareNum) × OriUP_. With Num_ 4, SpareNum_ 1 and
            // OriUP_ 5 this gives (-4 + 1) × 5 = -15.
            double spareNum = -(cdsTranB.getDouble("SpareNum_"));
            double oriUP = cdsTranB.getDouble("OriUP_");

            //云仓且异步调用时不直接更新库存
            if (isCsmCWCode && isAsync) {
                continue;
            }

            StockData stockData = um.add(new StockData());
            stockData.setDate(cdsTranH.getFastDate("TBDate_"));
            stockData.setPartCode(cdsTranB.getString("PartCode_"));
            stockData.setCwCode(cdsTranB.getString("CWCode_"));

            stockData.setStock(num);
            stockData.setAdjuNum(num)
                    .setAdjuAmount((num - spareNum) * oriUP);
            stockLog.append(this, cdsTranH.getString("TBNo_"), cdsTranH.getFastDate("TBDate_"), cdsTranB.getString("PartCode_"), cdsTranB.getString("CWCode_"), num, 0);
        }
        //更新批号状态
        for (String key : items) {
            // Lot status is reset once per distinct part collected above.
            bean.updateNum_Status(tbNo, key, -1);
        }
        // Stock books are written only here, after every row has been prepared.
        um.execute();

        // 如果单据为云仓单据且为异步调用，处理到同步队列中
        if (isCsmCWCode && isAsync) {
            // The async cloud path sends the body rows, with the bill date in the head, to
            // QueueUpdatePartStock as a Cancel.
            RemoteSyncQueueData data = new RemoteSyncQueueData();
            DataSet dataIn = new DataSet().appendDataSet(cdsTranB);
            dataIn.head().setValue("TBDate_", cdsTranH.getFastDate("TBDate_"));
            data.setSrcTB(TBType.AE);
            data.setData(dataIn);
            data.setConsumerType(RemoteSyncQueueData.ConsumerType.Cancel);
            QueueUpdatePartStock queue = Application.getBean(QueueUpdatePartStock.class);
            queue.appendToLocal(this, data);
        }

        // The head returns to draft with SyncStatus_ 0, and the department amount is credited back
        // with the bill total.
        cdsTranH.edit();
        cdsTranH.setValue("Status_", 0);
        cdsTranH.setValue("Final_", false);
        cdsTranH.setValue("SyncStatus_", 0);
        cdsTranH.setValue("UpdateUser_", getUserCode());
        cdsTranH.setValue("UpdateDate_", new Datetime());
        this.UpdateAmount(cdsTranH.getString("DeptCode_"), cdsTranH.getDouble("TOriAmount_"));
        cdsTranH.post();

        // The reverted head and body are uploaded to the ERP sync with the TranAE key.
        SyncERP sync = new SyncERP(this);
        DataSet dsErp = new DataSet();
        dsErp.head().copyValues(cdsTranH.current());
        dsErp.appendDataSet(cdsTranB);
        sync.upload(dataIn(), "TranAE", dsErp);

        //跨月进行库存回算
        if (cdsTranH.getFastDate("TBDate_").subtract(Datetime.DateType.Month, new FastDate()) < 0) {
            MessageGroup group = new MessageGroup(this, Lang.as("盘点单跨月撤销库存回算") + tbNo);
            QueueAutoTBCalStock queue = SpringBean.get(QueueAutoTBCalStock.class);
            group.addItem(queue.getToLocal(this, DataRow.of("TBNo_", tbNo)));
            group.start();
        }

        String tempStr = String.format(Lang.as("%s 撤消了已生效的盘点单据 %s"), this.getSession().getUserName(), tbNo);
        HistoryLevel.Year1.append(this, tempStr);
        return true;
    }

    /**
     * Finishes a draft: it checks dates, status and warehouse, may hand over to workflow,
     * validates prices and live stock, then posts stock, lot numbers and head totals.
     */
    private boolean UpdateStatus1(MysqlQuery cdsTranH, MysqlQuery cdsTranB, String tbNo) throws DataException {
        OpenTranDetail(cdsTranH, cdsTranB, tbNo, false);
        ReportOptions app = new ReportOptions(this);

        MysqlQuery cdsPartUP = new MysqlQuery(this);

        // 检查关键字是否符合要求
        TWHControl whs = TWHControl.getWHControl(this);
        // A bill dated in a later month than the current one cannot be finished.
        if (cdsTranH.getDatetime("TBDate_").toMonthBof().after(new Datetime().toMonthBof())) // 单据月份不可晚于当月
            throw new DataValidateException(String.format(Lang.as("单据日期 %s 大于当月，不允许生效"), cdsTranH.getFastDate("TBDate_")));

        // 检查是否符合生效条件
        TAppACLockedSet.checkBusinessColse(this, cdsTranH.getFastDate("TBDate_").format("yyyyMM"));
        // Confirmed (1) and voided (-1) bills are refused; drafts and workflow-pending bills pass.
        if (cdsTranH.getInt("Status_") == 1)
            throw new DataValidateException(Lang.as("不可以重复确认单据！"));
        if (cdsTranH.getInt("Status_") == -1)
            throw new DataValidateException(Lang.as("不可以确认已作废单据！"));

        // 如果单据为云仓单据且非异步调用，取消处理
        boolean isAsync = dataIn().head().getBoolean("isAsync");
        String whCode = cdsTranH.getString("WHCode_");
        boolean isCsmCWCode = DitengCommon.checkCwCodeRepair(this, whCode);
        // Cloud-warehouse bills are finished only by async calls, and manual finishing throws.
        if (!isAsync && isCsmCWCode) {
            throw new DataValidateException(String.format(Lang.as("您不能直接对云仓进行盘点操作，如需盘点请联系云仓【%s】的管理员进行操作！"), whCode));
        }

        DataRow headIn = dataIn().head();

        cdsTranH.edit();
        // With UpdateTBDateToEffectiveDate on, the bill date becomes today before posting, so the
        // stock month and log dates below use that date.
        if (UpdateTBDateToEffectiveDate.isOn(this))
            cdsTranH.setValue("TBDate_", new FastDate());

        // 仓别处理
        if (whs.equals(TWHControl.whcNone)) {
            cdsTranH.setValue("WHCode_", Lang.as("仓库"));
        }
        cdsTranH.post();
        // whCode was read before the head edit above. A bill without a warehouse is rejected even
        // though the head was already posted.
        if ("".equals(whCode)) {
            throw new DataValidateException(Lang.as("仓别不允许为空"));
        }

        // A bill without body rows cannot be finished.
        if (cdsTranB.eof())
            throw new DataValidateException(Lang.as("单身记录为空，不允许确认单据！"));

        // 检查工作流是否开启，如果开启则交由工作流审核
        TBType tb = TBType.ofElseThrow(cdsTranH.getString("TB_"));
        boolean workFlowEnabled = AdminServices.TAppTBOptions.workflowEnabled
                .callLocal(this, DataRow.of("tb", tb.name()) //
                ).getHeadOutElseThrow().getBoolean("WorkFlowEnabled_");
        if (workFlowEnabled) {
            String flowClass = TbUtils.getFlowClass(this, tb);
            WorkflowImpl obj = Application.getBean(this, flowClass);
            // Nums_ carries the summed Num_ of all rows so the workflow check can judge the whole
            // bill.
            Double nums = cdsTranB.records().stream().mapToDouble(item -> item.getDouble("Num_")).sum();
            cdsTranH.setValue("Nums_", nums);
            // When the workflow check does not pass, the bill becomes Status_ 2 and WorkFlow_ is
            // flagged. The method returns true without posting any stock.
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

        // 单身更新
        double fOriAmount = 0;
        // Under hidden prices, current part InUP_ values for the bill's rows are loaded once, to
        // fill rows saved without a price.
        boolean hideUP = app.getShowInUP() == UserPriceControlEnum.upHide;
        if (hideUP) {
            cdsPartUP.clear();
            cdsPartUP.add("select B.PartCode_,S.InUP_ from %s B", "TranC2B");
            cdsPartUP.add("inner join %s S on", "PartInfo");
            cdsPartUP.add("B.CorpNo_=S.CorpNo_ and B.PartCode_=S.Code_");
            cdsPartUP.addWhere().eq("B.CorpNo_", this.getCorpNo()).eq("B.TBNo_", cdsTranH.getString("TBNo_")).build();
            cdsPartUP.open();
        }
        UpdateManager um = new UpdateManager(this);
        um.setBookMonth(cdsTranH.getDatetime("TBDate_").getYearMonth());
        um.addBook(new StockTotalBook());
        um.addBook(new StockDetailBook().setEnableCWAccessCheck(CorpConfig.enableWHAccess(this)));
        //库存变动日志
        StockNumLogAppend stockLog = new StockNumLogAppend();

        LotNo_AE bean = Application.getBean(this, LotNo_AE.class);
        Map<String, Double> items = new LinkedHashMap<>();
        cdsTranB.first();
        while (cdsTranB.fetch()) {
            double tempUP = cdsTranB.getDouble("OriUP_");
            // A zero OriUP_ under hidden prices is replaced with the part's InUP_, when the part
            // is found.
            if (tempUP == 0 && hideUP) { // 如果是隐藏单价，则自动从商品库中获取单价
                if (cdsPartUP.size() > 0)
                    if (cdsPartUP.locate("PartCode_", cdsTranB.getString("PartCode_")))
                        tempUP = cdsPartUP.getDouble("InUP_");
            }
            // A zero price still left aborts the finish, except for cloud-warehouse bills or when
            // the caller sends SkipUP.
            if (!isCsmCWCode && (tempUP == 0) && (!dataIn().head().getBoolean("SkipUP"))) {
                throw new DataValidateException(String.format(Lang.as("序%d, 单价不允许为0！"), cdsTranB.getInt("It_")));
            }

            cdsTranB.edit();
            // whcNone and whcHead stamp the head warehouse on every row; whcBody requires each row
            // to already carry one.
            switch (whs) {
                case whcNone:
                case whcHead:
                    cdsTranB.setValue("CWCode_", whCode);
                    break;
                case whcBody:
                    if ("".equals(cdsTranB.getString("CWCode_")))
                        throw new DataValidateException(Lang.as("仓别不允许为空"));
                    break;
                default:
                    break;
            }

            //判断是否来自与系统同步ERP的Service接口
            if (!headIn.hasValue("SyncERPToVine") && !headIn.hasValue("AdjustDeptStock") && !(cdsTranH.getEnum("Type_", Tranc2hEntity.TypeEnum.class) == Tranc2hEntity.TypeEnum.盘点报告生成)) {
                double newStock;
                if (bean.isUseLotNo(this, cdsTranB.getString("PartCode_"))) {
                    newStock = SvrLotNo.getLotNoStock(this, cdsTranB.getString("CWCode_"), cdsTranB.getString("PartCode_"), cdsTranB.getString("LotNo_"));
                } else {
                    newStock = GetCWCodeStockNum(this, cdsTranB.getString("CWCode_"), cdsTranB.getString("PartCode_"));
                }

                if (newStock != cdsTranB.getDouble("CurStock_")) {
                    String it = cdsTranB.getString("It_");
                    throw new DataValidateException(String.format(Lang.as("序 %s 账面库存数据发生变更，请把账面库存修正后，再确认"), it));
                }
            }

            //写入相应的记录
            cdsTranB.setValue("Final_", true);
            cdsTranB.setValue("OriUP_", tempUP);
            cdsTranB.setValue("CostUP_", GetCostUP(cdsTranB.getString("PartCode_")));
            cdsTranB.setValue("OriAmount_", cdsTranB.getDouble("OriUP_") * cdsTranB.getDouble("Num_"));
            cdsTranB.post();

            fOriAmount += cdsTranB.getDouble("OriAmount_");
            double num = cdsTranB.getDouble("Num_");

            // 验证商品是否启用批号
            if (!isCsmCWCode) {
                if (bean.isUseLotNo(this, cdsTranB.getString("PartCode_"))) {
                    // A gain needs a lot number and is stored as one lot record of the full
                    // quantity.
                    if (num > 0) {
                        if (Utils.isEmpty(cdsTranB.getString("LotNo_"))) {
                            throw new DataValidateException(String.format(Lang.as("商品 %s,%s 已启用批号管理，批号不允许为空！"), cdsTranB.getString("Desc_"), cdsTranB.getString("Spec_")));
                        }
                        bean.save(tbNo, cdsTranB.getString("LotNo_"), cdsTranH.getFastDate("TBDate_"), cdsTranB.getString("PartCode_"), Math.abs(num), cdsTranB.getString("CWCode_"), "");
                    } else {
                        //盘亏时按来源单据分摊批号数量
                        DataSet data = SvrLotNo.searchSrcNo(this, cdsTranB.current());
                        double total = Math.abs(num);
                        while (data.fetch()) {
                            if (data.getDouble("Num_") >= total) {
                                bean.save(tbNo, cdsTranB.getString("LotNo_"), cdsTranH.getFastDate("TBDate_"), cdsTranB.getString("PartCode_"), total, cdsTranB.getString("CWCode_"), data.getString("TBNo_"));
                                break;
                            } else {
                                bean.save(tbNo, cdsTranB.getString("LotNo_"), cdsTranH.getFastDate("TBDate_"), cdsTranB.getString("PartCode_"), data.getDouble("Num_"), cdsTranB.getString("CWCode_"), data.getString("TBNo_"));
                                total = Utils.roundTo(total - data.getDouble("Num_"), -4);
                            }
                        }
                    }

                    // The absolute lot quantities are summed per part, in first-seen order, for
                    // the lot check after the loop.
                    double lotNum = Math.abs(num);
                    if (items.containsKey(cdsTranB.getString("PartCode_"))) {
                        items.put(cdsTranB.getString("PartCode_"), items.get(cdsTranB.getString("PartCode_")) + lotNum);
                    } else {
                        items.put(cdsTranB.getString("PartCode_"), lotNum);
                    }
                }
            }

            double spareNum = cdsTranB.getDouble("SpareNum_");
            double oriUP = cdsTranB.getDouble("OriUP_");

            //云仓且异步调用时不直接更新库存
            if (!isCsmCWCode || !isAsync) {
                // 更新库存表
                StockData stockData = um.add(new StockData());
                stockData.setDate(cdsTranH.getFastDate("TBDate_"));
                stockData.setPartCode(cdsTranB.getString("PartCode_"));
                stockData.setCwCode(cdsTranB.getString("CWCode_"));

                stockData.setStock(num);
                stockData.setAdjuNum(num)
                        .setAdjuAmount((num - spareNum) * oriUP);
                stockLog.append(this, cdsTranH.getString("TBNo_"), cdsTranH.getFastDate("TBDate_"),
                        cdsTranB.getString("PartCode_"), cdsTranB.getString("CWCode_"), num, 1);
            }

            //判断商品是否修改了默认仓库
            EntityOne<PartinfoEntity> partInfo = EntityOne.open(this, PartinfoEntity.class, cdsTranB.getString("PartCode_"));
            String defalutCW = cdsTranB.getString("DefaultCW_");
            if (partInfo.isPresent() && cdsTranB.current().hasValue("DefaultCW_") && !defalutCW.equals(partInfo.get().getDefaultCW_())) {
                if (EnableUpdateCWByBill.isOn(this)) {
                    partInfo.update(item -> {
                        item.setDefaultCW_(defalutCW);
                    });
                }
            }
        }

        //批号数量校验通过后更新批号状态
        for (String partCode : items.keySet()) {
            // A part's lot records are marked effective only when checkLotNo accepts the summed
            // quantity. A part that fails the check keeps its lot status.
            if (bean.checkLotNo(this, tbNo, partCode, items.get(partCode))) {
                bean.updateNum_Status(tbNo, partCode, 1);
            }
        }
        // Stock books are written here, once all rows have passed validation.
        um.execute();

        // 如果单据为云仓单据且为异步调用，处理到同步队列中
        if (isCsmCWCode && isAsync) {
            RemoteSyncQueueData data = new RemoteSyncQueueData();
            DataSet dataIn = new DataSet().appendDataSet(cdsTranB);
            dataIn.head().setValue("TBDate_", cdsTranH.getFastDate("TBDate_"));
            data.setSrcTB(TBType.AE);
            data.setData(dataIn);
            data.setConsumerType(RemoteSyncQueueData.ConsumerType.Finish);
            QueueUpdatePartStock queue = Application.getBean(QueueUpdatePartStock.class);
            queue.appendToLocal(this, data);
        }

        //更新状态档
        cdsTranH.edit();
        cdsTranH.setValue("Status_", 1);
        cdsTranH.setValue("Final_", true);
        cdsTranH.setValue("SyncStatus_", 0);
        cdsTranH.setValue("UpdateUser_", getUserCode());
        cdsTranH.setValue("UpdateDate_", new Datetime());
        cdsTranH.setValue("TOriAmount_", fOriAmount);
        this.UpdateAmount(cdsTranH.getString("DeptCode_"), -cdsTranH.getDouble("TOriAmount_"));
        cdsTranH.post();

        SyncERP sync = new SyncERP(this);
        DataSet dsErp = new DataSet();
        dsErp.head().copyValues(cdsTranH.current());
        dsErp.appendDataSet(cdsTranB);
        sync.upload(dataIn(), "TranAE", dsErp);

        //跨月进行库存回算
        if (cdsTranH.getFastDate("TBDate_").subtract(Datetime.DateType.Month, new FastDate()) < 0) {
            MessageGroup group = new MessageGroup(this, Lang.as("盘点单跨月生效库存回算") + tbNo);
            QueueAutoTBCalStock queue = SpringBean.get(QueueAutoTBCalStock.class);
            group.addItem(queue.getToLocal(this, DataRow.of("TBNo_", tbNo)));
            group.start();
        }

        String tempStr = String.format(Lang.as("%s 确认了草稿状态的盘点单据 %s"), this.getSession().getUserName(), tbNo);
        HistoryLevel.Year1.append(this, tempStr);

        // Finish plugins run last, after posting and logging, still inside the caller's
        // transaction, with the original dataIn.
        List<Plugin_TAppTranAE_UpdateStatus1> plugins = PluginFactory.getPlugins(this, Plugin_TAppTranAE_UpdateStatus1.class);
        for (Plugin_TAppTranAE_UpdateStatus1 item : plugins) {
            item.UpdateStatus1_afterPost(this, cdsTranH, cdsTranB, dataIn());
        }
        return true;
    }

    private boolean UpdateStatus3(MysqlQuery cdsTranH, MysqlQuery cdsTranB, String ATBNo) throws TBNoNotFindException, DataValidateException {
        // Voids a draft. A repeat void is refused, and so is a finished bill (Final_ true), which
        // must be cancelled first.
        this.OpenTranDetail(cdsTranH, cdsTranB, ATBNo, false);

        if (cdsTranH.getInt("Status_") == -1) {
            throw new DataValidateException(Lang.as("不可以重复作废单据！"));
        }
        if (cdsTranH.getBoolean("Final_")) {
            throw new DataValidateException(Lang.as("您不可以直接作废已生效的单据！"));
        }
        // Status_ becomes -1, then the bill's lot-number records are deleted, so a voided draft
        // leaves no lot entries behind.
        cdsTranH.edit();
        cdsTranH.setValue("Status_", -1);
        cdsTranH.setValue("SyncStatus_", 0);
        cdsTranH.setValue("UpdateUser_", getUserCode());
        cdsTranH.setValue("UpdateDate_", new Datetime());
        cdsTranH.post();
        //删除相应的批号
        LotNo_AE bean = Application.getBean(this, LotNo_AE.class);
        bean.delete(this, ATBNo);

        String tempStr = String.format(Lang.as("%s 作废了草稿状态的盘点单据 %s"), this.getSession().getUserName(), ATBNo);
        HistoryLevel.Year1.append(this, tempStr);
        return true;
    }

    // 创建汇总仓库盘点单H
    private void CreateH(String AWHCode, String ADeptCode, Variant ATBNo) {
        // setMaximum(0) opens TranC2H with no rows, which gives an empty writable dataset to
        // append the new head into.
        BuildQuery f = new BuildQuery(this);
        f.byField("CorpNo_", this.getCorpNo());
        f.setMaximum(0);
        f.add("select * ");
        f.add("from %s ", "TranC2H");
        f.open();
        // The new number is written into the caller's Variant, so the following CreateB calls
        // attach rows to this head.
        String tbNo = BuildTBNo.CreateOfTB(this, TBType.AE);
        ATBNo.setValue(tbNo);
        f.dataSet().append();
        f.dataSet().setValue("ID_", Utils.newGuid());
        f.dataSet().setValue("CorpNo_", this.getCorpNo());
        // The head is dated today and starts as an unfinished draft in CNY with rate 1 and a zero
        // total.
        f.dataSet().setValue("TBDate_", new FastDate());
        f.dataSet().setValue("WHCode_", AWHCode);
        f.dataSet().setValue("Currency_", "CNY");
        f.dataSet().setValue("ExRate_", 1);
        f.dataSet().setValue("TOriAmount_", 0);
        f.dataSet().setValue("Tax_", 0);
        f.dataSet().setValue("PayType_", 1);
        f.dataSet().setValue("DeptCode_", ADeptCode);
        f.dataSet().setValue("SalesCode_", this.getUserCode());
        f.dataSet().setValue("Status_", 0);
        f.dataSet().setValue("Final_", false);
        f.dataSet().setValue("TB_", TBType.AE.name());
        f.dataSet().setValue("TBNo_", tbNo);
        f.dataSet().setValue("AppUser_", this.getUserCode());
        f.dataSet().setValue("AppDate_", new Datetime());
        f.dataSet().setValue("UpdateUser_", this.getUserCode());
        f.dataSet().setValue("UpdateDate_", new Datetime());
        f.dataSet().setValue("UpdateKey_", Utils.newGuid());
        f.dataSet().post();
    }

    // 创建汇总仓库盘点单B
    private void CreateB(String ATBNo, String AWHCode, String APartCode, String ADesc,
                         String ASpec, String AUnit, Integer AIt, Double AInUp, double AStock) {
        // Opens TranC2B empty, like CreateH, and appends one draft row with counted stock equal to
        // book stock, so Num_ and OriAmount_ start at 0.
        BuildQuery f = new BuildQuery(this);
        f.setMaximum(0);
        f.add("select * ");
        f.add("from %s ", "TranC2B");
        MysqlQuery ds = f.open();

        ds.append();
        ds.setValue("CorpNo_", this.getCorpNo());
        ds.setValue("TBNo_", ATBNo);
        ds.setValue("It_", AIt);
        ds.setValue("CWCode_", AWHCode);
        ds.setValue("PartCode_", APartCode);
        ds.setValue("Desc_", ADesc);
        ds.setValue("Spec_", ASpec);
        ds.setValue("Unit_", AUnit);
        ds.setValue("Num_", 0);
        ds.setValue("SpareNum_", 0);
        ds.setValue("CostUP_", AInUp);
        ds.setValue("OriUP_", AInUp);
        ds.setValue("OriAmount_", 0);
        ds.setValue("Final_", false);
        ds.setValue("NewStock_", AStock);
        ds.setValue("CurStock_", AStock);
        ds.setValue("UpdateKey_", Utils.newGuid());
        ds.post();
    }

    //按导入数据生成盘点单并生效
    public boolean appendInventory() throws DataException {
        try (Transaction tx = new Transaction(this)) {
            // 准备参数
            DataSet dataIn = dataIn();
            // Incoming rows are grouped by their ASIN column value, which is then used as the part
            // code.
            Map<String, List<DataRow>> partMap = dataIn.records().stream().collect(
                    Collectors.groupingBy(e -> e.getString("ASIN")));
            // A freshly built number that already has a head aborts the import before any row is
            // written.
            String tbNo = BuildTBNo.CreateOfTB(this, TBType.AE);
            EntityOne<Tranc2hEntity> entityH = EntityOne.open(this, Tranc2hEntity.class, tbNo);
            if (entityH.isPresent()) {
                throw new DataValidateException(String.format(Lang.as("%s-盘点单号已存在，请重新导入"), tbNo));
            }

            EntityMany<Tranc2bEntity> entityB = EntityMany.open(this, Tranc2bEntity.class, tbNo);
            List<Tranc2bEntity> addListb = new ArrayList<>();
            AtomicInteger index = new AtomicInteger();
            // A warehouse is included for a part when at least one grouped row has a non-empty
            // value in that warehouse's column; its quantity is the sum of that column over the
            // group.
            for (String partCode : partMap.keySet()) {
                List<DataRow> list = partMap.get(partCode);
                String ukCwCode = "";
                String euCwCode = "";
                String usCwCode = "";
                String yanCwCode = "";
                for (DataRow data : list) {
                    if (!Utils.isEmpty(data.getString(Lang.as("UK总库存")))) {
                        ukCwCode = Lang.as("英国海外仓");
                    }
                    if (!Utils.isEmpty(data.getString("EU"))) {
                        euCwCode = Lang.as("欧洲海外仓");
                    }
                    if (!Utils.isEmpty(data.getString("US"))) {
                        usCwCode = Lang.as("美国海外仓");
                    }
                    if (!Utils.isEmpty(data.getString(Lang.as("阿梅姐库存")))) {
                        yanCwCode = Lang.as("阿梅仓");
                    }
                }
                // Each target warehouse is looked up for current stock and price. A part missing
                // from PartInfo throws PartNotFindException and aborts the import.
                DataSet ukDs = getPartByCwCode(partCode, ukCwCode);
                DataSet euDs = getPartByCwCode(partCode, euCwCode);
                DataSet esDs = getPartByCwCode(partCode, usCwCode);
                DataSet yanDs = getPartByCwCode(partCode, yanCwCode);
                double ukNum = list.stream().mapToDouble(item -> item.getDouble(Lang.as("UK总库存"))).sum();
                double euNum = list.stream().mapToDouble(item -> item.getDouble("EU")).sum();
                double esNum = list.stream().mapToDouble(item -> item.getDouble("US")).sum();
                double yanNum = list.stream().mapToDouble(item -> item.getDouble(Lang.as("阿梅姐库存"))).sum();

                //英国海外仓盘点单单身
                if (!Utils.isEmpty(ukCwCode)) {
                    // The shared counter numbers lines continuously across all parts and
                    // warehouses, starting at 1.
                    Tranc2bEntity tranc2b = addTranAE(tbNo, ukCwCode, ukDs.current(), ukNum, index.addAndGet(1));
                    addListb.add(tranc2b);
                }
                //欧洲海外仓盘点单单身
                if (!Utils.isEmpty(euCwCode)) {
                    Tranc2bEntity tranc2b = addTranAE(tbNo, euCwCode, euDs.current(), euNum, index.addAndGet(1));
                    addListb.add(tranc2b);
                }
                //美国海外仓盘点单单身
                if (!Utils.isEmpty(usCwCode)) {
                    Tranc2bEntity tranc2b = addTranAE(tbNo, usCwCode, esDs.current(), esNum, index.addAndGet(1));
                    addListb.add(tranc2b);
                }
                //第四个仓库盘点单单身
                if (!Utils.isEmpty(yanCwCode)) {
                    Tranc2bEntity tranc2b = addTranAE(tbNo, yanCwCode, yanDs.current(), yanNum, index.addAndGet(1));
                    addListb.add(tranc2b);
                }

            }
            // All body rows are inserted in one call before the head exists; the head total is
            // then summed over entityB.
            entityB.insert(addListb);

            // 创建盘点单表头
            double toriAmount = entityB.stream().mapToDouble(item -> item.getOriAmount_()).sum();
            double newToriAmount = toriAmount;
            // The head takes the corporation's default warehouse and the default department for
            // AE. The department stays blank when the option service fails.
            entityH.orElseInsert(item -> {
                item.setTB_(TBType.AE.name());
                item.setTBNo_(tbNo);
                item.setTBDate_(new FastDate());
                item.setID_(Utils.newGuid());
                item.setWHCode_(DefaultCWCode.getString(this));
                item.setStatus_(0);
                item.setPayType_(1);
                item.setCurrency_("CNY");
                item.setExRate_(1.0);
                item.setTOriAmount_(newToriAmount);
                item.setFinal_(false);
                item.setTax_(0.0);
                String deptCode = "";
                ServiceSign opt = AdminServices.TAppTBOptions.DeptDefault
                        .callLocal(this, DataRow.of("TB_", TBType.AE.name(), "TBName_", Lang.as("盘点单")));
                if (opt.isOk()) {
                    deptCode = opt.dataOut().head().getString("DeptCode_");
                }
                item.setDeptCode_(deptCode);
            });
            MysqlQuery dsH = new MysqlQuery(this);
            MysqlQuery dsB = new MysqlQuery(this);
            // The new bill is finished immediately, in the same transaction. A failure there rolls
            // back the imported rows with it, because commit is never reached.
            this.UpdateStatus1(dsH, dsB, tbNo);
            tx.commit();
            this.dataOut().head().setValue("TBNo_", tbNo);
        }
        return true;
    }

    //记录TranAE明细表
    private Tranc2bEntity addTranAE(String tbNo, String cwCode, DataRow ds, double num, Integer it) {
        // Builds one body row from a part and stock row. With a count of 12, stock 10 and InUP_ 3,
        // it gives Num_ 2, CurStock_ 10, NewStock_ 12 and OriAmount_ 6.
        Tranc2bEntity tranc2b = new Tranc2bEntity();
        tranc2b.setCorpNo_(this.getCorpNo());
        tranc2b.setTBNo_(tbNo);
        tranc2b.setPartCode_(ds.getString("Code_"));
        tranc2b.setDesc_(ds.getString("Desc_"));
        tranc2b.setSpec_(ds.getString("Spec_"));
        tranc2b.setUnit_(ds.getString("Unit_"));
        tranc2b.setIt_(it);
        tranc2b.setNum_(num - ds.getDouble("Stock_"));
        tranc2b.setSpareNum_(0.0);
        tranc2b.setCostUP_(0.0);
        tranc2b.setCWCode_(cwCode);
        tranc2b.setFinal_(false);
        tranc2b.setUpdateKey_(Utils.newGuid());
        tranc2b.setCurStock_(ds.getDouble("Stock_"));
        tranc2b.setNewStock_(num);
        tranc2b.setOriUP_(ds.getDouble("InUP_"));
        tranc2b.setOriAmount_(ds.getDouble("InUP_") * tranc2b.getNum_());
        return tranc2b;
    }

    //获取商品
    private DataSet getPartByCwCode(String partCode, String cwCode) throws PartNotFindException {
        // Reads the part with its current-month stock in one warehouse. The left join keeps the
        // part when it has no stock row there.
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select pi.Code_,pi.Desc_,pi.Spec_,pi.Unit_,pi.InUP_,pi.CostUP_,sn.Stock_ from %s pi", "PartInfo");
        ds.add("left join %s sn on pi.CorpNo_=sn.CorpNo_ and pi.Code_=sn.PartCode_ and sn.CWCode_='%s' and sn.YM_='%s'", "StockNum", cwCode, new Datetime().getYearMonth());
        ds.addWhere().eq("pi.CorpNo_", this.getCorpNo()).eq("pi.Code_", partCode).build();
        ds.openReadonly();
        if (ds.eof()) {
            throw new PartNotFindException(partCode);
        }
        return ds;
    }

    /**
     * 复制盘点单明细
     * DataRow [TBNo_(TBNo_),It_(It_)]
     */
    public DataSet copyBody(IHandle handle, DataRow dataIn) throws DataValidateException {
        // Duplicates one body line directly after itself. Both the bill number and the line number
        // are required.
        DataValidateException.stopRun(Lang.as("盘点单单身不允许为空！"), !dataIn.hasValue("TBNo_"));
        DataValidateException.stopRun(Lang.as("单身序号不允许为空！"), !dataIn.hasValue("It_"));
        String tbNo = dataIn.getString("TBNo_");
        int it = dataIn.getInt("It_");

        try (Transaction tx = new Transaction(handle)) {
            //单身
            MysqlQuery ds = new MysqlQuery(handle);
            ds.add("select * from %s ", "TranC2B");
            ds.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TBNo_", tbNo).build();
            ds.add("and It_='%s'", it);
            ds.open();
            DataValidateException.stopRun(Lang.as("单身不存在"), ds.eof());

            //后续如果序号存在则全部+1
            MysqlQuery items = new MysqlQuery(this);
            items.add("select * from %s ", "TranC2B");
            items.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TBNo_", tbNo).build();
            items.add("and It_>'%s'", it);
            items.add("order by It_ desc");
            items.open();
            while (items.fetch()) {
                items.edit();
                items.setValue("It_", items.getInt("It_") + 1);
                items.post();
            }

            //复制原单身
            DataRow originItem = ds.current();
            ds.append();
            ds.copyRecord(originItem, ds.fields());
            ds.setValue("It_", it + 1);
            //账面数量重置为0，实盘数量置为1
            ds.setValue("CurStock_", 0).setValue("NewStock_", 1);
            ds.setValue("Num_", 1).setValue("LotNo_", "").setValue("ProductCode_", "");
            ds.post();

            tx.commit();
        }
        return new DataSet().setState(1);
    }

    /**
     * 根据日期和仓别生成盘点报告单
     */
    public DataSet appendReport(IHandle handle, DataRow headIn) throws DataValidateException {
        // Builds count report rows for one date and warehouse. Each row records current stock,
        // with counted stock 0, plus the inbound and outbound movement totals after that date.
        DataValidateException.stopRun(Lang.as("日期不允许为空！"), !headIn.hasValue("TBDate_"));
        DataValidateException.stopRun(Lang.as("仓别不允许为空！"), !headIn.hasValue("CWCode_"));

        FastDate tbDate = headIn.getFastDate("TBDate_");
        String cwCode = headIn.getString("CWCode_");
        try (Transaction tx = new Transaction(handle)) {
            //取出库存不为零的商品
            MysqlQuery cdsTmp = new MysqlQuery(handle);
            cdsTmp.add("select s.PartCode_,s.Stock_");
            cdsTmp.add("from %s s inner join %s p on s.CorpNo_=p.CorpNo_ and s.PartCode_=p.Code_ ", "StockNum", "PartInfo");
            SqlWhere where = cdsTmp.addWhere();
            where.eq("s.CorpNo_", this.getCorpNo()).eq("s.YM_", new Datetime().getYearMonth());
            if (headIn.hasValue("PartCode_")) {
                where.eq("s.PartCode_", headIn.getString("PartCode_"));
            }
            where.eq("s.CWCode_", cwCode).neq("s.Stock_", 0).neq("p.Classify_", 1).build();
            cdsTmp.add("order by p.Brand_,p.Class1_,p.Class2_,p.Class3_,p.Desc_,p.Spec_");
            cdsTmp.openReadonly();

            //准备类别
            headIn.setValue("TBDate_From", tbDate.inc(Datetime.DateType.Day, 1));
            headIn.setValue("TBDate_To", new Datetime());
            // Each listed bill type gets a chk flag set in headIn to request that type from the
            // in/out search service, limited to final bills.
            String tbType = "AB,AD,AO,BG,BC,BE,BA,BO,BI,AG,AI,AH,BR,AE,AL";
            String[] tbTypes = tbType.split(",");
            for (String tb : tbTypes) {
                headIn.setValue("chk" + tb, true);
            }
            headIn.setValue("CWCode_", cwCode);
            headIn.setValue("Final_", true);
            if (headIn.hasValue("PartCode_")) {
                headIn.setValue("PartCode_", headIn.getString("PartCode_"));
            }

            //准备服务
            ServiceSign svr = StockServices.TAppStockInOut.Search.callLocal(this, headIn);
            if (svr.isFail()) {
                throw new DataValidateException(svr.dataOut().message());
            }

            //生成盘点报告单号
            String date = new Datetime().format("yyMMdd");
            MysqlQuery max = new MysqlQuery(handle);
            max.add("select max(report_no_) as report_no_ from %s", "t_stock_check_report");
            max.add("where corp_no_='%s' and report_no_ like '%s%%'", handle.getCorpNo(), date);
            max.open();
            int lastNo = 1;
            if (!Utils.isEmpty(max.getString("report_no_"))) {
                lastNo = Integer.parseInt(max.getString("report_no_").substring(max.getString("report_no_").length() - 4)) + 1;
            }
            String boxNo = "000" + lastNo;
            String reportNo = date + boxNo.substring(boxNo.length() - 4);

            //汇总各商品的进出数量，并记录库存变更明细
            DataSet dataOut = svr.dataOut();
            DataSet dataIn = new DataSet();
            while (dataOut.fetch()) {
                String tb = dataOut.getString("TB_");
                String partCode = dataOut.getString("PartCode_");
                if (cdsTmp.locate("PartCode_", partCode)) {
                    if (dataIn.locate("PartCode_", partCode)) {
                        // Types in the first group add Num_ to inNum and types in the second add
                        // OutNum_ to outNum. AH and AL add both, with the direction taken from the
                        // sign of Num_. Any other type throws.
                        switch (TBType.of(tb)) {
                            case AB:
                            case AD:
                            case AO:
                            case AI:
                            case AG:
                            case AE:
                                //type 为 true 表示入库
                                dataIn.setValue("inNum", dataOut.getDouble("Num_") + dataIn.getDouble("inNum"));
                                dataOut.setValue("type", true);
                                break;
                            case BC:
                            case BG:
                            case BE:
                            case BA:
                            case BO:
                            case BI:
                            case BR:
                                dataIn.setValue("outNum", dataOut.getDouble("OutNum_") + dataIn.getDouble("outNum"));
                                dataOut.setValue("type", false);
                                break;
                            case AH:
                            case AL:
                                dataIn.setValue("inNum", dataOut.getDouble("Num_") + dataIn.getDouble("inNum"));
                                dataIn.setValue("outNum", dataOut.getDouble("OutNum_") + dataIn.getDouble("outNum"));
                                dataOut.setValue("type", dataOut.getDouble("Num_") > 0);
                                break;
                            default:
                                throw new DataValidateException(Lang.as("该单别不支持！"));
                        }
                    } else {
                        dataIn.append();
                        dataIn.setValue("PartCode_", partCode);
                        switch (TBType.of(tb)) {
                            case AB:
                            case AD:
                            case AO:
                            case AI:
                            case AG:
                            case AE:
                                //type 为 true 表示入库
                                dataIn.setValue("inNum", dataOut.getDouble("Num_"));
                                dataOut.setValue("type", true);
                                break;
                            case BC:
                            case BG:
                            case BE:
                            case BA:
                            case BO:
                            case BI:
                            case BR:
                                dataIn.setValue("outNum", dataOut.getDouble("OutNum_"));
                                dataOut.setValue("type", false);
                                break;
                            case AH:
                            case AL:
                                dataIn.setValue("inNum", dataOut.getDouble("Num_"));
                                dataIn.setValue("outNum", dataOut.getDouble("OutNum_"));
                                dataOut.setValue("type", dataOut.getDouble("Num_") > 0);
                                break;
                            default:
                                throw new DataValidateException(Lang.as("该单别不支持！"));
                        }
                    }

                    //在对盘点报告单明细进行记录时首先判断是否已经生成过盘点单或着是已经删除
                    EntityMany<StockCheckReportEntity> entityOne = EntityMany.open(
                            handle, StockCheckReportEntity.class, (Consumer<SqlWhere>) where11 -> {
                                where11.eq("tb_date_", tbDate);
                                where11.eq("part_code_", partCode);
                                where11.eq("cw_code_", cwCode);
                            });
                    boolean choose = true;
                    if (entityOne.isPresent()) {
                        for (StockCheckReportEntity entity : entityOne) {
                            choose = entity.getStatus_() != 0;
                        }
                    }

                    String tbNo = dataOut.getString("TBNo_");
                    String it = dataOut.getString("It_");
                    EntityMany<StockChangeDetailEntity> entity = EntityMany.open(
                            handle, StockChangeDetailEntity.class, reportNo, tbNo, it);
                    // A change-detail row is written once per report, bill and line. Its Num_ is
                    // Num_ plus OutNum_ from the movement row.
                    if (entity.isEmpty() && choose) {
                        entity.insert(item -> {
                            item.setReport_no_(reportNo);
                            item.setTb_date_(dataOut.getFastDate("TBDate_"));
                            item.setTbno_(tbNo);
                            item.setIt_(Integer.valueOf(it));
                            item.setPart_code_(partCode);
                            item.setCw_code_(cwCode);
                            item.setType_(dataOut.getBoolean("type"));
                            item.setNum_(dataOut.getDouble("Num_") + dataOut.getDouble("OutNum_"));
                        });
                    }
                }
            }

            //生成盘点报告单明细
            while (cdsTmp.fetch()) {
                String partCode = cdsTmp.getString("PartCode_");
                EntityMany<StockCheckReportEntity> entityOne = EntityMany.open(
                        handle, StockCheckReportEntity.class, (Consumer<SqlWhere>) where11 -> {
                            where11.eq("tb_date_", tbDate);
                            where11.eq("part_code_", partCode);
                            where11.eq("cw_code_", cwCode);
                        });
                boolean choose = true;
                if (entityOne.isPresent()) {
                    for (StockCheckReportEntity entity : entityOne) {
                        choose = entity.getStatus_() != 0;
                    }
                }
                if (choose) {
                    entityOne.insert(item -> {
                        item.setReport_no_(reportNo);
                        item.setTb_date_(tbDate);
                        item.setPart_code_(partCode);
                        item.setCw_code_(cwCode);
                        item.setWork_date_(new FastDate());
                        item.setCur_stock_(cdsTmp.getDouble("Stock_"));
                        item.setRea_stock_(0.0);
                        item.setNum_(Utils.roundTo(item.getRea_stock_() - item.getCur_stock_(), -4));
                        if (dataIn.locate("PartCode_", partCode)) {
                            item.setIn_num_(dataIn.getDouble("inNum"));
                            item.setOut_num_(dataIn.getDouble("outNum"));
                        }
                        item.setStatus_(0);
                        item.setTbno_("");
                    });
                }
            }
            tx.commit();
        }

        return new DataSet().setState(1);
    }

    /**
     * 查询盘点报告单
     */
    public DataSet searchReport(IHandle handle, DataRow headIn) throws DataValidateException {
        // Both date ranges are limited to 365 days. The check runs before the query is built, so
        // both pairs are read even when not filtered on.
        Datetime tbDateTo = headIn.getDatetime("TBDate_To");
        Datetime tbDateFrom = headIn.getDatetime("TBDate_From");
        DataValidateException.stopRun(Lang.as("只允许查询一年内的记录！"), tbDateTo.subtract(Datetime.DateType.Day, tbDateFrom) > 365);

        Datetime tbWorkDateTo = headIn.getDatetime("WorkDate_To");
        Datetime tbWorkDateFrom = headIn.getDatetime("WorkDate_From");
        DataValidateException.stopRun(Lang.as("只允许查询一年内的记录！"), tbWorkDateTo.subtract(Datetime.DateType.Day, tbWorkDateFrom) > 365);
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select s.report_no_,s.tb_date_,s.part_code_,s.cw_code_,s.work_date_,s.cur_stock_,s.rea_stock_,s.num_,");
        ds.add("s.in_num_,s.out_num_,s.tbno_,p.Desc_,p.Spec_,p.Unit_,p.Class1_,p.Class2_,p.Class3_,p.Brand_,s.status_");
        ds.add("from %s s", "t_stock_check_report");
        ds.add("inner join %s p on s.corp_no_=p.CorpNo_ and s.part_code_=p.Code_", "PartInfo");
        SqlWhere where = ds.addWhere();
        where.eq("s.corp_no_", handle.getCorpNo());
        // The search text is ORed across part code, description and spec inside one AND group, so
        // it combines with the other filters.
        SqlWhere search = where.AND();
        if (headIn.hasValue("SearchText_")) {
            search.like("s.part_code_", headIn.getString("SearchText_"), SqlWhere.LinkOptionEnum.All)
                    .or().like("p.Desc_", headIn.getString("SearchText_"), SqlWhere.LinkOptionEnum.All)
                    .or().like("p.Spec_", headIn.getString("SearchText_"), SqlWhere.LinkOptionEnum.All);
        }
        if (headIn.hasValue("TBDate_From")) {
            where.between("s.tb_date_", tbDateFrom, tbDateTo);
        }
        if (headIn.hasValue("WorkDate_From")) {
            where.between("s.work_date_", tbWorkDateFrom, tbWorkDateTo);
        }
        if (headIn.hasValue("Class1_")) {
            where.eq("p.Class1_", headIn.getString("Class1_"));
        }
        if (headIn.hasValue("Class2_")) {
            where.eq("p.Class2_", headIn.getString("Class2_"));
        }
        if (headIn.hasValue("Class3_")) {
            where.eq("p.Class3_", headIn.getString("Class3_"));
        }
        if (headIn.hasValue("Brand_")) {
            where.eq("p.Brand_", headIn.getString("Brand_"));
        }
        if (headIn.hasValue("CWCode_")) {
            where.eq("s.cw_code_", headIn.getString("CWCode_"));
        }
        // StockIndex_ 1 keeps rows with non-zero book stock; 2 keeps only negative book stock.
        if (headIn.hasValue("StockIndex_")) {
            if (headIn.getInt("StockIndex_") == 1) {
                where.neq("s.cur_stock_", 0);
            }
            if (headIn.getInt("StockIndex_") == 2) {
                where.lt("s.cur_stock_", 0);
            }
        }
        if (headIn.hasValue("Status_")) {
            where.eq("s.status_", headIn.getInt("Status_"));
        }
        if (headIn.hasValue("ReportNo_")) {
            where.eq("s.report_no_", headIn.getString("ReportNo_"));
        }
        if (headIn.hasValue("MaxRecord_")) {
            where.sqlText().setMaximum(headIn.getInt("MaxRecord_"));
        }
        where.build();
        ds.add("order by s.work_date_,s.tb_date_");
        ds.openReadonly();
        return ds.setState(1);
    }

    /**
     * 修改实盘数量或状态
     */
    public DataSet updateReaStock(IHandle handle, DataSet dataIn) throws DataValidateException {
        // Each row is located by report number, date, part and warehouse, and a missing row
        // throws.
        while (dataIn.fetch()) {
            //准备
            String reportNo = dataIn.getString("report_no_");
            String tbDate = dataIn.getString("tb_date_");
            String partCode = dataIn.getString("part_code_");
            String cwCode = dataIn.getString("cw_code_");

            //修改数据
            EntityOne<StockCheckReportEntity> entity = EntityOne.open(handle, StockCheckReportEntity.class, reportNo, tbDate, partCode, cwCode);
            entity.isEmptyThrow(() -> new DataValidateException(String.format(Lang.as("找不到记账日期为 %s 商品编号为 %s 仓别为 %s 的盘点报告单明细"),
                    tbDate, partCode, cwCode)));
            // A status_ in the head sets that status on every listed row. Otherwise rea_stock_ is
            // stored and Num_ is recomputed to four decimals, for example counted 5 against book 8
            // gives -3.
            entity.update(item -> {
                if (dataIn.head().hasValue("status_")) {
                    item.setStatus_(dataIn.head().getInt("status_"));
                } else {
                    item.setRea_stock_(dataIn.getDouble("rea_stock_"));
                    item.setNum_(Utils.roundTo(item.getRea_stock_() - item.getCur_stock_(), -4));
                }
            });
        }

        return new DataSet().setState(1);
    }

    /**
     * 生成盘点单
     */
    public DataSet createAE(IHandle handle, DataSet dataIn) throws DataValidateException {
        // Turns selected report rows into draft AE bills, one bill per distinct report date. A
        // department is required.
        String deptCode = dataIn.head().getString("DeptCode_");
        DataValidateException.stopRun(Lang.as("部门不允许为空！"), Utils.isEmpty(deptCode));
        try (Transaction tx = new Transaction(handle)) {
            // Sorting by date groups rows of the same date together, so one head is opened per
            // date as the loop walks them.
            dataIn.setSort("tb_date_");
            dataIn.first();
            String lastTBDate = "";
            int it = 1;
            String tbNo = "";
            while (dataIn.fetch()) {
                //准备和提取数据
                String ReportNo = dataIn.getString("report_no_");
                String tbDate = dataIn.getString("tb_date_");
                String partCode = dataIn.getString("part_code_");
                String cwCode = dataIn.getString("cw_code_");
                EntityOne<StockCheckReportEntity> entity = EntityOne.open(handle, StockCheckReportEntity.class, ReportNo, tbDate, partCode, cwCode);
                entity.isEmptyThrow(() -> new DataValidateException(String.format(Lang.as("找不到盘点报告单号为 %s 记账日期为 %s 商品编号为 %s 仓别为 %s 的盘点报告单明细"),
                        ReportNo, tbDate, partCode, cwCode)));

                //判断库存变化明细是否已经生成过盘点单
                if (!Utils.isEmpty(entity.get().getTbno_())) {
                    throw new DataValidateException(Lang.as("存在已生成盘点单的明细，请不要重复生成！"));
                }

                //判断库存变化明细是否已经作废
                if (entity.get().getStatus_() == -1) {
                    throw new DataValidateException(Lang.as("存在不需生成盘点单的明细，请重新选择！"));
                }

                //如果记账日期和上一记账日期不同则创建单据头并且将单据的it复位
                if (Utils.isEmpty(lastTBDate) || !lastTBDate.equals(tbDate)) {
                    tbNo = BuildTBNo.CreateOfTB(this, TBType.AE);
                    String tbNo1 = tbNo;
                    EntityOne<Tranc2hEntity> entityH = EntityOne.open(handle, Tranc2hEntity.class, tbNo1);
                    entityH.isPresentThrow(() -> new DataValidateException(String.format(Lang.as("盘点单 %s 已存在！"), tbNo1)));

                    entityH.orElseInsert(item -> {
                        item.setID_(Utils.newGuid());
                        item.setTB_(TBType.AE.name());
                        item.setTBNo_(tbNo1);
                        item.setTBDate_(new FastDate(tbDate));
                        item.setWHCode_(cwCode);
                        item.setSalesCode_(this.getUserCode());
                        item.setDeptCode_(deptCode);
                        item.setCurrency_("CNY");
                        item.setTOriAmount_(0.0);
                        item.setExRate_(1.0);
                        item.setTax_(0.0);
                        item.setStatus_(0);
                        item.setPayType_(1);
                        item.setType_(Tranc2hEntity.TypeEnum.盘点报告生成);
                        item.setFinal_(false);
                        item.setManageNo_(entity.get().getReport_no_());
                        item.setRemark_(Lang.as("由盘点报告单生成"));
                    });
                    it = 1;
                }

                //单号不允许为空
                DataValidateException.stopRun(Lang.as("单号不允许为空！"), Utils.isEmpty(tbNo));

                //获取商品信息
                EntityOne<PartinfoEntity> entityPart = EntityOne.open(handle, PartinfoEntity.class, partCode);
                entityPart.isEmptyThrow(() -> new DataValidateException(String.format(Lang.as("商品编号 %s 不存在！"), partCode)));

                //生成盘点单并且将此条盘点单明细的数据保存至报告单明细中
                String tbNo1 = tbNo;
                int it1 = it;
                // Book and counted stock are moved back to the report date by removing later
                // movements. With book 100, counted 90, in 20 and out 5, this gives CurStock_ 85
                // and NewStock_ 75, so Num_ is -10.
                double curStock = Utils.roundTo(entity.get().getCur_stock_() - entity.get().getIn_num_() + entity.get().getOut_num_(), -4);
                double newStock = Utils.roundTo(entity.get().getRea_stock_() - entity.get().getIn_num_() + entity.get().getOut_num_(), -4);
                // it is incremented as the key is built; it1 keeps the value used for this row.
                EntityOne<Tranc2bEntity> entityB = EntityOne.open(handle, Tranc2bEntity.class, tbNo1, String.valueOf(it++));
                entityB.isPresentThrow(() -> new DataValidateException(String.format(Lang.as("盘点单 %s-%s 已存在！"), tbNo1, it1)));
                entityB.orElseInsert(item -> {
                    item.setTBNo_(tbNo1);
                    item.setIt_(it1);
                    item.setPartCode_(partCode);
                    item.setDesc_(entityPart.get().getDesc_());
                    item.setSpec_(entityPart.get().getSpec_());
                    item.setUnit_(entityPart.get().getUnit_());
                    item.setCurStock_(curStock);
                    item.setNewStock_(newStock);
                    item.setNum_(Utils.roundTo(newStock - curStock, -4));
                    item.setCWCode_(cwCode);
                    // A non-zero OriUP_ of 0.01 lets these rows pass the zero-price check in
                    // UpdateStatus1.
                    item.setOriUP_(0.01);
                    item.setSpareNum_(0.0);
                    item.setCostUP_(0.0);
                    item.setFinal_(false);
                });

                // The report row is marked Status_ 1 and linked to the bill, which blocks
                // generating it a second time.
                entity.update(item -> {
                    item.setStatus_(1);
                    //记录产生了盘点单
                    item.setTbno_(tbNo1);
                });

                lastTBDate = tbDate;
            }
            tx.commit();
        }

        return new DataSet().setState(1);
    }

    /**
     * 查询库存变化记录
     */
    public DataSet searchStockChangeDetail(IHandle handle, DataRow headIn) throws DataValidateException {
        // Lists change-detail rows for one report, part and warehouse, filtered by direction:
        // type_ true is inbound.
        DataValidateException.stopRun(Lang.as("盘点报告单号为空！"), !headIn.hasValue("report_no_"));
        DataValidateException.stopRun(Lang.as("料号为空！"), !headIn.hasValue("part_code_"));
        DataValidateException.stopRun(Lang.as("仓别为空！"), !headIn.hasValue("cw_code_"));

        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select s.report_no_,s.tb_date_,s.part_code_,s.cw_code_,s.tbno_,s.it_,s.num_,");
        ds.add("p.Desc_,p.Spec_,p.Unit_");
        ds.add("from %s s", "t_stock_change_detail");
        ds.add("inner join %s p on s.corp_no_=p.CorpNo_ and s.part_code_=p.Code_", "PartInfo");
        SqlWhere where = ds.addWhere();
        where.eq("s.corp_no_", handle.getCorpNo()).eq("s.report_no_", headIn.getString("report_no_"));
        where.eq("s.part_code_", headIn.getString("part_code_")).eq("s.cw_code_", headIn.getString("cw_code_"));
        where.eq("s.type_", headIn.getBoolean("type_"));
        where.build();
        ds.openReadonly();
        return ds.setState(1);
    }

    //修改工作流及单据状态为草稿状态
    public boolean updateFlowH_B() throws TBNoNotFindException, DataValidateException {
        // Returns a workflow-pending bill to draft. The workflow records are reset first, then the
        // head status.
        DataRow headIn = this.dataIn().head();
        //单号
        String tbNo = headIn.getString("TBNo_");
        if (Utils.isEmpty(tbNo)) {
            throw new DataValidateException(Lang.as("单号不允许为空"));
        }

        //修改工作流的状态和生效状态为草稿状态
        WorkflowConfig.updateFlowH_B(this, tbNo);

        //修改汇总单表头的状态
        EntityOne<Tranc2hEntity> c2h = EntityOne.open(this, Tranc2hEntity.class, tbNo);
        c2h.isEmptyThrow(() -> new TBNoNotFindException(tbNo));
        // A bill that is already confirmed cannot be reset. The check runs after
        // WorkflowConfig.updateFlowH_B has already been called.
        if (c2h.get().getStatus_().intValue() == 1) {
            throw new DataValidateException(String.format(Lang.as("单据 %s 已生效，不允许撤销，请重新进入此页面！"), tbNo));
        }

        //修改单据状态为草稿状态
        c2h.update(item -> {
            item.setStatus_(0);
            item.setUpdateUser_(this.getUserCode());
            item.setUpdateDate_(new Datetime());
        });
        return true;
    }

    /**
     * Extension point called during cancel, after the status checks and before stock is reversed;
     * throwing from it vetoes the cancel.
     */
    public interface Plugin_TAppTranAE_UpdateStatus0 extends Plugin {
        void updateStatus0_verify(IHandle handle, MysqlQuery cdsTranH, MysqlQuery cdsTranB) throws DataException;
    }

    /**
     * Extension point called at the end of a finish, after stock, head and logs are posted, and
     * given the caller's dataIn.
     */
    public interface Plugin_TAppTranAE_UpdateStatus1 extends Plugin {
        void UpdateStatus1_afterPost(IHandle handle, MysqlQuery cdsTranH, MysqlQuery cdsTranB, DataSet dataIn) throws DataException;
    }
}
