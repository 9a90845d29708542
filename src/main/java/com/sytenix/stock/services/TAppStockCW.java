/*
 * Maintains the current corp's warehouse list (stockcwlist) and builds stock and print data around
 * it. Add, modify and delete each run in a Transaction that commits only at the end, so a
 * validation exception thrown midway leaves this service's local database writes undone. When a
 * warehouse is marked default, clearAllDef runs before WriteDefaultCWCode, so only one row stays
 * default. Rows flagged IsCsm_ are registered with a remote cloud warehouse through
 * createCsmCwContrast, and the mapping is stored locally by saveContrast. UpdateNum_WHCode turns
 * stocktake quantities into adjustment documents through appendFromCW, which also writes a TranHAE
 * movement row through insertHAE and, for final documents, posts to the stock books.
 */
package com.sytenix.stock.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.FieldMeta;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SqlOperator;
import cn.cerc.db.core.SqlServerType;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.dao.BatchScript;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlClient;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.MysqlServer;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.ado.UsedEnum;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.DataValidates;
import cn.cerc.mis.plugins.Plugin;
import cn.cerc.mis.plugins.PluginFactory;
import cn.cerc.mis.security.PassportRecord;

import com.sytenix.stock.forms.lotNo.LotNo_AE;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.accounting.services.book.UpdateManager;
import site.diteng.common.accounting.utils.FinanceTools;
import site.diteng.common.admin.config.CustomerList;
import site.diteng.common.admin.entity.DeptEntity;
import site.diteng.common.admin.entity.HistoryLevel;
import site.diteng.common.admin.entity.UserPriceControlEnum;
import site.diteng.common.admin.other.RemoteToken;
import site.diteng.common.admin.other.ReportOptions;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.UserList;
import site.diteng.common.admin.services.options.corp.AvailableStockOption;
import site.diteng.common.admin.services.options.corp.DefaultCWCode;
import site.diteng.common.admin.services.options.corp.EnablePrintCurStock;
import site.diteng.common.admin.services.options.corp.EnableSyncERP;
import site.diteng.common.admin.services.options.corp.EnableWHManage;
import site.diteng.common.admin.utils.BuildTBNo;
import site.diteng.common.admin.utils.JdbcTools;
import site.diteng.common.crm.entity.CusInfoEntity;
import site.diteng.common.crm.other.CusNotFindException;
import site.diteng.common.make.form.CorpConfig;
import site.diteng.common.pdm.entity.PartinfoEntity;
import site.diteng.common.pdm.forms.TVirtualProduct;
import site.diteng.common.pdm.other.PartNotFindException;
import site.diteng.common.sign.CsmServices;
import site.diteng.common.sign.TradeServices;
import site.diteng.common.stock.bo.GetStockDetail;
import site.diteng.common.stock.bo.GetStockTotal;
import site.diteng.common.stock.bo.StockData;
import site.diteng.common.stock.bo.StockDetailBook;
import site.diteng.common.stock.bo.StockNumLogAppend;
import site.diteng.common.stock.bo.StockTotalBook;
import site.diteng.common.stock.entity.ContrastStockcwEntity;
import site.diteng.common.stock.entity.StockCWListEntity;
import site.diteng.csp.api.ApiVineOptions;
import site.diteng.csp.api.CspServer;

/**
 * Prototype scope gives each lookup its own instance, so the dataIn()/dataOut() state of one
 * service call is not shared with another.
 */
@Component
@Scope("prototype")
public class TAppStockCW extends CustomService {

    /**
     * Turns user codes into display names for the listing and for every print-report header.
     */
    @Autowired
    private UserList userList;

    /**
     * The query is always limited to the current corp. CWCode_, OnlyEnabled and SearchText_ each
     * add a filter only when the key exists in the head. OnlyEnabled is tested for presence only,
     * so sending it with any value keeps only rows with Disable_ false. SearchText_ is matched
     * against CWCode_, Remark_ and WHCode_ through byLink. Rows come back ordered by It_.
     */
    public boolean Download() {
        DataRow headIn = dataIn().head();
        BuildQuery f = new BuildQuery(this);
        f.byField("CorpNo_", getCorpNo());
        if (headIn.exists("CWCode_"))
            f.byField("CWCode_", headIn.getString("CWCode_"));
        if (headIn.exists("OnlyEnabled"))
            f.byField("Disable_", false);
        if (headIn.exists("SearchText_")) {
            f.byLink(new String[]{"CWCode_", "Remark_", "WHCode_"}, headIn.getString("SearchText_"));
        }
        f.add("select * from %s ", "stockcwlist");
        f.setOrderText("order by It_");

        MysqlQuery cdsTmp = f.open();
        // A default warehouse is seeded only for an unfiltered call (no OnlyEnabled and no stockcw
        // key) that found no rows. cdsTmp was opened before the insert, so the new row shows up in
        // the result of the next call, not this one. orElseInsert leaves an existing row of the
        // same code unchanged.
        if (!headIn.exists("OnlyEnabled") && !headIn.exists("stockcw") && cdsTmp.eof()) {
            // 追加一个默认仓库
            EntityOne.open(this, StockCWListEntity.class, new String[]{Lang.as("仓库")}).orElseInsert(item -> {
                // The seeded row is first in order, usable for both receipt and issue, and flagged
                // Default_ so that GetDefaultCW picks it.
                item.setIt_(1);
                item.setStockState_(0);
                item.setCWCode_(Lang.as("仓库"));
                item.setInUse_(true);
                item.setOutUse_(true);
                item.setDefault_(true);
                item.setTemp_(false);
                item.setDisable_(false);
                item.setNotScan_(false);
                item.setRemark_("");
                item.setStockState_(0);
                item.setUpdateUser_(getUserCode());
                item.setUpdateDate_(new Datetime());
                item.setAppUser_(getUserCode());
                item.setAppDate_(new Datetime());
                item.setUpdateKey_(Utils.newGuid());
            });
        }

        // appendDataSet copies the query rows into the output. The loop below then enriches the
        // copied rows, not cdsTmp.
        DataSet ds = dataOut().appendDataSet(cdsTmp);
        // The contrast mappings are loaded as a batch keyed by local warehouse code, so each cloud
        // row is looked up without issuing its own query.
        BatchCache<ContrastStockcwEntity> contrast = EntityQuery.findBatch(this, ContrastStockcwEntity.class);

        ds.first();
        while (ds.fetch()) {
            String appUser = ds.getString("AppUser_");
            ds.setValue("AppName", userList.getName(appUser));
            String updateUser = ds.getString("UpdateUser_");
            ds.setValue("UpdateName", userList.getName(updateUser));
            String manageCode = ds.getString("ManageCode_");
            ds.setValue("ManageName_", userList.getName(manageCode));
            // 云仓时，增加对照的云仓公司别与云仓仓别
            if (ds.getBoolean("IsCsm_")) {
                contrast.get(ds.getString("CWCode_"))
                        .ifPresent(i -> {
                            ds.setValue("csm_corp_no_", i.getNet_corp_no_());
                            ds.setValue("net_cw_code_", i.getNet_cw_code_());
                        });
            }
        }
        return true;
    }

    /**
     * Creates a warehouse row and, for a cloud warehouse, its remote counterpart and local
     * mapping, all before one commit.
     */
    public boolean Append() throws DataException {
        try (Transaction tx = new Transaction(this)) {
            DataRow headIn = dataIn().head();

            // A call carrying SyncERPToVine skips the ERP-sync block, so records pushed by the
            // sync itself can still be added while manual adds are refused.
            boolean syncErp = EnableSyncERP.isOn(this);
            if (dataIn().head().exists("SyncERPToVine")) {
                syncErp = false;
            }

            if (syncErp) {
                throw new DataValidateException("您已启动与ERP软件同步，不能再执行此操作！");
            }

            // 不允许库别为空
            String cwCode = headIn.getString("CWCode_");
            // An empty code is rejected before any write, because the code is the row key and is
            // also used in the generated cloud code.
            if ("".equals(cwCode)) {
                throw new DataValidateException(Lang.as("仓别名称不允许为空！"));
            }

            boolean def = headIn.getBoolean("Default_");
            // clearAllDef must run before the insert below; otherwise it would also clear the new
            // row's Default_ true. These steps run before the duplicate check, but a duplicate
            // then throws before commit, so the local clearing is rolled back.
            if (def) {
                clearAllDef(); // 不允许有多个默认仓库
                WriteDefaultCWCode(cwCode); // 记配置数据
            }

            // 仓别不允许重复
            StockCWListEntity cwEntity = EntityOne
                    .open(this, StockCWListEntity.class, new String[]{cwCode})
                    .isPresentThrow(() -> new DataQueryException(String.format(Lang.as("仓别 %s 已经存在！"), cwCode)))
                    .orElseInsert(item -> {
                        // This lambda runs only when no row exists for cwCode; the isPresentThrow
                        // just before it raises DataQueryException for a duplicate.
                        item.setCorpNo_(getCorpNo());
                        // Without an explicit It_ the new row is placed after the others: if the
                        // highest existing It_ is 5, getMaxIt returns 6.
                        item.setIt_(headIn.exists("It_") ? headIn.getInt("It_") : getMaxIt());
                        item.setCWCode_(cwCode);
                        item.setInUse_(true);
                        item.setOutUse_(true);
                        item.setDefault_(def);
                        item.setTemp_(false);
                        item.setStockState_(headIn.getInt("StockState_"));
                        item.setDisable_(headIn.getBoolean("Disable_"));
                        item.setNotScan_(headIn.getBoolean("NotScan_"));
                        // RepairedCW_ is read as an enum; it is the value Modify later checks to
                        // block manual disabling of cloud warehouses.
                        item.setRepairedCW_(headIn.getEnum("RepairedCW_", StockCWListEntity.RepairedCWEnum.class));
                        item.setRemark_(headIn.getString("Remark_"));
                        item.setGroup_(headIn.getString("Group_"));
                        item.setWayDays_(headIn.getInt("WayDays_"));
                        item.setLatestWayDays_(headIn.getInt("LatestWayDays_"));
                        // IsCsm_ decides whether createCsmCwContrast below does anything.
                        item.setIsCsm_(headIn.getBoolean("IsCsm_"));
                        item.setUseCost_(true);
                        item.setManageCode_(headIn.getString("ManageCode_"));
                    });
            // 更换对照集团、库别，对接码
            createCsmCwContrast(cwEntity, headIn.getString("csm_corp_no_"), headIn.getString("net_cw_code_"));
            // Echoes the code back so the caller can open the new record.
            dataOut().head().setValue("CWCode_", cwCode);

            tx.commit();
            return true;
        }
    }

    /**
     * Returns at once for non-cloud rows. For a cloud row the target corp is required. If no cloud
     * code is given, one is generated, the warehouse is created remotely under that corp, and then
     * the local mapping is saved. If a cloud code is given, no remote call is made and only the
     * local mapping is written.
     */
    private void createCsmCwContrast(StockCWListEntity entity, String csmCorpNo, String netCwCode)
            throws DataValidateException {
        if (!entity.getIsCsm_()) {
            return;
        }
        DataValidateException.stopRun(Lang.as("云仓公司别不允许为空！"), Utils.isEmpty(csmCorpNo));
        // 连接云仓，保存数据，直接修改库别对应关系
        String cwCode = entity.getCWCode_();
        if (Utils.isEmpty(netCwCode)) {
            // Payload for the remote Append, filled from the saved entity so the remote copy
            // mirrors the local settings.
            DataRow headIn = new DataRow();
            headIn.setValue("net_corp_no_", getCorpNo());
            // 云仓库别 = 本地公司别-库别
            netCwCode = String.format("%s-%s", getCorpNo(), cwCode);
            // The generated code is "<corp>-<warehouse>" and may be at most 20 characters. For
            // example, corp "A001" and warehouse "MAIN" give "A001-MAIN", which is 9 characters
            // and passes.
            DataValidateException.stopRun(String.format(Lang.as("请精简一下仓别%s，生成云仓代码时过长"), cwCode),
                    netCwCode.length() > 20);
            headIn.setValue("net_cw_code_", netCwCode);
            headIn.setValue("csm_cw_code_", entity.getCWCode_());
            headIn.setValue("default_", entity.getDefault_());
            headIn.setValue("it_", entity.getIt_());
            headIn.setValue("stock_state_", entity.getStockState_());
            headIn.setValue("repaired_cw_", entity.getRepairedCW_());
            // Disable_ is mapped to the remote usage enum: true becomes 已停用 and false becomes 使用中.
            headIn.setValue("used_", entity.getDisable_() ? UsedEnum.已停用 : UsedEnum.使用中);
            headIn.setValue("remark_", entity.getRemark_());
            // The call is signed for csmCorpNo through RemoteToken. On failure stopRun throws with
            // the remote message, so the outer transaction never reaches its commit.
            ServiceSign svr = CsmServices.SvrStockCW.Append.callRemote(new RemoteToken(this, csmCorpNo), headIn);
            DataValidateException.stopRun(svr.message(), svr.isFail());
        }
        // 记录本地对照关系
        DataRow rowIn = DataRow.of("net_corp_no_", csmCorpNo, "cw_code_", cwCode, "net_cw_code_", netCwCode);
        saveContrast(this, rowIn);
    }

    /**
     * Updates an existing warehouse. Unlike Append it has no ERP-sync block, and it applies the
     * stock-zero and cloud checks only when the row is being disabled.
     */
    public boolean Modify() throws DataException {
        try (Transaction tx = new Transaction(this)) {
            DataRow headIn = dataIn().head();

            // 不允许库别为空
            String cwCode = headIn.getString("CWCode_");
            if ("".equals(cwCode)) {
                throw new DataValidateException(Lang.as("仓别名称不允许为空！"));
            }

            // Same ordering as Append: all defaults are cleared before the update writes this
            // row's Default_.
            boolean def = headIn.getBoolean("Default_");
            if (def) {
                clearAllDef(); // 不允许有多个默认仓库
                // 记配置数据
                WriteDefaultCWCode(cwCode);
            }

            // 仓别必须存在
            EntityOne<StockCWListEntity> query = EntityOne.open(this, StockCWListEntity.class, new String[]{cwCode});
            // A missing row stops the call before any field is written.
            StockCWListEntity entity = query
                    .getElseThrow(() -> new DataQueryException(String.format(Lang.as("仓别 %s 不存在！"), cwCode)));

            // 当已停用时，判断库存数量是否为0
            if (entity.getDisable_() != headIn.getBoolean("Disable_") && headIn.getBoolean("Disable_")) {
                // 云仓库别不允许手动停用，仅同步时可停用
                if (entity.getRepairedCW_() == StockCWListEntity.RepairedCWEnum.云仓 && (!headIn.getBoolean("isAsync"))) {
                    throw new DataValidateException(String.format(Lang.as("仓库库别 %s 为云仓库别，不允许手动停用！"), cwCode));
                }
                // Looks for any current-month StockNum row in this warehouse with nonzero stock on
                // a part whose UPControl_ is at least 0. A single hit is enough to refuse.
                String sql = String.format("select sn.* from %s sn inner join %s pi on sn.CorpNo_=pi.CorpNo_ and "
                                + "sn.PartCode_=pi.Code_ where sn.CorpNo_='%s' and sn.YM_=%s and sn.CWCode_=? "
                                + "and sn.Stock_<>0 and pi.UPControl_>=0", "StockNum", "PartInfo", getCorpNo(),
                        new Datetime().getYearMonth());
                if (JdbcTools.queryValue(this, sql, cwCode).isPresent()) {
                    throw new DataValidateException(String.format(Lang.as("仓库仓别 %s 存在数量不为零的商品，不允许停用！"), cwCode));
                }
            }

            // update writes the fields set in the lambda and returns the entity, which is passed
            // on to createCsmCwContrast.
            StockCWListEntity cwEntity = query.update(item -> {
                item.setCorpNo_(getCorpNo());
                item.setIt_(headIn.getInt("It_"));
                // A change of the negative-stock control is written to the one-year history with
                // the user and the old and new values; an unchanged value writes neither the log
                // nor the field.
                Integer oldStockState = item.getStockState_();
                int newStockState = headIn.getInt("StockState_");
                if (newStockState != oldStockState) {
                    String tempStr = String.format(Lang.as("%s 在商品库别维护，将负数管控选项从%s修改为%s"), getUserCode(),
                            oldStockState, newStockState);
                    HistoryLevel.Year1.append(this, tempStr);
                    item.setStockState_(headIn.getInt("StockState_"));
                }
                item.setDefault_(def);
                item.setDisable_(headIn.getBoolean("Disable_"));
                item.setNotScan_(headIn.getBoolean("NotScan_"));
                item.setUseCost_(headIn.getBoolean("UseCost_"));
                item.setRemark_(headIn.getString("Remark_"));
                // CWAccount_ is kept as stored when the call comes from the ERP sync, and is
                // overwritten only for other callers.
                if (!headIn.hasValue("SyncERPToVine")) {
                    item.setCWAccount_(headIn.getString("CWAccount_"));
                }
                item.setGroup_(headIn.getString("Group_"));
                item.setWayDays_(headIn.getInt("WayDays_"));
                item.setLatestWayDays_(headIn.getInt("LatestWayDays_"));

                // RepairedCW_ is optional here; without it the stored type stays, so the cloud
                // check above still applies on later calls.
                if (headIn.hasValue("RepairedCW_")) {
                    item.setRepairedCW_(headIn.getEnum("RepairedCW_", StockCWListEntity.RepairedCWEnum.class));
                }

                item.setManageCode_(headIn.getString("ManageCode_"));
            }).get();
            // 更换对照关系，对接码
            createCsmCwContrast(cwEntity, headIn.getString("csm_corp_no_"), headIn.getString("net_cw_code_"));

            tx.commit();
            return true;
        }
    }

    /**
     * Deletes a warehouse only if it holds no stock this month. Every reference in the document
     * tables is first moved to the placeholder warehouse.
     */
    public boolean Delete() throws DataException {
        try (Transaction tx = new Transaction(this)) {
            DataRow headIn = dataIn().head();

            String cwCode = headIn.getString("CWCode_");
            if ("".equals(cwCode)) {
                throw new DataValidateException(Lang.as("仓别名称不允许为空！"));
            }

            // The placeholder is the target that updateCWCode moves references to, so deleting it
            // is refused.
            if (Lang.as("(已删除)").equals(cwCode)) {
                throw new DataValidateException(Lang.as("此仓别不允许删除！"));
            }

            EntityOne<StockCWListEntity> cdsTmp = EntityOne.open(this, StockCWListEntity.class, new String[]{cwCode});
            if (cdsTmp.isEmpty()) {
                throw new DataQueryException(String.format(Lang.as("仓别 %s 不存在！"), cwCode));
            }
            // 库存不为0的商品存在时不允许删除
            String sql = String.format("select sn.* from %s sn inner join %s pi on sn.CorpNo_=pi.CorpNo_ and "
                            + "sn.PartCode_=pi.Code_ where sn.CorpNo_='%s' and sn.YM_=%s and sn.CWCode_=? "
                            + "and sn.Stock_<>0 and pi.UPControl_>=0", "StockNum", "PartInfo", getCorpNo(),
                    new Datetime().getYearMonth());
            // Same nonzero-stock test that Modify uses before disabling: current month, this
            // warehouse, parts with UPControl_ at least 0.
            if (JdbcTools.queryValue(this, sql, cwCode).isPresent()) {
                throw new DataValidateException(String.format(Lang.as("仓库仓别 %s 存在数量不为零的商品，不允许删除！"), cwCode));
            }

            // References are reassigned before the row is removed, so no document line is left
            // pointing at a missing warehouse code.
            if (!updateCWCode(cwCode)) {
                throw new DataValidateException(Lang.as("仓别删除失败！"));
            }

            // Removes the warehouse row itself, which updateCWCode skips.
            cdsTmp.delete();

            tx.commit();
            return true;
        }
    }

    /**
     * Returns a part's master data and total stock in the head, plus one row per enabled warehouse
     * holding that part in the current month.
     */
    public boolean Display() throws DataValidateException, PartNotFindException {
        DataRow headIn = dataIn().head();

        String partCode = headIn.getString("PartCode_");
        if ("".equals(partCode)) {
            throw new DataValidateException(Lang.as("商品编号不允许为空"));
        }

        PartinfoEntity item = EntityQuery.findOne(this, PartinfoEntity.class, partCode)
                .orElseThrow(() -> new PartNotFindException(partCode));
        dataOut().head().setValue("Brand_", item.getBrand_()); // 品牌
        dataOut().head().setValue("Desc_", item.getDesc_()); // 说明
        dataOut().head().setValue("Spec_", item.getSpec_()); // 规格
        dataOut().head().setValue("ReadmeUrl_", item.getReadmeUrl_());// 商品截图网址
        dataOut().head().setValue("Unit_", item.getUnit_()); // 单位
        dataOut().head().setValue("InUP_", item.getInUP_()); //常规进价
        dataOut().head().setValue("CWCode_", item.getCWCode_());
        // 指定客户输出是否启用批号管理
        if (PluginFactory.enabled(this, CustomerList.Customer_JiangShan.class)) {
            dataOut().head().setValue("UseLotNumber_", item.getUseLotNumber_());
        }
        // Totals over all warehouses, computed separately from the per-warehouse rows below.
        double num = GetStockTotal.getStockNum(this, getCorpNo(), partCode);

        dataOut().head().setValue("Stock_", num);
        dataOut().head().setValue("AvaiStock_", GetStockTotal.getAvaiNum(this, getCorpNo(), partCode));

        String searchText = headIn.getString("SearchText_");
        MysqlQuery cdsView = new MysqlQuery(this);
        cdsView.add("select sn.CWCode_,sn.Stock_,sn.AvaiStock_,sl.RepairedCW_");
        cdsView.add("from %s sn", "StockNum");
        // The inner join on Disable_=0 drops disabled warehouses, so the per-warehouse rows may
        // sum to less than Stock_ in the head.
        cdsView.add("inner join %s sl on sl.CorpNo_=sn.CorpNo_ and sl.CWCode_=sn.CWCode_ and sl.Disable_=0",
                "stockcwlist");
        cdsView.add("where sn.CorpNo_='%s' and sn.PartCode_='%s' and sn.YM_=%s",
                getCorpNo(), partCode, new Datetime().getYearMonth());

        // The doubled percent signs are format escapes, so a search of "A" becomes like '%A%'.
        if (!"".equals(searchText)) {
            cdsView.add("and sn.CWCode_ like '%%%s%%'", searchText);
        }
        // Optional filter on warehouse type, passed as its integer value.
        if(headIn.hasValue("RepairedCW_")) {
            cdsView.add("and sl.RepairedCW_=%s", headIn.getInt("RepairedCW_"));
        }
        cdsView.add("order by sn.CWCode_");
        cdsView.open();

        cdsView.first();
        while (cdsView.fetch()) {
            dataOut().append();
            dataOut().setValue("CWCode_", cdsView.getString("CWCode_"));
            dataOut().setValue("Stock_", cdsView.getDouble("Stock_"));
            dataOut().setValue("AvaiStock_", cdsView.getDouble("AvaiStock_"));
            dataOut().setValue("RepairedCW_", cdsView.getInt("RepairedCW_"));
            // Marks the row matching the part's own CWCode_; this depends on the head value set
            // earlier in the method.
            dataOut().setValue("Default_", cdsView.getString("CWCode_").equals(dataOut().head().getString("CWCode_")));
        }
        return true;
    }

    /**
     * Always throws, directing callers to the stock adjustment document.
     */
    public boolean UpdateNums() throws WorkingException {
        throw new WorkingException(Lang.as("此功能不再支持，请使用库存调整单"));
    }

    /**
     * Stocktake for one warehouse: each input row carries a part's new quantity, and the
     * difference from current-month stock is posted as an adjustment through appendFromCW.
     */
    public boolean UpdateNum_WHCode() throws DataException {
        try (Transaction tx = new Transaction(this)) {
            DataRow headIn = dataIn().head();
            DataSet dataIn = dataIn();
            TVirtualProduct vp = new TVirtualProduct();
            // Whether this user's stock.tran.ha permission is in its finished state decides if
            // generated documents are final and posted to the stock books, or left as drafts.
            PassportRecord ps = new PassportRecord(this, "stock.tran.ha");
            boolean isFnl = ps.isFinish();

            String whCode = headIn.getString("WHCode_");
            String remark = headIn.getString("Remark_");

            MysqlQuery cdsTmp = new MysqlQuery(this);
            // Limits the stock query to the parts being counted. With no input rows the IN clause
            // is left out and the whole warehouse is read.
            List<String> list = dataIn.records().stream().map(f -> f.getString("PartCode_"))
                    .collect(Collectors.toList());
            cdsTmp.add("select CWCode_,Stock_,PartCode_ from %s", "StockNum");
            SqlWhere where = cdsTmp.addWhere();
            where.eq("CorpNo_", getCorpNo())
                    .eq("YM_", new Datetime().getYearMonth());
            if (!list.isEmpty()) {
                where.in("PartCode_", list);
            }
            where.eq("CWCode_", whCode).build();
            cdsTmp.open();

            dataIn.first();
            while (dataIn.fetch()) {
                String partCode = dataIn.getString("PartCode_");
                String desc = dataIn.getString("Desc_");
                String spec = dataIn.getString("Spec_");

                // 当商品启用批号管理时，需要通过盘点单方式，对库存数量进行维护
                LotNo_AE lotAE = Application.getBean(this, LotNo_AE.class);
                if (lotAE.isUseLotNo(this, partCode)) {
                    throw new DataValidateException(
                            String.format(Lang.as("商品 [%s，%s]%s已启用批号管理，请使用盘点单进行盘点！"), desc, spec, partCode));
                }

                double stock = dataIn.getDouble("Stock_"); // 新库存
                String unit = dataIn.getString("Unit_");
                String deptCode = dataIn.getString("DeptCode_");
                double inUP = dataIn.getDouble("InUP_");

                // Virtual products carry no stock and are rejected the same way.
                if (vp.IsVirtual(partCode)) {
                    throw new DataValidateException(Lang.as("不允许对虚拟商品进行盘点！"));
                }

                // locate moves cdsTmp onto the part's row so getDouble reads its stock. Not found
                // with input 5 posts 5; found with stock 8 and input 10 posts 2; found with stock
                // 8 and input 8 posts nothing.
                if (!cdsTmp.locate("PartCode_", partCode)) { // 若是单据中有新增的商品，即在数据库中找不到
                    appendFromCW(partCode, desc, spec, unit, whCode, deptCode, inUP, stock, stock, 1, remark, isFnl);
                } else {
                    if (cdsTmp.getDouble("Stock_") != stock) {
                        appendFromCW(partCode, desc, spec, unit, whCode, deptCode, inUP,
                                stock - cdsTmp.getDouble("Stock_"), stock, 1, remark, isFnl);
                    }
                }
            }

            tx.commit();
            return true;
        }
    }

    /**
     * Returns the first row flagged Default_, or else the first row returned, or throws when the
     * corp has no warehouses. With rows A (not default) and B (default) it returns B. Without any
     * default it returns A, whose position depends on the database's row order since no order by
     * is given.
     */
    public static String GetDefaultCW(IHandle handle) throws DataQueryException {
        String Result = "";
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select * from %s where CorpNo_=N'%s'", "stockcwlist", handle.getCorpNo());
        ds.open();
        if (ds.eof()) {
            throw new DataQueryException(Lang.as("无法取得默认的仓别"));
        }
        Result = ds.getString("CWCode_");
        while (!ds.eof()) {
            if (ds.getBoolean("Default_")) {
                Result = ds.getString("CWCode_");
                break;
            }
            ds.next();
        }
        return Result;
    }

    /**
     * headIn is not used. It returns the enabled warehouse codes ordered by It_ as a read-only
     * set.
     */
    public DataSet GetPartCWList(IHandle handle, DataRow headIn) {
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select CWCode_ from %s where CorpNo_='%s' and Disable_=0", "stockcwlist",
                handle.getCorpNo());
        ds.add("order by It_");
        return ds.openReadonly().disableStorage().setOk();
    }

    /**
     * Builds a receipt notice from a TranA2H header and its TranA2B lines: supplier and receiver
     * details in the head, then the lines with the gift remark and total stock.
     */
    @Description("进仓通知单打印报表服务")
    public boolean GetReportData1() throws ServiceExecuteException {

        DataRow headIn = dataIn().head();
        ReportOptions app = new ReportOptions(this);

        MysqlQuery cdsTmp = new MysqlQuery(this);
        MysqlQuery cdsAddr = new MysqlQuery(this);
        DataRow cdsTranH = dataOut().head();
        DataSet cdsTranB = dataOut();

        cdsTmp.add("select h.TBDate_,h.TBNo_,h.SupCode_,c.ShortName_,h.WHCode_,");
        cdsTmp.add("h.ManageNo_,h.Remark_,h.AppUser_,h.RecCode_");
        cdsTmp.add("from %s h", "TranA2H");
        cdsTmp.add("inner join %s c on h.CorpNo_=c.CorpNo_ and h.SupCode_=c.Code_", "supinfo");
        cdsTmp.add("where h.CorpNo_=N'%s' and h.TBNo_=N'%s'", getCorpNo(), headIn.getString("TBNo_"));
        cdsTmp.open();

        // The delivery address comes from RecCode_ when it is set, otherwise from the supplier
        // itself.
        if (!cdsTmp.eof()) {
            String RecCode;
            if (!"".equals(cdsTmp.getString("RecCode_"))) {
                RecCode = cdsTmp.getString("RecCode_");
            } else {
                RecCode = cdsTmp.getString("SupCode_");
            }

            cdsAddr.add("select ShortName_,Contact_,Address_,Tel1_,Mobile_ from %s where CorpNo_=N'%s' and Code_=N'%s'", "supinfo", getCorpNo(), RecCode);
            cdsAddr.open();

            cdsTranH.setValue("TBDate_", cdsTmp.getFastDate("TBDate_"));
            cdsTranH.setValue("TBNo_", cdsTmp.getString("TBNo_"));
            cdsTranH.setValue("SupCode_", cdsTmp.getString("SupCode_"));
            cdsTranH.setValue("SupName_", cdsTmp.getString("ShortName_"));
            cdsTranH.setValue("RecCode_", RecCode);
            cdsTranH.setValue("RecName", cdsAddr.getString("ShortName_"));
            cdsTranH.setValue("ManageNo_", cdsTmp.getString("ManageNo_"));
            cdsTranH.setValue("Remark_", cdsTmp.getString("Remark_"));
            cdsTranH.setValue("Contact_", cdsAddr.getString("Contact_"));
            cdsTranH.setValue("Address_", cdsAddr.getString("Address_"));
            cdsTranH.setValue("WHCode_", cdsTmp.getString("WHCode_"));
            cdsTranH.setValue("Tel_", cdsAddr.getString("Tel1_"));
            cdsTranH.setValue("PrintUser_", getSession().getUserName());
            cdsTranH.setValue("OurCorpName_", app.getCorpName());
            cdsTranH.setValue("AppUser_", userList.getName(cdsTmp.getString("AppUser_")));
        }

        // cdsTmp is cleared and reused for the body query; the head fields above were already
        // copied.
        cdsTmp.clear();
        cdsTmp.add("select b.TBNo_,b.It_,b.PartCode_,b.Num_,b.Num1_,b.SpareNum_,b.PurNo_,b.PurIt_,b.Desc_,");
        cdsTmp.add("b.Spec_,b.Unit_,b.Remark_,pi.Brand_,pi.CWCode_,pi.Remark_ as StContName_,pi.DefaultCW_");
        cdsTmp.add("from %s b", "TranA2B");
        cdsTmp.add("inner join %s pi on pi.CorpNo_=b.CorpNo_ and pi.Code_=b.PartCode_", "PartInfo");
        cdsTmp.add("where b.CorpNo_=N'%s' and b.TBNo_=N'%s'", getCorpNo(), headIn.getString("TBNo_"));
        cdsTmp.add("order by b.It_");
        cdsTmp.open();
        cdsTranB.appendDataSet(cdsTmp);

        cdsTranB.first();
        // cdsTranB and cdsTmp are advanced together. appendDataSet copied the rows in the same
        // order, so both cursors stay on the same line. A line with SpareNum_ equal to Num_ and
        // above zero is entirely free: Num 3 and Spare 3 gets the gift prefix, while Num 0 and
        // Spare 0 does not.
        while (!cdsTranB.eof()) {
            if ((cdsTranB.getDouble("SpareNum_") == cdsTranB.getDouble("Num_"))
                    && cdsTranB.getDouble("SpareNum_") > 0) {
                cdsTranB.setValue("Remark_", Lang.as("赠品  ") + cdsTranB.getString("Remark_"));
            }
            cdsTranB.setValue("StContName_", cdsTmp.getString("StContName_"));
            // Stock_ is the part's total across all warehouses, not the line's own warehouse.
            cdsTranB.setValue("Stock_", GetStockTotal.getStockNum(this, getCorpNo(), cdsTranB.getString("PartCode_")));
            cdsTranB.next();
            cdsTmp.next();
        }
        return true;
    }

    /**
     * Shipment counterpart of report 1, reading TranB2H/TranB2B with customers. Customer code and
     * name are written under the SupCode_ and SupName_ keys.
     */
    public boolean GetReportData2() {
        DataRow headIn = dataIn().head();
        ReportOptions app = new ReportOptions(this);

        MysqlQuery cdsTmp = new MysqlQuery(this);
        MysqlQuery cdsAddr = new MysqlQuery(this);
        DataRow cdsTranH = dataOut().head();
        DataSet cdsTranB = dataOut();

        cdsTmp.add("select h.TBDate_,h.TBNo_,h.CusCode_,c.ShortName_,");
        cdsTmp.add("h.ManageNo_,h.AppUser_,h.Remark_,h.RecCode_,h.WHCode_");
        cdsTmp.add("from %s h", "TranB2H");
        cdsTmp.add("inner join %s c on h.CorpNo_=c.CorpNo_ and h.CusCode_=c.Code_", "cusinfo");
        cdsTmp.add("where h.CorpNo_=N'%s' and h.TBNo_=N'%s'", getCorpNo(), headIn.getString("TBNo_"));
        cdsTmp.open();

        if (!cdsTmp.eof()) {
            String RecCode;
            if (!"".equals(cdsTmp.getString("RecCode_"))) {
                RecCode = cdsTmp.getString("RecCode_");
            } else {
                RecCode = cdsTmp.getString("CusCode_");
            }

            cdsAddr.add("select ShortName_,Contact_,Address_,Tel1_,Mobile_ from %s where CorpNo_=N'%s' and Code_=N'%s'", "cusinfo", getCorpNo(), RecCode);
            cdsAddr.open();

            cdsTranH.setValue("TBDate_", cdsTmp.getFastDate("TBDate_"));
            cdsTranH.setValue("TBNo_", cdsTmp.getString("TBNo_"));
            cdsTranH.setValue("SupCode_", cdsTmp.getString("CusCode_"));
            cdsTranH.setValue("SupName_", cdsTmp.getString("ShortName_"));
            cdsTranH.setValue("RecCode_", RecCode);
            cdsTranH.setValue("RecName", cdsAddr.getString("ShortName_"));
            cdsTranH.setValue("ManageNo_", cdsTmp.getString("ManageNo_"));
            cdsTranH.setValue("Remark_", cdsTmp.getString("Remark_"));
            cdsTranH.setValue("Contact_", cdsAddr.getString("Contact_"));
            cdsTranH.setValue("Address_", cdsAddr.getString("Address_"));
            cdsTranH.setValue("Tel_", cdsAddr.getString("Tel1_"));
            cdsTranH.setValue("OurCorpName_", app.getCorpName());

            // PrintUser_ here is looked up from the user code, while reports 1, 3 and 4 take the
            // session user name.
            cdsTranH.setValue("PrintUser_", userList.getName(getUserCode()));
            cdsTranH.setValue("AppUser_", userList.getName(cdsTmp.getString("AppUser_")));
            cdsTranH.setValue("WHCode_", cdsTmp.getString("WHCode_"));
        }

        cdsTmp.clear();
        cdsTmp.add("select b.TBNo_,b.It_,b.PartCode_,b.Num_,b.Num1_,b.SpareNum_,");
        cdsTmp.add("pi.Brand_,b.Desc_,b.Spec_,b.Unit_,b.Remark_,pi.CWCode_,pi.Remark_ as StContName_");
        cdsTmp.add("from %s b", "TranB2B");
        cdsTmp.add("inner join %s pi on pi.CorpNo_=b.CorpNo_ and pi.Code_=b.PartCode_", "PartInfo");
        cdsTmp.add("where b.CorpNo_=N'%s' and b.TBNo_=N'%s'", getCorpNo(), headIn.getString("TBNo_"));
        cdsTmp.add("order by b.It_");
        cdsTmp.open();
        cdsTranB.appendDataSet(cdsTmp);

        cdsTranB.first();
        while (!cdsTranB.eof()) {
            if ((cdsTranB.getDouble("SpareNum_") == cdsTranB.getDouble("Num_"))
                    && cdsTranB.getDouble("SpareNum_") > 0) {
                cdsTranB.setValue("Remark_", Lang.as("赠品  ") + cdsTranB.getString("Remark_"));
            }
            cdsTranB.setValue("StContName_", cdsTmp.getString("StContName_"));
            cdsTranB.setValue("Stock_",
                    GetStockTotal.getStockNum(this, getCorpNo(), cdsTranB.getString("PartCode_")));
            cdsTranB.next();
            cdsTmp.next();
        }
        return true;
    }

    /**
     * Receipt print variant for TranA2H/TranA2B that also outputs salesperson, box unit and entry
     * time.
     */
    public boolean GetReportData3() {
        DataRow headIn = dataIn().head();
        ReportOptions app = new ReportOptions(this);
        MysqlQuery cdsTmp = new MysqlQuery(this);
        MysqlQuery cdsAddr = new MysqlQuery(this);
        DataRow cdsTranH = dataOut().head();
        DataSet cdsTranB = dataOut();

        String BCNo = headIn.getString("TBNo_");

        cdsTmp.add("select h.TBDate_,h.TBNo_,h.SupCode_,c.ShortName_,h.RecCode_,");
        cdsTmp.add("h.ManageNo_,h.AppUser_,h.Remark_,h.WHCode_,h.SalesCode_,h.AppDate_");
        cdsTmp.add("from %s h", "TranA2H");
        cdsTmp.add("inner join %s c on h.CorpNo_=c.CorpNo_ and h.SupCode_=c.Code_", "supinfo");
        cdsTmp.add("where h.CorpNo_=N'%s' and h.TBNo_=N'%s'", getCorpNo(), BCNo);
        cdsTmp.open();
        if (!cdsTmp.eof()) {
            String RecCode;
            if (!"".equals(cdsTmp.getString("RecCode_"))) {
                RecCode = cdsTmp.getString("RecCode_");
            } else {
                RecCode = cdsTmp.getString("SupCode_");
            }

            cdsAddr.add("select ShortName_,Contact_,Address_,Tel1_,Mobile_ from %s where CorpNo_=N'%s' and Code_=N'%s'", "supinfo", getCorpNo(), RecCode);
            cdsAddr.open();

            cdsTranH.setValue("TBDate_", cdsTmp.getFastDate("TBDate_"));
            cdsTranH.setValue("TBNo_", cdsTmp.getString("TBNo_"));
            cdsTranH.setValue("CusCode_", cdsTmp.getString("SupCode_"));
            cdsTranH.setValue("CusName_", cdsTmp.getString("ShortName_"));
            cdsTranH.setValue("RecName_", cdsAddr.getString("ShortName_"));
            cdsTranH.setValue("WHCode_", cdsTmp.getString("WHCode_"));
            cdsTranH.setValue("ManageNo_", cdsTmp.getString("ManageNo_"));
            cdsTranH.setValue("Remark_", cdsTmp.getString("Remark_"));
            cdsTranH.setValue("Contact_", cdsAddr.getString("Contact_"));
            cdsTranH.setValue("Address_", cdsAddr.getString("Address_"));
            // When the receiver has no landline, the mobile number is printed in Tel1_.
            if (!"".equals(cdsAddr.getString("Tel1_"))) {
                cdsTranH.setValue("Tel1_", cdsAddr.getString("Tel1_"));
            } else {
                cdsTranH.setValue("Tel1_", cdsAddr.getString("Mobile_"));
            }
            cdsTranH.setValue("AppUser_", userList.getName(cdsTmp.getString("AppUser_")));
            cdsTranH.setValue("PrintUser_", getSession().getUserName());
            cdsTranH.setValue("CorpName_", app.getCorpName());
            cdsTranH.setValue("SalesName", userList.getName(cdsTmp.getString("SalesCode_")));
            cdsTranH.setValue("AppDate_", cdsTmp.getDatetime("AppDate_"));
        }

        cdsTmp.clear();
        cdsTmp.add("select b.TBNo_,b.It_,b.PartCode_,b.Num_,b.Num1_,b.SpareNum_,");
        cdsTmp.add("pi.Brand_,pi.BoxUnit_,b.Desc_,b.Spec_,b.Unit_,b.Remark_,pi.CWCode_,pi.DefaultCW_");
        cdsTmp.add("from %s b", "TranA2B");
        cdsTmp.add("inner join %s pi on pi.CorpNo_=b.CorpNo_ and pi.Code_=b.PartCode_", "PartInfo");
        cdsTmp.add("where b.CorpNo_=N'%s' and b.TBNo_=N'%s'", getCorpNo(), BCNo);
        cdsTmp.add("order by b.It_");
        cdsTmp.open();
        cdsTranB.appendDataSet(cdsTmp);

        cdsTranB.first();
        while (!cdsTranB.eof()) {
            // 批号只取第一段
            String lotNo = cdsTranB.getString("LotNo_");
            if (!Utils.isEmpty(lotNo)) {
                cdsTranB.setValue("LotNo_", lotNo.split("`")[0]);
            }
            if ((cdsTranB.getDouble("SpareNum_") == cdsTranB.getDouble("Num_"))
                    && cdsTranB.getDouble("SpareNum_") > 0) {
                cdsTranB.setValue("Remark_", Lang.as("赠品  ") + cdsTranB.getString("Remark_"));
            }
            cdsTranB.setValue("Stock_", GetStockTotal.getStockNum(this, getCorpNo(), cdsTranB.getString("PartCode_")));
            cdsTranB.next();
        }
        return true;
    }

    /**
     * Builds print data for any document pair named by Table_, reading Table_ + "H" for the head
     * and Table_ + "B" for the lines. Each line's Stock_ is set according to the corp options, and
     * the plugins can then adjust it.
     */
    public boolean GetReportData4() {
        DataRow headIn = dataIn().head();
        ReportOptions app = new ReportOptions(this);
        List<Plugin_TAppStockCW_GetReportData4> plugins = PluginFactory
                .getPlugins(this, Plugin_TAppStockCW_GetReportData4.class);

        DataRow cdsTranH = dataOut().head();
        DataSet cdsTranB = dataOut();

        String RecCode = "";
        String tableName = headIn.getString("Table_");
        // Table_ is formatted straight into the SQL, so only letters, digits and underscore are
        // accepted.
        if (!tableName.matches("[A-Za-z0-9_]+")) {
            throw new IllegalArgumentException(String.format(Lang.as("单据表名 %s 不正确"), tableName));
        }
        boolean allowPrint = EnablePrintCurStock.isOn(this);
        boolean avaiStockOption = AvailableStockOption.isOn(this);

        String bcNo = headIn.getString("TBNo_");
        MysqlQuery cdsTmp = new MysqlQuery(this);
        cdsTmp.add("select h.TBDate_,h.TBNo_,h.CusCode_,h.RecCode_,c.ShortName_,h.WHCode_,");
        cdsTmp.add("h.ManageNo_,h.AppUser_,h.Remark_,h.SalesCode_,h.AppDate_ from %sH h", tableName);
        cdsTmp.add("inner join %s c on h.CorpNo_=c.CorpNo_ and h.CusCode_=c.Code_", "cusinfo");
        cdsTmp.add("where h.CorpNo_='%s' and h.TBNo_='%s'", getCorpNo(), bcNo);
        cdsTmp.open();

        if (!cdsTmp.eof()) {
            if (!"".equals(cdsTmp.getString("RecCode_"))) {
                RecCode = cdsTmp.getString("RecCode_");
            } else {
                RecCode = cdsTmp.getString("CusCode_");
            }

            MysqlQuery cdsAddr = new MysqlQuery(this);
            cdsAddr.add("select ShortName_, Contact_,Address_,Mobile_,Tel1_ from %s", "cusinfo");
            cdsAddr.add("where CorpNo_=N'%s' and Code_=N'%s'", getCorpNo(), RecCode);
            cdsAddr.open();

            cdsTranH.setValue("TBDate_", cdsTmp.getFastDate("TBDate_"));
            cdsTranH.setValue("TBNo_", cdsTmp.getString("TBNo_"));
            cdsTranH.setValue("CusCode_", cdsTmp.getString("CusCode_"));
            cdsTranH.setValue("CusName_", cdsTmp.getString("ShortName_"));
            cdsTranH.setValue("RecName_", cdsAddr.getString("ShortName_"));
            cdsTranH.setValue("SalesName", userList.getName(cdsTmp.getString("SalesCode_")));
            cdsTranH.setValue("ManageNo_", cdsTmp.getString("ManageNo_"));
            cdsTranH.setValue("Remark_", cdsTmp.getString("Remark_"));
            cdsTranH.setValue("Contact_", cdsAddr.getString("Contact_"));
            cdsTranH.setValue("WHCode_", cdsTmp.getString("WHCode_"));
            cdsTranH.setValue("Address_", cdsAddr.getString("Address_"));
            if (!"".equals(cdsAddr.getString("Tel1_"))) {
                cdsTranH.setValue("Tel1_", cdsAddr.getString("Tel1_"));
            } else {
                cdsTranH.setValue("Tel1_", cdsAddr.getString("Mobile_"));
            }
            cdsTranH.setValue("AppUser_", userList.getName(cdsTmp.getString("AppUser_")));

            cdsTranH.setValue("PrintUser_", this.getSession().getUserName());
            cdsTranH.setValue("CorpName_", app.getCorpName());
            cdsTranH.setValue("AppDate_", cdsTmp.getDatetime("AppDate_"));
            cdsTranH.setValue("CorpNo_", getCorpNo());
        }

        cdsTmp.clear();
        cdsTmp.add("select b.TBNo_,b.It_,b.PartCode_,b.Num_,b.Num1_,b.SpareNum_,pi.UPControl_,");
        cdsTmp.add("pi.Brand_,pi.BoxUnit_,b.Desc_,b.Spec_,b.Unit_,b.Remark_,pi.CWCode_,b.CWCode_ as WHCode_,");
        cdsTmp.add("pi.Volume_,pi.Weight_,");
        // ManageNo_ is selected only when the document number starts with the BC type name.
        if (bcNo.startsWith(TBType.BC.name())) {
            cdsTmp.add("b.ManageNo_,");
        }
        cdsTmp.add("pi.DefaultCW_,b.CurStock_ from %sB b", tableName);
        cdsTmp.add("inner join %s pi on pi.CorpNo_=b.CorpNo_ and pi.Code_=b.PartCode_", "PartInfo");
        cdsTmp.add("where b.CorpNo_=N'%s' and b.TBNo_=N'%s'", getCorpNo(), bcNo);
        cdsTmp.add("order by b.It_");
        cdsTmp.open();
        cdsTranB.appendDataSet(cdsTmp);

        cdsTranB.first();
        while (!cdsTranB.eof()) {
            if ((cdsTranB.getDouble("SpareNum_") == cdsTranB.getDouble("Num_"))
                    && cdsTranB.getDouble("SpareNum_") > 0) {
                cdsTranB.setValue("Remark_", Lang.as("赠品  ") + cdsTranB.getString("Remark_"));
            }
            // 增加输出件数及单位
            cdsTranB.setValue("NumAndUnit", Utils.formatFloat("0.####", cdsTranB.getDouble("Num_")) + " "
                    + cdsTranB.getString("Unit_"));

            // In either allowPrint branch, Stock_ follows avaiStockOption. When it is on, listed
            // jewelry corps get the available quantity in the line's own warehouse and all others
            // get the total available quantity. When it is off, Stock_ is the CurStock_ saved on
            // the line.
            if (allowPrint) {
                if (avaiStockOption) {
                    if (CustomerList.CustomerGZJewelryList().contains(this.getCorpNo())) {
                        cdsTranB.setValue("Stock_", GetStockDetail.getAvaiNum(this, cdsTranB.getString("PartCode_"), cdsTranB.getString("WHCode_")));
                    } else {
                        cdsTranB.setValue("Stock_", GetStockTotal.getAvaiNum(this, getCorpNo(), cdsTranB.getString("PartCode_")));
                    }
                } else {
                    cdsTranB.setValue("Stock_", cdsTranB.getDouble("CurStock_"));
                }
            } else {
                if (avaiStockOption) {
                    if (CustomerList.CustomerGZJewelryList().contains(this.getCorpNo())) {
                        cdsTranB.setValue("Stock_", GetStockDetail.getAvaiNum(this, cdsTranB.getString("PartCode_"), cdsTranB.getString("WHCode_")));
                    } else {
                        cdsTranB.setValue("Stock_", GetStockTotal.getAvaiNum(this, getCorpNo(), cdsTranB.getString("PartCode_")));
                    }
                } else {
                    cdsTranB.setValue("Stock_", cdsTranB.getDouble("CurStock_"));
                }
            }

            // Plugins run per line after Stock_ is set, with the cursor on that line, so they may
            // override any field of it.
            plugins.forEach(plugin -> plugin.GetReportData4_setTranB(this, cdsTranB, bcNo));

            cdsTranB.next();
        }
        cdsTranB.first();

        // After sorting by DefaultCW_, It_ is rewritten from recNo so the printed sequence numbers
        // run 1, 2, 3 in the new order.
        if (CorpConfig.showPartDefaultCW(this)) {
            // 单据按 DefaultCW_ 升序，仍要按序号显示
            cdsTranB.setSort("DefaultCW_");
            while (cdsTranB.fetch()) {
                cdsTranB.setValue("It_", cdsTranB.recNo());
            }
        }

        return true;
    }

    /**
     * Builds a shipping notice from OrdH/OrdB. It resolves the customer's price visibility,
     * composes a payment summary, and fills each line with price, warehouse and stock figures.
     */
    @Description("出货通知单打印报表服务")
    public boolean GetReportData5() throws DataValidateException, ServiceExecuteException, CusNotFindException {
        DataRow headIn = dataIn().head();

        String str = "";
        String recCode = "";
        String accountBank = "";

        ReportOptions app = new ReportOptions(this);
        MysqlQuery cdsPrc = new MysqlQuery(this);

        boolean enableWHManage = EnableWHManage.isOn(this);
        BatchCache<DeptEntity> findDeptBatch = EntityQuery.findBatch(this, DeptEntity.class);
        BatchCache<CusInfoEntity> cl = EntityQuery.findBatch(this, CusInfoEntity.class);

        DataRow cdsTranH = dataOut().head();
        DataSet cdsTranB = dataOut();
        String tbNo = headIn.getString("TBNo_");
        String tb = headIn.getString("TB_");
        // TB_ chooses which quantity fills Num_ below: OD uses Num_ and MK uses MakeNum_. For any
        // other type Num_ is left unset.
        if ("".equals(tb)) {
            tb = Utils.copy(tbNo, 1, 2);
        }

        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select TBDate_,TBNo_,CusCode_,RecCode_,ManageNo_,Remark_,PayType_,UpDateUser_,UpdateDate_,DeptCode_,");
        ds.add("AppUser_,AppDate_,SalesCode_,WHCode_,TOriAmount_,CashAmount_,BankName_,BankAmount_,FastCorpNo_,");
        ds.add("Currency_,FastAmount_,MakeDate_");
        ds.add("from %s", "OrdH");
        ds.add("where CorpNo_='%s' and TBNo_='%s'", getCorpNo(), tbNo);
        ds.open();
        UserPriceControlEnum upControl = null;
        if (!ds.eof()) {
            // The customer must exist in the batch cache; its outbound price level gives
            // upControl, which later hides prices.
            CusInfoEntity.OutUPLevelEnum outUPLevel = cl.get(ds.getString("CusCode_"))
                    .orElseThrow(() -> new CusNotFindException(ds.getString("CusCode_"))).getOutUPLevel_();
            upControl = app.getUpControl(outUPLevel);
            String bankName = ds.getString("BankName_");
            if (!"".equals(ds.getString("RecCode_"))) {
                recCode = ds.getString("RecCode_");
            } else {
                recCode = ds.getString("CusCode_");
            }

            MysqlQuery cdsBank = new MysqlQuery(this);
            // The bank's account display name from scmbank is preferred, with the raw bank name
            // used when no row matches.
            cdsBank.add("select AccountBank_ from %s where CorpNo_='%s' and Name_='%s'", "scmbank", getCorpNo(), bankName);
            cdsBank.open();
            if (!cdsBank.eof()) {
                accountBank = cdsBank.getString("AccountBank_");
            } else {
                accountBank = bankName;
            }

            MysqlQuery cdsAddr = new MysqlQuery(this);
            cdsAddr.add("select Contact_,Address_,Mobile_,Tel1_,ShortName_ from %s", "cusinfo");
            cdsAddr.add("where CorpNo_='%s' and Code_='%s'", getCorpNo(), recCode);
            cdsAddr.open();

            cdsTranH.setValue("CorpNo_", getCorpNo());
            cdsTranH.setValue("TBDate_", ds.getFastDate("TBDate_"));
            cdsTranH.setValue("TBNo_", ds.getString("TBNo_"));
            cdsTranH.setValue("CusCode_", ds.getString("CusCode_"));
            cdsTranH.setValue("CusName_", cl.getOrDefault(CusInfoEntity::getShortName_, ds.getString("CusCode_")));
            cdsTranH.setValue("RecCode_", recCode);
            cdsTranH.setValue("RecName_", cdsAddr.getString("ShortName_"));
            cdsTranH.setValue("DeptCode_", ds.getString("DeptCode_"));
            String deptName = findDeptBatch.getOrDefault(DeptEntity::getName_, ds.getString("DeptCode_"));
            cdsTranH.setValue("DeptName_", deptName);
            cdsTranH.setValue("ReceiveDate_", ds.getFastDate("MakeDate_"));
            cdsTranH.setValue("ManageNo_", ds.getString("ManageNo_"));
            cdsTranH.setValue("WHCode_", ds.getString("WHCode_"));

            cdsTranH.setValue("Remark_", ds.getString("Remark_"));
            cdsTranH.setValue("Contact_", cdsAddr.getString("Contact_"));
            cdsTranH.setValue("Address_", cdsAddr.getString("Address_"));
            cdsTranH.setValue("SupAddress_", "").setValue("SupContact_", "").setValue("SupTel1_", "");
            if (!"".equals(cdsAddr.getString("Tel1_"))) {
                cdsTranH.setValue("Tel1_", cdsAddr.getString("Tel1_"));
            } else {
                cdsTranH.setValue("Tel1_", cdsAddr.getString("Mobile_"));
            }
            cdsTranH.setValue("PrintUser_", getSession().getUserName());
            cdsTranH.setValue("CorpName_", app.getCorpName());
            cdsTranH.setValue("SalesName", userList.getName(ds.getString("SalesCode_")));

            // Example: PayType_ 0 and TOriAmount_ 1234.5 starts with "现金付款 1,234.50 元, ". Bank and
            // third-party collection parts are appended when nonzero. The receivable balance is
            // negated for display, and zero is kept as 0 so it does not print as -0.00.
            if (upControl != UserPriceControlEnum.upHide) {
                if (ds.getInt("PayType_") == 0) {
                    str = String.format(Lang.as("现金付款 %s 元,  "),
                            Utils.formatFloat("#,##0.00", ds.getDouble("TOriAmount_")));
                } else {
                    if (ds.getDouble("CashAmount_") != 0) {
                        str = String.format(Lang.as("现金付款 %s 元, "),
                                Utils.formatFloat("#,##0.00", ds.getDouble("CashAmount_")));
                    } else {
                        str = "";
                    }
                }

                if (ds.getDouble("BankAmount_") != 0) {
                    str += String.format(Lang.as("%s支付 %s 元, "),
                            accountBank,
                            Utils.formatFloat("#,##0.00", ds.getDouble("BankAmount_")));
                }

                if (!"".equals(ds.getString("FastCorpNo_")) && ds.getDouble("FastAmount_") != 0) {
                    str += String.format(Lang.as("%s代收 %s 元, "),
                            cl.getOrDefault(CusInfoEntity::getShortName_, ds.getString("FastCorpNo_")),
                            Utils.formatFloat("#,##0.00", ds.getDouble("FastAmount_")));
                }

                double endAmount = FinanceTools.getAREndAmount(this, ds.getString("CusCode_"), ds.getString("Currency_"));
                cdsTranH.setValue("PayType", str + String.format(Lang.as("累计余款：%s 元"), Utils.formatFloat("#,##0.00", endAmount == 0 ? 0 : -endAmount)));

                // For this one corp number the owed, coupon and receivable amounts are fetched
                // from a local service call; getHeadOutElseThrow aborts the report if that call
                // fails.
                if ("212012".equals(getCorpNo())) {
                    DataRow headOut = TradeServices.TAppTranOD.getCusOweAmount.callLocal(this,
                            DataRow.of("CusCode_", cdsTranH.getString("CusCode_"))).getHeadOutElseThrow();
                    cdsTranH.setValue("OweAmount", headOut.getDouble("OweAmount"));
                    cdsTranH.setValue("CouponAmount_", headOut.getDouble("CouponAmount_"));
                    cdsTranH.setValue("ARAmount_", headOut.getDouble("ARAmount_"));
                }
            } else {
                // With prices hidden the payment text is blanked and PayTotal is zeroed.
                cdsTranH.setValue("PayType", "").setValue("PayTotal", 0);
            }
            cdsTranH.setValue("AppUser_", userList.getName(ds.getString("AppUser_")));
            cdsTranH.setValue("UpdateUser_", userList.getName(ds.getString("UpdateUser_")));

            cdsTranH.setValue("AppDate_", ds.getDatetime("AppDate_"));
        }

        ds.clear();
        ds.add("select b.TBNo_,b.It_,b.PartCode_,b.Num_,b.Num1_,b.Unit1_,b.MakeNum_,b.SpareNum_,b.CurStock_,pi.Remark_ as PRemark,");
        ds.add("pi.Brand_,b.Desc_,b.Spec_,b.OriUP_,b.OriAmount_,b.Unit_,b.Remark_,pi.DefaultCW_ as CWCode_,pi.ListUP_");
        ds.add("from %s b", "OrdB");
        ds.add("inner join %s pi on pi.CorpNo_=b.CorpNo_ and pi.Code_=b.PartCode_", "PartInfo");
        ds.add("where b.CorpNo_='%s' and b.TBNo_='%s'", getCorpNo(), tbNo);
        ds.add("order by b.It_");
        ds.open();
        // Each body row is built field by field. CWCode_ here is the part's DefaultCW_ through the
        // alias in the select.
        while (ds.fetch()) {
            cdsTranB.append();
            cdsTranB.current().copyValues(ds.current(),
                    "TBNo_", "It_", "PartCode_",
                    "SpareNum_", "Brand_", "CurStock_",
                    "Desc_", "Spec_", "Unit_", "Remark_", "CWCode_",
                    "Unit1_", "OriUP_", "OriAmount_");
            if (tb.equals(TBType.OD.name())) {
                cdsTranB.setValue("Num_", ds.getDouble("Num_"));
            } else if (tb.equals(TBType.MK.name())) {
                cdsTranB.setValue("Num_", ds.getDouble("MakeNum_"));
            }
            // Same gift rule as the other reports, with a different prefix.
            if ((ds.getDouble("SpareNum_") == ds.getDouble("Num_"))
                    && ds.getDouble("SpareNum_") > 0) {
                cdsTranB.setValue("Remark_", Lang.as("赠品：") + ds.getString("Remark_"));
            }

            // 指定帐套以参考售价作为单价
            if ("184022".equals(getCorpNo())) {
                // This corp number prints the part's list price instead of the order price.
                cdsTranB.setValue("OriUP_", ds.getDouble("ListUP_"));
            }

            // Runs after the corp override above, so hidden prices stay zero in every case.
            if (upControl == UserPriceControlEnum.upHide) {
                cdsTranB.setValue("OriUP_", 0).setValue("OriAmount_", 0);
            }

            // With warehouse management on, a stored procedure is called per line for the header
            // warehouse, and the first row it returns supplies CWStock_ and CWOther_.
            if (enableWHManage) {
                cdsPrc.clear();
                cdsPrc.add("call getCWDetail2 (N'%s', N'%s', N'%s')", getCorpNo(), ds.getString("PartCode_"), cdsTranH.getString("WHCode_"));
                cdsPrc.open();
                cdsTranB.setValue("CWStock_", cdsPrc.getDouble("CWStock_"));
                cdsTranB.setValue("CWOther_", cdsPrc.getString("CWOther_"));
            } else {
                cdsTranB.setValue("CWStock_", 0);
                cdsTranB.setValue("CWOther_", "");
            }

            // 增加箱数
            cdsTranB.setValue("PackageNum_", ds.getDouble("Num1_"));
            // Total stock over all warehouses, recomputed per line.
            cdsTranB.setValue("Stock_", GetStockTotal.getStockNum(this, getCorpNo(),
                    ds.getString("PartCode_")));
            // 指定帐套以商品备注作为仓别
            if ("184022".equals(getCorpNo())) {
                // For this corp the part remark replaces the printed warehouse.
                cdsTranB.setValue("CWCode_", ds.getString("PRemark"));
            }
            // post writes the finished line into the output set before the next fetch.
            cdsTranB.post();
        }
        return true;
    }

    /**
     * Ensures the placeholder warehouse exists, then rewrites every listed column whose value
     * equals ACWCode to the placeholder, limited to the current corp. OrdB, for example, gets two
     * updates, one for CWCode_ and one for WHCode_. stockcwlist is skipped so that Delete can
     * still remove the original row.
     */
    public boolean updateCWCode(String ACWCode) {
        String NewCWCode = Lang.as("(已删除)");
        existsStockCW(NewCWCode);

        Map<String, String> items = new HashMap<String, String>();
        items.put("OrdB", "CWCode_,WHCode_");
        items.put("OrdH", "WHCode_");
        items.put("PartCWList", "CWCode_,WHCode_");
        items.put("PartStock", "CWCode_");
        items.put("ProDayH", "WHCode_");
        items.put("PurB", "CWCode_");
        items.put("PurH", "WHCode_");
        items.put("stockcwlist", "CWCode_");
        items.put("TranA2B", "CWCode_");
        items.put("TranA2H", "WHCode_");
        items.put("TranB1B", "CWCode_");
        items.put("TranB1H", "WHCode_");
        items.put("TranB2B", "CWCode_");
        items.put("TranB2H", "WHCode_");
        items.put("TranC2B", "CWCode_");
        items.put("TranC2H", "WHCode_");
        items.put("TranHAE", "CWCode_");
        for (String table : items.keySet()) {
            if (table.equals("stockcwlist")) {
                continue;
            }
            for (String field : items.get(table).split(",")) {
                JdbcTools.execute(this, String.format("update %s set %s=? where CorpNo_=? and %s=? ", table, field, field),
                        NewCWCode, getCorpNo(), ACWCode);
            }
        }
        return true;
    }

    /**
     * For each part whose stock-level limits differ from the sums across all current-month
     * warehouses, the difference is written to the given warehouse. Example: WarnNum_ 100 against
     * warehouse SafeStock_ totalling 60 writes 40 as that warehouse's SafeStock_.
     */
    public boolean updateTotalToChild() {
        DataRow headIn = dataIn().head();
        String whCode = headIn.getString("WHCode_");
        String ym = new Datetime().getYearMonth();

        // 找出有变动的货仓安全库存与上限库存信息
        BuildQuery f = new BuildQuery(this);
        f.byField("ps.CorpNo_", getCorpNo());
        // A part missing from StockNum counts as 0 through ifnull, so its full part-level limits
        // are written.
        f.byParam("ifnull(sn.SafeStock_,0)<>ps.WarnNum_ or ifnull(sn.UpSafeStock_,0)<>ps.MaxStock_");
        f.add("select ps.Code_,ps.WarnNum_-ifnull(sn.SafeStock_,0) as SafeStock_,");
        f.add("ps.MaxStock_-ifnull(sn.UpSafeStock_,0) as UpSafeStock_ from %s ps ", "PartStock");
        f.add("left join (select CorpNo_,PartCode_,sum(SafeStock_) as SafeStock_,sum(UpSafeStock_) as UpSafeStock_ ");
        f.add("from %s where CorpNo_='%s' and YM_=%s group by CorpNo_,PartCode_)sn ", "StockNum", getCorpNo(), ym);
        f.add("on sn.CorpNo_='%s' and ps.CorpNo_=sn.CorpNo_ and ps.Code_=sn.PartCode_", getCorpNo());
        MysqlQuery ds = f.open();

        ds.first();
        while (ds.fetch()) {
            // 安全库存差异更新至商品对应仓别
            BuildQuery f0 = new BuildQuery(this);
            f0.byField("CorpNo_", getCorpNo());
            f0.byField("PartCode_", ds.getString("Code_"));
            f0.byField("CWCode_", whCode);
            f0.byField("YM_", ym);
            f0.add("select * from %s ", "StockNum");
            MysqlQuery cdsSafeStockSet = f0.open();
            // A new month row starts with every quantity and amount at zero; only the two safety
            // levels and the audit fields are set.
            if (cdsSafeStockSet.eof()) {
                cdsSafeStockSet.append();
                cdsSafeStockSet.setValue("CorpNo_", getCorpNo());
                cdsSafeStockSet.setValue("YM_", ym);
                cdsSafeStockSet.setValue("PartCode_", ds.getString("Code_"));
                cdsSafeStockSet.setValue("CWCode_", whCode);
                cdsSafeStockSet.setValue("CostUP_", 0);
                cdsSafeStockSet.setValue("InitStock_", 0);
                cdsSafeStockSet.setValue("Stock_", 0);
                cdsSafeStockSet.setValue("InNum_", 0);
                cdsSafeStockSet.setValue("InAmount_", 0);
                cdsSafeStockSet.setValue("InRetNum_", 0);
                cdsSafeStockSet.setValue("InRetAmount_", 0);
                cdsSafeStockSet.setValue("OutNum_", 0);
                cdsSafeStockSet.setValue("OutAmount_", 0);
                cdsSafeStockSet.setValue("OutRetNum_", 0);
                cdsSafeStockSet.setValue("OutRetAmount_", 0);
                cdsSafeStockSet.setValue("BRNum_", 0);
                cdsSafeStockSet.setValue("BRAmount_", 0);
                cdsSafeStockSet.setValue("AdjuNum_", 0);
                cdsSafeStockSet.setValue("AdjuAmount_", 0);
                cdsSafeStockSet.setValue("AHNum_", 0);
                cdsSafeStockSet.setValue("AHAmount_", 0);
                cdsSafeStockSet.setValue("ALNum_", 0);
                cdsSafeStockSet.setValue("ALAmount_", 0);
                cdsSafeStockSet.setValue("SafeStock_", ds.getDouble("SafeStock_"));
                cdsSafeStockSet.setValue("UpSafeStock_", ds.getDouble("UpSafeStock_"));
                cdsSafeStockSet.setValue("UpdateUser_", getUserCode());
                cdsSafeStockSet.setValue("UpdateDate_", new Datetime());
                cdsSafeStockSet.post();
            } else {
                // An existing row has its safety levels replaced by the computed difference, not
                // increased by it.
                cdsSafeStockSet.edit();
                cdsSafeStockSet.setValue("SafeStock_", ds.getDouble("SafeStock_"));
                cdsSafeStockSet.setValue("UpSafeStock_", ds.getDouble("UpSafeStock_"));
                cdsSafeStockSet.setValue("UpdateUser_", getUserCode());
                cdsSafeStockSet.setValue("UpdateDate_", new Datetime());
                cdsSafeStockSet.post();
            }
        }

        return true;
    }

    /**
     * Zeroes both safety levels on every warehouse row of the corp for the current month in one
     * statement.
     */
    public boolean cleanAllChildCWCode() {
        String ym = new Datetime().getYearMonth();
        String sql = String.format("update %s set SafeStock_=0,UpSafeStock_=0 where CorpNo_='%s' and YM_=%s", "StockNum", getCorpNo(), ym);
        BatchScript bs = new BatchScript(this);
        bs.add(sql);
        bs.exec();
        return true;
    }

    /**
     * Saves the default warehouse code as a corp option through the remote option service, then
     * logs the change in the permanent history.
     */
    private void WriteDefaultCWCode(String cwCode) {
        DefaultCWCode option = Application.getBean(DefaultCWCode.class);
        var vineServer = CspServer.target(ApiVineOptions.class);
        vineServer.saveOption(this, DataRow.of(
                "CorpNo_", getCorpNo(),
                "Code_", option.getKey(),
                "Name_", option.getTitle(),
                "Value_", cwCode));
        String strTmp = String.format(Lang.as("%s 将默认仓别 %s 更新为 %s"), getUserCode(), option.getKey(), cwCode);
        HistoryLevel.Forever.append(this, strTmp);
    }

    /**
     * Sets Default_ false on every warehouse row it loads, so the caller's next write leaves a
     * single default.
     */
    private void clearAllDef() {
        EntityMany.open(this, StockCWListEntity.class)
                .updateAll(item -> item.setDefault_(false));
    }

    /**
     * Inserts the placeholder as a disabled warehouse with receipt and issue use off; an existing
     * row is left as it is.
     */
    private void existsStockCW(String cwCode) {
        EntityOne.open(this, StockCWListEntity.class, new String[]{cwCode})
                .orElseInsert(item -> {
                    item.setCorpNo_(getCorpNo());
                    item.setIt_(1);
                    item.setCWCode_(cwCode);
                    item.setInUse_(false);
                    item.setOutUse_(false);
                    item.setDefault_(false);
                    item.setTemp_(false);
                    item.setDisable_(true);
                    item.setNotScan_(false);
                    item.setRemark_("");
                });

    }

    /**
     * Posts one adjustment line of num. The AE header is reused if one already exists for today
     * with the same user, type, warehouse and final state; otherwise a new one is created. The
     * line is appended, the header total recomputed, a TranHAE row written and, for final
     * documents only, the stock books updated.
     */
    private void appendFromCW(String partCode, String desc, String spec, String unit, String cwCode,
                              String deptCode, double inUP, double num, double stock, int type, String remark,
                              boolean isFnl) throws DataException {
        String tbNo = "";

        // 檢查《其它入库单》単头是否存在
        BuildQuery f1 = new BuildQuery(this);
        // One header is enough, because the lookup only needs to know whether a matching one
        // exists.
        f1.setMaximum(1);
        f1.byField("CorpNo_", getCorpNo());
        f1.byField("TBDate_", new FastDate());
        f1.byField("AppUser_", getUserCode());
        f1.byField("Type_", type);
        f1.byField("WHCode_", cwCode);
        f1.byField("Final_", isFnl);
        f1.add("select * from %s", "TranC2H");
        f1.open();
        FastDate tbDate = new FastDate();
        if (f1.dataSet().eof()) {
            // The document number comes from the AE numbering sequence.
            tbNo = BuildTBNo.CreateOfTB(this, TBType.AE); // 年月单号累加
            // 如果不存在则建立主档资料
            f1.dataSet().append();
            f1.dataSet().setValue("ID_", Utils.newGuid());
            f1.dataSet().setValue("CorpNo_", getCorpNo());
            f1.dataSet().setValue("TB_", TBType.AE.name());
            f1.dataSet().setValue("TBNo_", tbNo);
            f1.dataSet().setValue("TBDate_", tbDate);
            f1.dataSet().setValue("DeptCode_", deptCode);
            f1.dataSet().setValue("WHCode_", cwCode);
            f1.dataSet().setValue("PayType_", 1);
            f1.dataSet().setValue("CashAmount_", 0);
            f1.dataSet().setValue("Currency_", "CNY");
            f1.dataSet().setValue("ExRate_", 1.0);
            // Provisional total; it is replaced below by the sum over all lines.
            f1.dataSet().setValue("TOriAmount_", inUP * num);
            if (isFnl) {
                f1.dataSet().setValue("Status_", 1);
                f1.dataSet().setValue("Final_", true);
            } else {
                f1.dataSet().setValue("Status_", 0);
                f1.dataSet().setValue("Final_", false);
            }
            f1.dataSet().setValue("Tax_", 0.0);
            f1.dataSet().setValue("PrintTimes_", 0);
            f1.dataSet().setValue("UpdateUser_", getUserCode());
            f1.dataSet().setValue("UpdateDate_", new Datetime());
            f1.dataSet().setValue("AppUser_", getUserCode());
            f1.dataSet().setValue("AppDate_", new Datetime());
            f1.dataSet().setValue("UpdateKey_", Utils.newGuid());
            f1.dataSet().setValue("Remark_", remark);
            f1.dataSet().setValue("Type_", type); // 库存调整标识
            f1.dataSet().post();
        } else {
            tbNo = f1.dataSet().getString("TBNo_");
            tbDate = f1.dataSet().getFastDate("TBDate_");
        }

        // 取当前身体档最大项次
        BuildQuery f2 = new BuildQuery(this);
        f2.byField("CorpNo_", getCorpNo());
        f2.byField("TBNo_", tbNo);
        f2.add("select * from %s", "TranC2B");
        f2.open();
        f2.dataSet().append();
        f2.dataSet().setValue("CorpNo_", getCorpNo());
        f2.dataSet().setValue("TBNo_", tbNo);
        // f2 holds every existing line of this document, so after append its size is the new line
        // number: 3 lines plus this one gives It_ 4.
        f2.dataSet().setValue("It_", f2.dataSet().size());
        f2.dataSet().setValue("PartCode_", partCode);
        f2.dataSet().setValue("Desc_", desc);
        f2.dataSet().setValue("Spec_", spec);
        f2.dataSet().setValue("Unit_", unit);
        f2.dataSet().setValue("CWCode_", cwCode);
        f2.dataSet().setValue("Num_", num);
        f2.dataSet().setValue("SpareNum_", 0.0);
        f2.dataSet().setValue("CostUP_", inUP);
        f2.dataSet().setValue("OriUP_", inUP);
        f2.dataSet().setValue("OriAmount_", inUP * num);
        if (isFnl) {
            f2.dataSet().setValue("Final_", true);
        } else {
            f2.dataSet().setValue("Final_", false);
        }

        f2.dataSet().setValue("NewStock_", stock);
        // CurStock_ is the quantity before the adjustment: new stock 10 with num 2 gives 8.
        f2.dataSet().setValue("CurStock_", stock - num);
        f2.dataSet().setValue("UpdateKey_", Utils.newGuid());
        f2.dataSet().post();

        // 更新TranC2H的総金额
        double oriAmount = 0.0;
        // The header total is recomputed from all lines, including ones posted earlier today into
        // the same document.
        f2.dataSet().first();
        while (f2.dataSet().fetch()) {
            oriAmount += f2.dataSet().getDouble("OriAmount_");
        }
        f1.dataSet().edit();
        f1.dataSet().setValue("TOriAmount_", oriAmount);
        f1.dataSet().post();

        // 记异动记录档
        this.insertHAE(tbNo, 1, partCode, cwCode, num, "");

        // 记录库存
        if (isFnl) {
            var stockLog = new StockNumLogAppend();
            UpdateManager um = new UpdateManager(this);
            um.setBookMonth(tbDate.getYearMonth());
            um.addBook(new StockTotalBook());
            um.addBook(new StockDetailBook()
                    .setEnableCWAccessCheck(CorpConfig.enableWHAccess(this))
            );
            StockData stockData = um.add(new StockData());
            stockData.setDate(tbDate);
            stockData.setPartCode(partCode);
            stockData.setCwCode(cwCode);
            stockData.setStock(num);
            stockData.setAdjuNum(num).setAdjuAmount(num * inUP);

            // The stock log entry is appended before execute runs the books.
            stockLog.append(this, tbNo, tbDate, partCode, cwCode, num, 1);
            um.execute();
        }

    }

    /**
     * Returns one more than the highest It_, or 0 if the query returns no row.
     */
    private int getMaxIt() {
        BuildQuery f = new BuildQuery(this);
        f.byField("CorpNo_", getCorpNo());
        f.add("select max(It_) as It_ from  %s ", "stockcwlist");
        MysqlQuery ds = f.open();
        return ds.eof() ? 0 : ds.getInt("It_") + 1;
    }

    /**
     * Writes one TranHAE movement row. OldStock_ is read now, before any book update by the
     * caller. Field metadata is declared explicitly so SqlOperator can insert the row, with UID_
     * marked as the auto-increment identity. The client is closed by try-with-resources.
     */
    private void insertHAE(String tbNo, int it, String partCode, String cwCode, double num, String remark) {
        double oldStock = GetStockTotal.getStockNum(this, getCorpNo(), partCode);
        DataRow rs = new DataRow();
        rs.fields().add("UID_", FieldMeta.FieldKind.Storage).setIdentification(true).setAutoincrement(true);
        rs.fields().add("CorpNo_", FieldMeta.FieldKind.Storage);
        rs.setValue("CorpNo_", getCorpNo());
        rs.fields().add("Type_", FieldMeta.FieldKind.Storage);
        rs.setValue("Type_", TBType.AE.ordinal());
        rs.fields().add("TBNo_", FieldMeta.FieldKind.Storage);
        rs.setValue("TBNo_", tbNo);
        rs.fields().add("It_", FieldMeta.FieldKind.Storage);
        rs.setValue("It_", it);
        rs.fields().add("PartCode_", FieldMeta.FieldKind.Storage);
        rs.setValue("PartCode_", partCode);
        rs.fields().add("OldStock_", FieldMeta.FieldKind.Storage);
        rs.setValue("OldStock_", oldStock);
        rs.fields().add("CWCode_", FieldMeta.FieldKind.Storage);
        rs.setValue("CWCode_", cwCode);
        rs.fields().add("Num_", FieldMeta.FieldKind.Storage);
        rs.setValue("Num_", num);
        rs.fields().add("SalesCode_", FieldMeta.FieldKind.Storage);
        rs.setValue("SalesCode_", getUserCode());
        rs.fields().add("Remark_", FieldMeta.FieldKind.Storage);
        rs.setValue("Remark_", remark);
        rs.fields().add("AppDate_", FieldMeta.FieldKind.Storage);
        rs.setValue("AppDate_", new Datetime());
        rs.fields().add("AppUser_", FieldMeta.FieldKind.Storage);
        rs.setValue("AppUser_", getUserCode());
        rs.fields().add("UpdateKey_", FieldMeta.FieldKind.Storage);
        rs.setValue("UpdateKey_", Utils.newGuid());
        try (MysqlClient client = getSession().getProperty("sqlSession", MysqlServer.class).getClient()) {
            SqlOperator operator = new SqlOperator(this, SqlServerType.Mysql);
            operator.setTable("TranHAE");
            operator.insert(client.getConnection(), rs);
        }
    }

    /**
     * The annotations require all three keys. The mapping keyed by cw_code_ is updated if it
     * exists and inserted otherwise, and the resulting data set is returned marked ok.
     */
    @DataValidates({@DataValidate(value = "cw_code_", message = "仓别不允许为空！"),
            @DataValidate(value = "net_cw_code_", message = "对照仓别不允许为空！"),
            @DataValidate(value = "net_corp_no_", message = "云仓公司别不允许为空！")})
    public DataSet saveContrast(IHandle handle, DataRow headIn) throws DataValidateException {
        String cwCode = headIn.getString("cw_code_");
        String netCwCode = headIn.getString("net_cw_code_");
        String netCorpNo = headIn.getString("net_corp_no_");
        EntityOne<ContrastStockcwEntity> open = EntityOne.open(handle, ContrastStockcwEntity.class, cwCode);
        open.update(item -> {
            item.setCw_code_(cwCode);
            item.setNet_corp_no_(netCorpNo);
            item.setNet_cw_code_(netCwCode);
        }).orElseInsert(item -> {
            item.setCw_code_(cwCode);
            item.setNet_corp_no_(netCorpNo);
            item.setNet_cw_code_(netCwCode);
        });
        return open.dataSet().setOk();
    }

    /**
     * Extension point for GetReportData4: each implementation is called once per body line with
     * the cursor on that line and the document number.
     */
    public interface Plugin_TAppStockCW_GetReportData4 extends Plugin {

        void GetReportData4_setTranB(IHandle iHandle, DataSet tranB, String bcNo);

    }

}
