/*
 * Runs the production material-return document through its life cycle: creating and editing
 * drafts, confirming, cancelling confirmation, voiding, printing, and resetting a workflow-held
 * document. update_status picks confirm, cancel or void from the requested status inside one
 * transaction; each of these checks a permission and the header status before it touches anything.
 * Every state change queues stock-book entries in an UpdateManager and runs them in one execute
 * call. Confirmation also prices each line from the part master, checks return quantities against
 * finalized pick documents, allocates lot numbers, updates production-card and process stock,
 * adjusts the department amount and uploads the document for ERP sync. append and modify keep the
 * MRP pick and plan quantities in step with the draft lines, and deleteBody reuses modify.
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
import cn.cerc.db.core.SqlText;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.db.other.SumRecord;
import cn.cerc.db.queue.MessageGroup;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IService;
import cn.cerc.mis.plugins.Plugin;
import cn.cerc.mis.plugins.PluginFactory;
import cn.cerc.mis.security.PassportRecord;

import com.sytenix.stock.entity.WPProcDetailEntity;
import com.sytenix.stock.forms.lotNo.LotNo_AM;
import com.sytenix.stock.forms.lotNo.SvrLotNo;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.accounting.queue.transfer.ITransferAcc;
import site.diteng.common.accounting.services.TAppACLockedSet;
import site.diteng.common.accounting.services.book.UpdateManager;
import site.diteng.common.admin.config.CustomerList;
import site.diteng.common.admin.entity.DeptEntity;
import site.diteng.common.admin.entity.HistoryLevel;
import site.diteng.common.admin.entity.UserPriceControlEnum;
import site.diteng.common.admin.other.ReportOptions;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.TbUtils;
import site.diteng.common.admin.other.exception.TBNoNotFindException;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.UserList;
import site.diteng.common.admin.services.options.corp.EnableMakelistbByIt;
import site.diteng.common.admin.services.options.corp.EnableScanWPQRCode;
import site.diteng.common.admin.services.options.corp.EnableWHManage;
import site.diteng.common.admin.services.options.corp.UpdateTBDateToEffectiveDate;
import site.diteng.common.admin.utils.BuildTBNo;
import site.diteng.common.admin.utils.DitengCommon;
import site.diteng.common.api.u8.Plugin_SearchU8;
import site.diteng.common.crm.entity.CusInfoEntity;
import site.diteng.common.make.entity.WorkplanEntity;
import site.diteng.common.make.form.CorpConfig;
import site.diteng.common.my.config.WorkflowConfig;
import site.diteng.common.my.other.workflow.WorkflowImpl;
import site.diteng.common.sign.AdminServices;
import site.diteng.common.sign.ManufactureServices;
import site.diteng.common.stock.bo.GetStockDetail;
import site.diteng.common.stock.bo.GetStockTotal;
import site.diteng.common.stock.bo.MrpNumStockData;
import site.diteng.common.stock.bo.StockData;
import site.diteng.common.stock.bo.StockDetailBook;
import site.diteng.common.stock.bo.StockNumLogAppend;
import site.diteng.common.stock.bo.StockTotalBook;
import site.diteng.common.stock.bo.SyncERP;
import site.diteng.common.stock.entity.TWHControl;
import site.diteng.common.stock.entity.Tranc2bEntity;
import site.diteng.common.stock.entity.Tranc2hEntity;
import site.diteng.common.stock.services.QueueAutoTBCalStock;

/**
 * Prototype scope gives every bean lookup a fresh instance, so the class holds no state across
 * calls apart from the injected user list.
 */
@Component
@Scope("prototype")
public class SvrTranAM implements IService {
    /**
     * Used only by getReportData, to turn the AppUser_ code into a display name.
     */
    @Autowired
    private UserList userList;

    /**
     * Expects TBNo_ and Status_ in headIn; Status_ -1 voids, 0 cancels confirmation and 1
     * confirms. Any other value throws WorkingException.
     */
    public DataSet update_status(IHandle handle, DataRow headIn) throws DataException {
        // The caller's header values are echoed back, and the confirm and cancel paths add their
        // own flags (WorkFlow_ and sync results) to this head.
        DataSet dataOut = new DataSet();
        dataOut.head().copyValues(headIn);
        // Every branch runs inside this transaction. A thrown exception leaves it without a
        // commit, so no partial status change is committed.
        try (Transaction tx = new Transaction(handle)) {
            // Read before the switch so that a missing TBNo_ fails in isEmptyThrow below before
            // any branch starts.
            int status = headIn.getInt("Status_");
            String tbNo = headIn.getString("TBNo_");
            // 汇总资料，准备生产退回数据
            EntityOne<Tranc2hEntity> entityH = EntityOne.open(handle, Tranc2hEntity.class, tbNo).isEmptyThrow(
                    () -> new TBNoNotFindException(tbNo));
            EntityMany<Tranc2bEntity> entityB = EntityMany.open(handle, Tranc2bEntity.class, tbNo);

            boolean result = false;
            switch (status) {
                // 作废单据
                case -1:
                    result = this.UpdateStatus3(handle, entityH, entityB, tbNo);
                    break;
                // 撤销生效
                case 0:
                    // Cancel and confirm both change stock, so the same lock check is run first
                    // for both; voiding a draft does not call it.
                    DitengCommon.mrNotFinishLock(handle);
                    result = this.UpdateStatus0(handle, entityH, entityB, tbNo, dataOut);
                    break;
                // 确认单据
                case 1:
                    DitengCommon.mrNotFinishLock(handle);
                    result = this.UpdateStatus1(handle, entityH, entityB, tbNo, dataOut);
                    break;
                default:
                    throw new WorkingException(Lang.as("错误的调用方式，NewStatus = ") + Utils.intToStr(status));
            }
            // Each branch returns true or throws, so in practice every call that gets this far
            // commits, including the workflow hold in UpdateStatus1 that only sets status 2.
            if (result) {
                tx.commit();
            }
            // State 1 is returned after the commit; failures reach the caller as exceptions rather
            // than as a different state.
            return dataOut.setState(1);
        }
    }

    // 确认单据
    private boolean UpdateStatus1(IHandle handle, EntityOne<Tranc2hEntity> entityH,
            EntityMany<Tranc2bEntity> entityB, String tbNo, DataSet dataOut) throws DataException {
        // Confirms a draft. The checks run in this order: permission, date not in a later month
        // than today, department rules, document type, and then workflow; after that the status
        // checks, line checks, stock books and side effects follow. Plugins loaded here take part
        // only in the return-limit check further down.
        var pluginsList = PluginFactory.getPlugins(handle, Plugin_SvrTranAM_UpdateStatus1.class);
        // 确认单据
        PassportRecord ps = new PassportRecord(handle, "stock.tran.ba");
        DataValidateException.stopRun(Lang.as("您没有生产领料退回单生效权限，不允许生效！"), !ps.isFinish());
        Tranc2hEntity tranH = entityH.get();
        TWHControl whs = TWHControl.getWHControl(handle);
        // 单据日期大于当月的，不能确认生效
        if (tranH.getTBDate_().toMonthBof().after(new Datetime().toMonthBof())) {
            throw new WorkingException(String.format(Lang.as("单据日期 %s 大于当月，不允许生效"), tranH.getTBDate_()));
        }
        // 判断部门代码
        if (Utils.isEmpty(tranH.getDeptCode_())) {
            throw new WorkingException(Lang.as("部门不允许为空，请选择退料部门！"));
        }
        // isDepute throws when the department code is unknown, so a department that no longer
        // exists stops confirmation here.
        boolean isDepute = isDepute(handle, tranH.getDeptCode_());
        if (!isDepute) {
            // 特定客户锁定退料部门为三级或四级部门
            if (PluginFactory.enabled(this, CustomerList.Customer_JiangShan.class)) {
                // For this customer plugin only department codes of exactly 16 or 20 characters
                // are allowed; every other length is rejected without a database lookup.
                if (tranH.getDeptCode_().length() != 16 && tranH.getDeptCode_().length() != 20) {
                    throw new WorkingException(Lang.as("退料部门必须为三级部门或者四级部门！"));
                }
            } else if ("231185".equals(handle.getCorpNo())) {
                // 退料部门必须为三级、四级或末级部门
                String deptCode = tranH.getDeptCode_();
                // Codes of length 16 or 20 pass at once. For any other length the query below
                // looks for enabled departments whose code is this code followed by exactly four
                // characters, and the code passes only when none exist.
                boolean hasSubDept = !(deptCode.length() == 16 || deptCode.length() == 20);
                if (hasSubDept) {
                    SqlWhere where = SqlWhere.create(handle, DeptEntity.class);
                    SqlText sqlText = where.eq("CorpNo_", handle.getCorpNo()).eq("Disable_", 0).build();
                    // The pattern puts four single-character wildcards after the code, so for code
                    // A1 it matches A1xxxx but neither A1 itself nor A1xxxxxxxx.
                    sqlText.add("and Code_ like '%s____'", deptCode);
                    hasSubDept = EntityQuery.findMany(handle, DeptEntity.class, sqlText).size() > 0;
                }
                if (hasSubDept) {
                    throw new DataQueryException(Lang.as("退料部门必须为三级部门或者四级部门或者末级部门！"));
                }
            }
        }

        // 判断单别
        if (!TBType.AM.name().equals(tranH.getTB_())) {
            throw new WorkingException(Lang.as("当前单据对应单别不是领料退回单，不允许生效，请重新进入此单据！"));
        }
        // The workflow option is read for the AM document type, not per document.
        boolean workFlowEnabled = AdminServices.TAppTBOptions.workflowEnabled.callLocal(handle, DataRow.of("tb", TBType.AM.name())).getHeadOutElseThrow()
                .getBoolean("WorkFlowEnabled_");
        // 流程判断
        if (workFlowEnabled) {
            String flowClass = TbUtils.getFlowClass(handle, TBType.AM);
            WorkflowImpl obj = Application.getBean(handle, flowClass);
            // When the workflow check fails, the header is set to status 2 and WorkFlow_ tells the
            // caller. Returning true lets update_status commit that hold, and none of the stock
            // updates below run.
            if (!obj.check(entityH.dataSet().current())) {
                entityH.update(h -> h.setStatus_(2));
                dataOut.head().setValue("WorkFlow_", true);
                return true;
            }
        }
        // 回写生产领料单
        this.writeBackProductCode(handle, entityB, tbNo);
        // 判断是否已进入关帐流程
        TAppACLockedSet.GetLock(handle, tranH.getTBDate_().format("yyyyMM"), false);
        // The status guards come after the closing-lock check, so a document that is already
        // confirmed or voided is reported only when its month is not locked.
        if (tranH.getStatus_() == 1) {
            throw new WorkingException(Lang.as("不可以重复确认单据！"));
        } else if (tranH.getStatus_() == -1) {
            throw new WorkingException(Lang.as("不可以确认已作废单据！"));
        }
        // 更新单头资料
        entityH.update(h -> {
            // 判断是否修改单据性质（单据日期改变为生效日期）
            if (UpdateTBDateToEffectiveDate.isOn(handle)) {
                // With this option on, confirmation moves the document date to today. The
                // line-stock and process-stock updates below take their dates from tranH.
                h.setTBDate_(new FastDate());
            }
            // 判断是否修改仓库代号
            if (whs.equals(TWHControl.whcNone)) {
                h.setWHCode_(Lang.as("仓库"));
            }
        });
        // An empty body is rejected before any stock book is built, so a header-only document can
        // never become confirmed.
        if (entityB.isEmpty()) {
            throw new WorkingException(String.format(Lang.as("%s单身记录为空，不允许确认单据！"), tbNo));
        }
        String WHCode = tranH.getWHCode_();
        if (Utils.isEmpty(WHCode)) {
            throw new WorkingException(Lang.as("仓别不允许为空"));
        }
        // 开始汇总单身记录
        double fOriAmount = 0;
        // Book month comes from the header date. Adding StockTotalBook with
        // setUpdateLastDate(true) is the one difference from the books built by the other methods.
        UpdateManager um = new UpdateManager(handle);
        um.setBookMonth(tranH.getTBDate_().getYearMonth());
        um.addBook(new StockTotalBook().setUpdateLastDate(true));
        um.addBook(new StockDetailBook().setEnableCWAccessCheck(CorpConfig.enableWHAccess(handle)));

        // When this option is on, order-line numbers (OrdIt_) join the order number in the
        // pick/return matching and in UpdateMakeList; when it is off, matching is by order number
        // and part only.
        boolean enableMakelistbByIt = EnableMakelistbByIt.isOn(handle);
        StockNumLogAppend stockLog = new StockNumLogAppend();
        LotNo_AM bean = Application.getBean(handle, LotNo_AM.class);
        // Keeps the total returned quantity per lot-managed part in line order; these totals are
        // checked against the saved lot records after the loop.
        Map<String, Double> items = new LinkedHashMap<>();
        // 扩展校验
        StringBuilder builder = new StringBuilder();
        for (Tranc2bEntity item : entityB) {
            String ordNo = item.getOrdNo_();
            Integer ordIt = item.getOrdIt_();
            // The return limit is checked only for lines that carry both an order number and an
            // order-line number.
            if ((!Utils.isEmpty(ordNo)) && ordIt != null) {
                MysqlQuery ds = new MysqlQuery(handle);
                // 查询对应订单已生效的生产领料数量
                ds.add("select TBNo_,Num_ from %s", "TranC2B");
                SqlWhere where = ds.addWhere();
                where.eq("CorpNo_", handle.getCorpNo()).eq("PartCode_", item.getPartCode_()).eq("OrdNo_", ordNo);
                // Pick lines count only when finalized and when TBNo_ matches the BA type name
                // through like; the sum query below does the same for AM return lines.
                if (enableMakelistbByIt)
                    where.eq("OrdIt_", ordIt);
                where.like("TBNo_", TBType.BA.name(), SqlWhere.LinkOptionEnum.Right) // 只取已生效的领料单
                        .eq("Final_", true).build();
                ds.openReadonly();
                // When no finalized pick exists for this order and part, neither the plugins nor
                // the limit check run for the line.
                if (!ds.eof()) {
                    // Each plugin receives the pick query rows and may throw to stop confirmation
                    // before the quantity check.
                    for (Plugin_SvrTranAM_UpdateStatus1 plugin : pluginsList) {
                        plugin.UpdateStatus1_attachValidate(ds);
                    }
                    // 退料数量必须在领料数量范围内
                    var backDs = new MysqlQuery(handle);
                    backDs.add("select sum(Num_) as BackNum_ from %s", "TranC2B");
                    where = backDs.addWhere();
                    where.eq("CorpNo_", handle.getCorpNo()).eq("PartCode_", item.getPartCode_()).eq("OrdNo_", ordNo);
                    if (enableMakelistbByIt)
                        where.eq("OrdIt_", ordIt);
                    where.like("TBNo_", TBType.AM.name(), SqlWhere.LinkOptionEnum.Right)
                            .eq("Final_", true).build();
                    backDs.openReadonly();
                    // Pick quantity is the sum over all matching pick rows. Example: picks of 10
                    // and 5 give num 15.
                    var num = ds.records().stream().mapToDouble(x -> x.getDouble("Num_")).sum();
                    var backNum = backDs.getDouble("BackNum_");
                    if (!backDs.eof() && item.getNum_() + backNum > num) {
                        builder.append(String.format(Lang.as("序 %s 退料数量不能大于领料数量，"), item.getIt_()));
                    } else if (item.getNum_() > num) {
                        builder.append(String.format(Lang.as("序 %s 退料数量不能大于领料数量，"), item.getIt_()));
                    }
                }
            }
            // 若配置不启用时，就按单头的WHCode_ 进行仓别更新动作
            switch (whs) {
                case whcNone:
                case whcHead:
                    // With no per-line warehouse control, every line is forced onto the header
                    // warehouse, overwriting whatever the line held.
                    item.setCWCode_(WHCode);
                    break;
                case whcBody:
                    // 若配置启用时， 则判断仓别是否为空，否则报错
                    if (Utils.isEmpty(item.getCWCode_())) {
                        throw new WorkingException(Lang.as("仓别不允许为空"));
                    }
                    break;
                default:
                    break;
            }
            // 取商品成本价计算金额
            double costUP = GetCostUP(handle, item.getPartCode_());
            item.setCostUP_(costUP);
            item.setFinal_(true);
            item.setOriUP_(costUP);
            item.setOriAmount_(item.getOriUP_() * item.getNum_());
            // Posted one line at a time, so Final_ and the prices are saved even though a later
            // line may still throw.
            item.post();
            fOriAmount += item.getOriAmount_();
            double num = item.getNum_();
            double spareNum = item.getSpareNum_();
            double oriUP = item.getOriUP_();

            // 总账更新
            StockData stockData = um.add(new StockData());
            stockData.setDate(tranH.getTBDate_());
            stockData.setPartCode(item.getPartCode_());
            stockData.setCwCode(item.getCWCode_());
            // 【退回数量】增加【在库数量】
            stockData.setStock(num);
            stockData.setOutNum(num * -1).setOutAmount((num - spareNum) * oriUP * -1d);
            // 更新在制（调整在制流水账，准备后续在制数量重新计算）
            stockLog.append(handle, tbNo, tranH.getTBDate_().toFastDate(), item.getPartCode_(), item.getCWCode_(), num,
                    1);
            // 重算配料计划数量
            MrpNumStockData mrpData = um.add(new MrpNumStockData());
            mrpData.setDate(tranH.getTBDate_());
            mrpData.setPartCode(item.getPartCode_());
            mrpData.setCwCode(item.getCWCode_());
            mrpData.setPickNum(num);
            mrpData.setPlanNum(num);

            // 领料待发核对数量更新
            if (!(Utils.isEmpty(item.getOrdNo_()))) {
                // The returned quantity is passed as a negative to the pending-pick check for the
                // order, and cancellation passes it back as a positive.
                UpdateMakeList uml = new UpdateMakeList(handle);
                uml.setOrdNo(item.getOrdNo_());
                if (enableMakelistbByIt)
                    uml.update(item.getOrdIt_(), item.getPartCode_(), item.getNum_() * -1);
                else
                    uml.update(item.getPartCode_(), item.getNum_() * -1);
            }
            // 回写生产流程卡明细入库数量
            if (!Utils.isEmpty(item.getProductCode_())) {
                UpdateLineStock upDept = Application.getBean(handle, UpdateLineStock.class);
                upDept.setTbNo(item.getTBNo_());
                upDept.setIt(item.getIt_());
                upDept.setTBDate(tranH.getTBDate_().toFastDate());
                upDept.setDeptCode(tranH.getDeptCode_());
                upDept.setLineCode(tranH.getLineCode_());
                upDept.setPartCode(item.getProductCode_());
                // 生产领料生效时生产入库数量增加
                upDept.setInNum(item.getMakeNum_());
                upDept.exec();
            }
            // 更新流程卡工序在库数量
            if (!Utils.isEmpty(item.getProductCode_()) && !Utils.isEmpty(item.getProcCode_())) {
                UpdateProcStock upProc = Application.getBean(handle, UpdateProcStock.class);
                upProc.setTBDate(tranH.getTBDate_());
                upProc.setDetpCode(tranH.getDeptCode_());
                upProc.setProcCode(item.getProcCode_());
                upProc.setPartCode(item.getProductCode_());
                // 生产领料生效时生产入库数量增加
                upProc.setInNum(item.getMakeNum_());
                upProc.update();
            }

            // 仅在仓库开启了批号管理后才更新
            if (bean.isUseLotNo(handle, item.getPartCode_())) {
                String lotNo = item.getLotNo_();
                if (Utils.isEmpty(lotNo)) {
                    throw new WorkingException(
                            String.format(Lang.as("商品 %s,%s 已启用批号管理，批号不允许为空！"), item.getDesc_(), item.getSpec_()));
                }

                // Only the text before the first backtick is used as the lot number when saving,
                // while the source search below is given the full LotNo_ value.
                if (lotNo.contains("`")) {
                    var arr = lotNo.split("`");
                    lotNo = arr[0];
                }
                var dataRow = new DataRow();
                dataRow.setValue("PartCode_", item.getPartCode_());
                dataRow.setValue("LotNo_", item.getLotNo_());
                dataRow.setValue("CWCode_", item.getCWCode_());
                var lotData = SvrLotNo.searchSrcNo(handle, dataRow);
                // Source lots are consumed in the order searchSrcNo returns them. Example:
                // returning 10 against source rows of 6 and 8 saves 6, leaves 4, then saves 4 and
                // stops.
                double total = item.getNum_();
                // 优先顺序先进先出
                while (lotData.fetch()) {
                    if (lotData.getDouble("Num_") >= total) {
                        bean.save(tbNo, lotNo, tranH.getTBDate_().toFastDate(), item.getPartCode_(), total,
                                item.getCWCode_(), lotData.getString("TBNo_"));
                        // When the source rows run out before total reaches 0, the rest is simply
                        // not allocated here; checkLotNo after the loop decides whether the lot
                        // status is updated.
                        break;
                    } else {
                        bean.save(tbNo, lotNo, tranH.getTBDate_().toFastDate(), item.getPartCode_(),
                                lotData.getDouble("Num_"), item.getCWCode_(), lotData.getString("TBNo_"));
                        // Rounding to four decimals keeps the remaining quantity from drifting
                        // through repeated double subtraction.
                        total = Utils.roundTo(total - lotData.getDouble("Num_"), -4);
                    }
                }
                // Lines with the same part add together. Example: two lines of 4 and 6 for one
                // part give 10.
                if (items.containsKey(item.getPartCode_())) {
                    items.put(item.getPartCode_(), items.get(item.getPartCode_()) + item.getNum_());
                } else {
                    items.put(item.getPartCode_(), item.getNum_());
                }
            }
        }
        // Over-return messages are thrown together only here, after every line has been priced and
        // its bookings queued; the exception stops the rest of the confirmation.
        if (!builder.isEmpty()) {
            throw new DataQueryException(builder.toString() + Lang.as("不允许退料！"));
        }
        // A part's lot status is set to 1 only when checkLotNo accepts that the saved lot records
        // cover the part's total; otherwise the status is left as it was.
        for (String partCode : items.keySet()) {
            if (bean.checkLotNo(handle, tbNo, partCode, items.get(partCode))) {
                bean.updateNum_Status(tbNo, partCode, 1);
            }
        }

        // 执行批量更新
        um.execute();

        // 汇总总数量
        DataSet data = entityB.dataSet().setReadonly(false);
        SumRecord sum = new SumRecord(data);
        sum.addField("Num_");
        sum.run();

        // 更新单头资料
        double oriAmountTotal = fOriAmount;
        entityH.update(h -> {
            h.setStatus_(1);
            h.setFinal_(true);
            // 重置同步状态
            h.setSyncStatus_(0);
            h.setTNum_(sum.getDouble("Num_"));
            h.setTOriAmount_(oriAmountTotal);
        });
        // 回写部门资料表的金额
        this.UpdateAmount(handle, tranH.getDeptCode_(), fOriAmount);
        // 单据上传更新 U8 发料单
        SyncERP sync = new SyncERP(handle);
        // The uploaded dataset joins the updated header row with all body lines under the name
        // TranAF; the results are written into dataOut.
        DataSet ds = new DataSet();
        ds.head().copyValues(entityH.dataSet().current());
        ds.appendDataSet(entityB.dataSet());
        sync.upload(dataOut, "TranAF", ds);
        // 跨月发生的，需要重算库存
        if (tranH.getTBDate_().subtract(Datetime.DateType.Month, new FastDate()) < 0) {
            // Queued only when the document date lies in an earlier month than today, where the
            // month subtraction is negative. A document dated in the current month needs no
            // recalculation of later periods.
            var group = new MessageGroup(handle, Lang.as("生产领料退回单跨月生效库存回算") + tbNo);
            var queue = SpringBean.get(QueueAutoTBCalStock.class);
            group.addItem(queue.getToLocal(handle, DataRow.of("TBNo_", tbNo)));
            group.start();
        }
        String tempStr = String.format(Lang.as("%s 确认了草稿状态的生产领料退回单 %s"), handle.getSession().getUserName(), tbNo);
        HistoryLevel.Year1.append(handle, tempStr);
        return true;
    }

    /**
     * Returns the part's cost price, or its purchase price when the cost price is 0. A part code
     * with no PartInfo row gives 0, which makes the line's amount 0.
     */
    public Double GetCostUP(IHandle handle, String ACode) {
        double Result = 0;
        MysqlQuery cdsCost = new MysqlQuery(handle);
        cdsCost.add("select Code_,InUP_,CostUP_ from %s", "PartInfo");
        cdsCost.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("Code_", ACode).build();
        cdsCost.open();
        // The query filters on one part code, so only the first returned row is read.
        if (!cdsCost.eof()) {
            Result = cdsCost.getDouble("CostUP_");
            // 无成本价时取进价
            if (Result == 0)
                Result = cdsCost.getDouble("InUP_");
        }
        return Result;
    }

    /**
     * Adds the amount to the department's Amount_ and throws when the department code does not
     * exist. Confirmation passes the document total and cancellation passes it negated, so the two
     * net to zero.
     */
    private void UpdateAmount(IHandle handle, String deptCode, Double amount) throws WorkingException {
        EntityOne.open(handle, DeptEntity.class, deptCode)
                .isEmptyThrow(() -> new WorkingException(String.format(Lang.as("%s 部门不存在"), deptCode)))
                .update(item -> item.setAmount_(item.getAmount_() + amount));
    }

    // 根据订单对应的BOM回写单身的产品代码与完工数量
    private void writeBackProductCode(IHandle handle, EntityMany<Tranc2bEntity> entityB, String tbNo)
            throws WorkingException {
        // Groups the stored lines of this document by order and order line, so process runs once
        // for each distinct pair. It reads the database rows rather than the in-memory entities,
        // so only saved lines are counted.
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select OrdNo_,OrdIt_ from %s", "TranC2B");
        ds.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TBNo_", tbNo).build();
        // The group-by clause is added after the where clause so that each order and order-line
        // pair appears only once.
        ds.add("group by OrdNo_,OrdIt_");
        ds.open();
        ds.first();
        // After first(), the first fetch returns the first record, so the loop visits every group.
        while (ds.fetch()) {
            String ordNo = ds.getString("OrdNo_");
            // Lines with no order line give 0 here, and process returns at once for that value.
            int it = ds.getInt("OrdIt_");
            this.process(handle, entityB, ordNo, it);
        }
    }

    /**
     * Derives the finished-product code and quantity for lines returned against one order line,
     * where tbNo is the order number. A missing order line throws; a product with no finalized
     * main-material BOM row leaves the lines unchanged.
     */
    private void process(IHandle handle, EntityMany<Tranc2bEntity> entityB, String tbNo, int it)
            throws WorkingException {
        if (Utils.isEmpty(tbNo) || it == 0) {
            return;
        }
        MysqlQuery cdsOrd = new MysqlQuery(handle);
        cdsOrd.add("select PartCode_ from %s ", "OrdB");
        cdsOrd.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TBNo_", tbNo).eq("It_", it).build();
        cdsOrd.open();
        if (cdsOrd.eof()) {
            throw new WorkingException(String.format(Lang.as("订单 %s，订序 %s，不存在！"), tbNo, it));
        }
        String partCode = cdsOrd.getString("PartCode_");

        MysqlQuery cdsBOM = new MysqlQuery(handle);
        cdsBOM.add("select l1.PartCode_,l1.AssNum_,l1.BaseNum_,l1.LoseRate_ from %s b ", "BOMB");
        cdsBOM.add("inner join %s l1 on l1.CorpNo_=b.CorpNo_ and l1.TBNo_=b.TBNo_ ", "BOML1");
        // Only finalized BOMs of the ordered product and rows marked as main material are
        // considered. The BOM type must be empty or MBOM.
        cdsBOM.addWhere().eq("b.CorpNo_", handle.getCorpNo()).eq("b.PartCode_", partCode).eq("b.Final_", 1).build();
        cdsBOM.add("and l1.MainMaterial_=1 and (l1.BomType_='' or l1.BomType_='%s')", "MBOM");
        cdsBOM.open();
        // Only the current, first returned BOM row is used below; other main-material rows of the
        // same BOM are never read.
        if (cdsBOM.eof()) {
            return;
        }

        // A line is updated only when its part is that BOM material and its order number and order
        // line match.
        for (Tranc2bEntity item : entityB) {
            if (!item.getPartCode_().equals(cdsBOM.getString("PartCode_"))) {
                continue;
            }
            if (!item.getOrdNo_().equals(tbNo)) {
                continue;
            }
            if (!item.getOrdIt_().equals(it)) {
                continue;
            }
            // The return quantity is negated, so the finished quantity comes out negative and
            // reduces production stock downstream.
            double num = item.getNum_() * -1; // 本次退料数量
            double assNum = cdsBOM.getDouble("AssNum_");// 应领数量
            double baseNum = cdsBOM.getDouble("BaseNum_");// 底数
            double loseRate = cdsBOM.getDouble("LoseRate_");// 损耗率
            double makeNum = 0; // 已完工数量

            // A zero AssNum_ would divide by zero, so makeNum stays 0 then. Example: Num_ 10,
            // BaseNum_ 1, AssNum_ 2 and LoseRate_ 0.05 give -10/2/1.05 = -4.76.
            if (assNum != 0) {
                makeNum = ((num * baseNum / assNum) / (1 + loseRate)); // 已完工数量=本次退料数量*底数/应领数量/(1+损耗率)
            }
            item.setProductCode_(partCode);
            // Rounded to a whole number, so -4.76 is stored as -5.
            item.setMakeNum_(Utils.roundTo(makeNum, 0));
            item.post();
        }
    }

    // 撤销生效
    private boolean UpdateStatus0(IHandle handle, EntityOne<Tranc2hEntity> entityH,
            EntityMany<Tranc2bEntity> entityB, String tbNo, DataSet dataOut) throws DataException {
        // 撤销生效
        PassportRecord ps = new PassportRecord(handle, "stock.tran.ba");
        // Cancels confirmation and mirrors UpdateStatus1: lines lose Final_, the stock, MRP,
        // pending-pick, line-stock and process-stock entries are reversed, and the department
        // amount is reduced by the header total. The permission, closing lock and finance transfer
        // checks come before the status check.
        DataValidateException.stopRun(Lang.as("您没有生产领料退回单撤销权限，不允许撤销！"), !ps.isCancel());
        Tranc2hEntity tranH = entityH.get();

        // 判断是否已进入关帐流程
        TAppACLockedSet.GetLock(handle, tranH.getTBDate_().format("yyyyMM"), false);

        // 判断是否已抛转财务
        ITransferAcc accBean = ITransferAcc.getBean(TBType.BA);
        // A transfer bean may not be registered; without one, the finance transfer check is
        // skipped.
        if (accBean != null) {
            if (accBean.isToAccAP(handle, tbNo)) {
                throw new DataValidateException(Lang.as("此单已抛转至财务不允许撤销！"));
            }
        }

        // 检查是否已同步至 U8
        Optional<Plugin_SearchU8> u8 = PluginFactory.getPlugin(this, Plugin_SearchU8.class);
        // The sync plugin is consulted only when present, with the document number and the
        // materialout type.
        if (u8.isPresent()) {
            u8.get().isSyncToU8(handle, tbNo, List.of("materialout"));
        }
        // Only a confirmed document, or one held by workflow at status 2, gets past these guards.
        if (tranH.getStatus_() == 0) {
            throw new WorkingException(Lang.as("不可以重复撤消单据！"));
        } else if (tranH.getStatus_() == -1) {
            throw new WorkingException(String.format(Lang.as("此单据已于 %s 被 %s 作废，不允许再次撤销！"), tranH.getUpdateDate_(),
                    tranH.getUpdateUser_()));
        }
        // 判断单别
        if (!TBType.AM.name().equals(tranH.getTB_())) {
            throw new WorkingException(Lang.as("当前单据对应单别不是领料退回单，不允许撤销，请重新进入此单据！"));
        }
        boolean workFlowEnabled = AdminServices.TAppTBOptions.workflowEnabled.callLocal(handle, DataRow.of("tb", TBType.AM.name())).getHeadOutElseThrow()
                .getBoolean("WorkFlowEnabled_");
        if (workFlowEnabled) {
            WorkflowConfig.updateFlowStatus(handle, tbNo);
        }
        // 定义单身数据集合集
        UpdateManager um = new UpdateManager(handle);
        um.setBookMonth(tranH.getTBDate_().getYearMonth());
        um.addBook(new StockTotalBook());
        um.addBook(new StockDetailBook().setEnableCWAccessCheck(CorpConfig.enableWHAccess(handle)));
        boolean enableMakelistbByIt = EnableMakelistbByIt.isOn(handle);
        StockNumLogAppend stockLog = new StockNumLogAppend();
        boolean scanQrCode = EnableScanWPQRCode.isOn(handle);
        LotNo_AM bean = Application.getBean(handle, LotNo_AM.class);
        Set<String> items = new HashSet<>();
        for (Tranc2bEntity item : entityB) {
            // 更新此单身记录为未生效
            item.setFinal_(false);
            item.post();
            if (bean.isUseLotNo(handle, item.getPartCode_())) {
                items.add(item.getPartCode_());
            }
            // Negating the quantity turns each confirmation booking into its reverse: stock falls
            // by Num_ and the out quantity rises by it.
            double num = item.getNum_() * -1;
            double spareNum = item.getSpareNum_();
            double oriUP = item.getOriUP_();

            // 总账更新
            StockData stockData = um.add(new StockData());
            stockData.setDate(tranH.getTBDate_());
            stockData.setPartCode(item.getPartCode_());
            stockData.setCwCode(item.getCWCode_());
            stockData.setStock(num);
            stockData.setOutNum(num * -1).setOutAmount((num - spareNum) * oriUP * -1d);

            // 更新在制（调整在制流水账，准备后续在制数量重新计算）
            stockLog.append(handle, tbNo, tranH.getTBDate_().toFastDate(), item.getPartCode_(), item.getCWCode_(), num,
                    0);

            // 重算配料计划数量
            MrpNumStockData mrpData = um.add(new MrpNumStockData());
            mrpData.setDate(tranH.getTBDate_());
            mrpData.setCwCode(item.getCWCode_());
            mrpData.setPartCode(item.getPartCode_());
            mrpData.setPickNum(num);
            mrpData.setPlanNum(num);

            // 领料待发核对数量更新
            if (!(Utils.isEmpty(item.getOrdNo_()))) {
                UpdateMakeList uml = new UpdateMakeList(handle);
                uml.setOrdNo(item.getOrdNo_());
                if (enableMakelistbByIt)
                    uml.update(item.getOrdIt_(), item.getPartCode_(), item.getNum_());
                else
                    uml.update(item.getPartCode_(), item.getNum_());
            }
            // 回写生产流程卡明细入库数量
            if (!Utils.isEmpty(item.getProductCode_())) {
                UpdateLineStock upDept = Application.getBean(handle, UpdateLineStock.class);
                upDept.setTbNo(item.getTBNo_());
                upDept.setIt(item.getIt_());
                upDept.setTBDate(tranH.getTBDate_().toFastDate());
                // With QR scanning on, only the first 12 characters of the department code are
                // passed, so the code must be at least 12 characters long or substring throws.
                upDept.setDeptCode(scanQrCode ? tranH.getDeptCode_().substring(0, 12) : tranH.getDeptCode_());
                upDept.setLineCode(tranH.getLineCode_());
                upDept.setPartCode(item.getProductCode_());
                // 生产领料撤销入库数量减少
                upDept.setInNum(item.getMakeNum_() * -1);
                upDept.exec();
            }
            // 更新流程卡工序在库数量
            if (scanQrCode && !Utils.isEmpty(item.getProductCode_()) && !Utils.isEmpty(item.getProcCode_())) {
                // Here process stock is reversed only when QR scanning is on, while confirmation
                // updates it regardless of that option.
                UpdateProcStock upProc = Application.getBean(handle, UpdateProcStock.class);
                upProc.setTBDate(tranH.getTBDate_());
                upProc.setDetpCode(tranH.getDeptCode_());
                upProc.setProcCode(item.getProcCode_());
                upProc.setPartCode(item.getProductCode_());
                // 生产领料撤销入库数量减少
                upProc.setInNum(item.getMakeNum_() * -1);
                upProc.update();
            }
        }

        // Every lot-managed part on the document is set to status -1, whether or not confirmation
        // had set it to 1.
        for (String key : items) {
            bean.updateNum_Status(tbNo, key, -1);

        }

        // 更新单头
        entityH.update(h -> {
            // The department amount is reduced afterwards by the stored header total TOriAmount_,
            // not by a fresh sum of the lines.
            h.setStatus_(0);
            h.setFinal_(false);
            // 重置同步状态
            h.setSyncStatus_(0);
        });
        // 回写部门资料表的金额
        this.UpdateAmount(handle, tranH.getDeptCode_(), -1.0 * tranH.getTOriAmount_());

        // 单据上传更新 U8 发料单
        SyncERP sync = new SyncERP(handle);
        // Unlike confirmation, the upload here runs before the stock books are executed.
        DataSet ds = new DataSet();
        ds.head().copyValues(entityH.dataSet().current());
        ds.appendDataSet(entityB.dataSet());
        sync.upload(dataOut, "TranAF", ds);

        // 执行批量更新
        um.execute();

        // 跨月发生的，需要重算库存
        if (tranH.getTBDate_().subtract(Datetime.DateType.Month, new FastDate()) < 0) {
            // Uses the same earlier-month test as confirmation to queue the stock recalculation.
            var group = new MessageGroup(handle, Lang.as("生产领料退回单跨月撤销库存回算") + tbNo);
            var queue = SpringBean.get(QueueAutoTBCalStock.class);
            group.addItem(queue.getToLocal(handle, DataRow.of("TBNo_", tbNo)));
            group.start();
        }
        String tempStr = String.format(Lang.as("%s 撤消了已生效的生产领料退回单 %s"), handle.getSession().getUserName(), tbNo);
        HistoryLevel.Year1.append(handle, tempStr);
        return true;
    }

    // 作废单据
    private boolean UpdateStatus3(IHandle handle, EntityOne<Tranc2hEntity> entityH,
            EntityMany<Tranc2bEntity> entityB, String tbNo) throws DataException {
        // 作废单据
        PassportRecord ps = new PassportRecord(handle, "stock.tran.ba");
        // Voids a draft. Only documents that are not already voided and not confirmed (Final_
        // false) pass. The MRP quantities booked by append and modify are added back, dispatched
        // process steps are reset when QR scanning is on, the document's line-stock records are
        // removed, and work plans with no other open return lose their ToBA_ flag.
        DataValidateException.stopRun(Lang.as("您没有生产领料退回单作废权限，不允许作废！"), !ps.isRecycle());
        Tranc2hEntity tranH = entityH.get();

        // 判断单据是否已被作废
        if (tranH.getStatus_() == -1) {
            throw new WorkingException(Lang.as("不可以重复作废单据！"));
        }
        // 判断是否已经生效
        if (tranH.getFinal_()) {
            // A confirmed document must be cancelled through status 0 first, because voiding does
            // not reverse stock or department amounts.
            throw new WorkingException(Lang.as("您不可以直接作废已生效的单据！"));
        }

        UpdateManager um = new UpdateManager(handle);
        um.setBookMonth(tranH.getTBDate_().getYearMonth());
        um.addBook(new StockTotalBook());
        um.addBook(new StockDetailBook().setEnableCWAccessCheck(CorpConfig.enableWHAccess(handle)));
        Set<String> wkNos = new HashSet<>();
        Set<String> procCodes = new HashSet<>();
        for (Tranc2bEntity item : entityB) {
            // 取消生产领料（重算配料计划数量）
            MrpNumStockData data = um.add(new MrpNumStockData());
            data.setDate(tranH.getTBDate_());
            data.setPartCode(item.getPartCode_());
            data.setCwCode(item.getCWCode_());
            // Adds back the negative pick quantity booked when the line was saved. The plan
            // quantity is restored only for lines without an order, matching how append booked it.
            data.setPickNum(item.getNum_());
            // 无对应订单时才重算计划数量
            if (Utils.isEmpty(item.getOrdNo_())) {
                data.setPlanNum(item.getNum_());
            }
            if (!Utils.isEmpty(item.getWKNo_())) {
                wkNos.add(item.getWKNo_());
            }
            // 更新流程卡明细派工状态
            if (!Utils.isEmpty(item.getWKNo_()) && !Utils.isEmpty(item.getProcCode_())) {
                // Work plan and process code are joined with a backtick so that one set removes
                // duplicate pairs; the key is split again below.
                procCodes.add(item.getWKNo_() + '`' + item.getProcCode_());
            }
        }
        boolean scanQrCode = EnableScanWPQRCode.isOn(handle);
        // Process step status is reset only when QR scanning is on, even when procCodes has
        // entries.
        if (procCodes.size() > 0 && scanQrCode) {
            for (String item : procCodes) {
                // The two parts of the key are the primary key of the process-detail entity.
                var arr = item.split("`");
                EntityOne.open(handle, WPProcDetailEntity.class, arr[0], arr[1])
                        .update(obj -> obj.setStatus_(WPProcDetailEntity.ProcStatusEnum.已派工));
            }
        }
        // 清除本单对应的流程卡在库数量记录
        UpdateLineStock updateStock = Application.getBean(handle, UpdateLineStock.class);
        // Removes every line-stock record of this document in one call, rather than one line at a
        // time as modify does.
        updateStock.setTbNo(tbNo);
        updateStock.deleteAll();
        um.execute();
        // The header is set to -1 before the query below, which counts only documents with status
        // above -1, so this document is no longer counted as an open return for its work plans.
        entityH.update(item -> {
            item.setStatus_(-1);
            // 重置同步状态
            item.setSyncStatus_(0);
        });

        if (wkNos.size() > 0) {
            // Looks for any other non-voided return document that still references one of these
            // work plans.
            MysqlQuery query = new MysqlQuery(handle);
            query.add("select h.* from %s h", "TranC2H");
            query.add("inner join %s b on h.CorpNo_=b.CorpNo_ and b.TBNo_=h.TBNo_", "TranC2B");
            query.addWhere().eq("h.CorpNo_", handle.getCorpNo()).in("b.WKNo_", wkNos).gt("h.Status_", -1).build();
            query.add("group by h.TBNo_");
            query.open();
            // ToBA_ is cleared on all the collected work plans only when no such document remains;
            // if even one remains, none of them change.
            if (query.eof()) {
                EntityMany<WorkplanEntity> entity = EntityMany.open(handle, WorkplanEntity.class,
                        (Consumer<SqlWhere>) where -> where.in("TBNo_", wkNos));
                entity.updateAll(item -> {
                    item.setToBA_(0);
                });
            }
        }
        // Lot records of this document are removed whatever its lines held.
        LotNo_AM bean = Application.getBean(handle, LotNo_AM.class);
        bean.delete(handle, tbNo);
        String tempStr = String.format(Lang.as("%s 作废了草稿状态的生产领料退回单 %s"), handle.getSession().getUserName(), tbNo);
        HistoryLevel.Year1.append(handle, tempStr);
        return true;
    }

    // 取部门的委托标识
    private boolean isDepute(IHandle handle, String deptCode) throws WorkingException {
        // Returns the department's Depute_ flag; an unknown code throws. When this is true,
        // confirmation skips the department level rules.
        EntityOne<DeptEntity> open = EntityOne.open(handle, DeptEntity.class, deptCode).isEmptyThrow(
                () -> new WorkingException(String.format(Lang.as("部门代码%s不存在"), deptCode)));
        return open.get().getDepute_();
    }

    /**
     * Creates a new draft with a generated number. Header defaults are fixed here, lines are
     * inserted from dataIn, and each line books a negative MRP pick quantity. TBNo_ is written
     * into dataIn's head and dataIn is returned.
     */
    public DataSet append(IHandle handle, DataSet dataIn) throws DataException {
        DataRow headIn = dataIn.head();

        // Only the department is required from the caller before the transaction opens; every
        // other header field is a default or copied from headIn.
        DataValidateException.stopRun(Lang.as("部门不存在，请重新选择！"), Utils.isEmpty(headIn.getString("DeptCode_")));
        try (Transaction tx = new Transaction(handle)) {
            // The number is generated inside the transaction, so a later failure does not save a
            // document with it.
            String tbNo = BuildTBNo.CreateOfTB(handle, TBType.AM);
            // 判断是否需要设置默认仓库，单据的默认仓库来源于系统运行参数
            TWHControl whs = TWHControl.getWHControl(handle);
            // 开始初始化单头资料
            EntityOne<Tranc2hEntity> entityH = EntityOne.open(handle, Tranc2hEntity.class, tbNo)
                    .isPresentThrow(() -> new WorkingException(String.format(Lang.as("退料单号 %s 已存在！"), tbNo)));
            // New drafts get status 0, Final_ false, today's date, CNY at rate 1 and zero totals.
            // ToCost_ is false, and the header warehouse is replaced by the fixed name when there
            // is no warehouse control.
            entityH.orElseInsert(item -> {
                item.setTBNo_(tbNo);
                item.setTB_(TBType.AM.name());
                item.setID_(Utils.newGuid());
                item.setDeptCode_(headIn.getString("DeptCode_"));
                item.setTBDate_(new FastDate());
                item.setCurrency_("CNY");
                item.setExRate_(1.0);
                item.setTOriAmount_(0.0);
                item.setTax_(0.0);
                item.setStatus_(0);
                item.setFinal_(false);
                item.setPayType_(1);
                item.setCashAmount_(0.0);
                item.setWHCode_(headIn.getString("WHCode_"));
                // 不启用仓别管理时使用固定仓库
                if (whs.equals(TWHControl.whcNone)) {
                    item.setWHCode_(Lang.as("仓库"));
                }
                // 不过账
                item.setToCost_(false);
            });
            Tranc2hEntity tranc2hEntity = entityH.get();
            String whCode = tranc2hEntity.getWHCode_();
            // A blank header warehouse is rejected even when lines carry their own warehouses.
            DataValidateException.stopRun(Lang.as("仓别不允许为空"), Utils.isEmpty(whCode));
            EntityMany<Tranc2bEntity> entityB = EntityMany.open(handle, Tranc2bEntity.class, tbNo);
            // 定义单身数据集合集
            UpdateManager um = new UpdateManager(handle);
            // The book month is today's month, because the header date was just set to today.
            um.setBookMonth(tranc2hEntity.getTBDate_().getYearMonth());
            um.addBook(new StockTotalBook());
            um.addBook(new StockDetailBook().setEnableCWAccessCheck(CorpConfig.enableWHAccess(handle)));
            // 开始处理单身记录
            DataValidateException.stopRun(Lang.as("单身记录超过500笔，不允许保存，请您分多张单据保存！"), dataIn.size() > 500);

            // The 500-line limit was checked before this loop, so an oversized request fails
            // before any line is inserted.
            for (dataIn.first(); dataIn.fetch(); ) {
                // 启用单身仓别时取单身仓别，否则取单头仓别
                String tmp = (whs == TWHControl.whcBody) ? dataIn.getString("CWCode_").trim() : whCode;
                // With per-line warehouses the line's trimmed CWCode_ must be set; otherwise every
                // line takes the header warehouse.
                DataValidateException.stopRun(Lang.as("单身仓别不允许为空"), Utils.isEmpty(tmp));
                entityB.insert(item -> {
                    item.setCorpNo_(handle.getCorpNo());
                    item.setTBNo_(tbNo);
                    item.setIt_(dataIn.getInt("It_"));
                    item.setPartCode_(dataIn.getString("PartCode_"));
                    item.setDesc_(dataIn.getString("Desc_"));
                    item.setSpec_(dataIn.getString("Spec_"));
                    item.setUnit_(dataIn.getString("Unit_"));
                    item.setNum_(dataIn.getDouble("Num_"));
                    item.setSpareNum_(dataIn.getDouble("SpareNum_"));
                    item.setCostUP_(dataIn.getDouble("CostUP_")); // 成本单价
                    item.setOriUP_(dataIn.getDouble("OriUP_"));
                    item.setOriAmount_(dataIn.getDouble("OriAmount_"));
                    item.setCurStock_(dataIn.getDouble("CurStock_"));
                    item.setRemark_(dataIn.getString("Remark_"));
                    item.setFinal_(dataIn.getBoolean("Final_"));
                    item.setCWCode_(tmp);
                    // Order fields are copied only when present, so lines without them keep the
                    // entity defaults.
                    if (dataIn.current().hasValue("OrdNo_"))
                        item.setOrdNo_(dataIn.getString("OrdNo_"));
                    if (dataIn.current().hasValue("OrdIt_"))
                        item.setOrdIt_(dataIn.getInt("OrdIt_"));
                    // 判断是否需要默认辅单位
                    if (dataIn.getDouble("Rate1") != 0) {
                        item.setRate1_(dataIn.getDouble("Rate1"));
                        item.setNum1_(dataIn.getDouble("Num1_"));
                    } else {
                        // A zero Rate1 means no second unit, so the rate becomes 1 and Num1_
                        // equals Num_. Example: Num_ 5 and Rate1 0 give Rate1_ 1 and Num1_ 5.
                        item.setRate1_(1.0);
                        item.setNum1_(dataIn.getDouble("Num_"));
                    }
                    item.setUpdateKey_(Utils.newGuid());
                });
                // 重算配料计划数量
                MrpNumStockData data = um.add(new MrpNumStockData());
                // The pick quantity falls by Num_ for every line, while the plan quantity falls
                // only for lines without an order number. modify and UpdateStatus3 reverse these
                // with the same rule.
                data.setDate(tranc2hEntity.getTBDate_());
                data.setCwCode(tmp);
                data.setPartCode(dataIn.getString("PartCode_"));
                data.setPickNum(dataIn.getDouble("Num_") * -1);
                // 无对应订单时才重算计划数量
                if (Utils.isEmpty(dataIn.getString("OrdNo_"))) {
                    data.setPlanNum(dataIn.getDouble("Num_") * -1);
                }
            }
            // 执行批量更新
            um.execute();
            // 将单据号返回客户端
            dataIn.head().setValue("TBNo_", tbNo);
            // The stock books run before this commit, so their entries are committed together with
            // the new lines.
            tx.commit();
            return dataIn.setState(1);
        }
    }

    /**
     * Saves edits to a draft that is not confirmed. MRP quantities are adjusted by the difference
     * between the stored lines and the incoming lines, matched by It_. Stored lines missing from
     * dataIn are deleted with their line-stock records, and new lines are inserted with a freshly
     * read current stock.
     */
    public DataSet modify(IHandle handle, DataSet dataIn) throws DataException {
        DataRow headIn = dataIn.head();
        // The number is trimmed, so leading or trailing spaces in the request still find the
        // document.
        String tbNo = headIn.getString("TBNo_").trim();
        DataValidateException.stopRun(Lang.as("部门不存在，请重新选择！"), Utils.isEmpty(headIn.getString("DeptCode_")));
        // An incoming header with Final_ true is refused before any lookup, as is a header whose
        // stored status is 1 further down.
        DataValidateException.stopRun(Lang.as("调用错误，不能保存已生效的数据！"), headIn.getBoolean("Final_"));
        DataValidateException.stopRun(String.format(Lang.as("领料退回单号 %s 不允许为空！"), tbNo), Utils.isEmpty(tbNo));
        try (Transaction tx = new Transaction(handle)) {
            // 判断是否需要设置默认仓库，单据的默认仓库来源于系统运行参数
            TWHControl whs = TWHControl.getWHControl(handle);
            EntityOne<Tranc2hEntity> entityH = EntityOne.open(handle, Tranc2hEntity.class, tbNo)
                    .isEmptyThrow(() -> new WorkingException(String.format(Lang.as("退料单号 %s 不存在！"), tbNo)));
            DataValidateException.stopRun(Lang.as("已确认的单据不可以进行修改保存！"),
                    entityH.get().getStatus_() == 1);
            // Each save assigns a new ID_. Header fields are overwritten from headIn, and the
            // warehouse is forced to the fixed name when there is no warehouse control.
            entityH.update(h -> {
                h.setID_(Utils.newGuid());
                h.setDeptCode_(headIn.getString("DeptCode_"));
                h.setTBDate_(headIn.getFastDate("TBDate_"));
                h.setWHCode_(headIn.getString("WHCode_"));
                // 不启用仓别管理时使用固定仓库
                if (whs.equals(TWHControl.whcNone)) {
                    h.setWHCode_(Lang.as("仓库"));
                }
                h.setRemark_(headIn.getString("Remark_"));
                h.setManageNo_(headIn.getString("ManageNo_"));
            });
            Tranc2hEntity tranc2hEntity = entityH.get();
            String whCode = tranc2hEntity.getWHCode_();
            DataValidateException.stopRun(Lang.as("仓别不允许为空"), Utils.isEmpty(whCode));
            EntityMany<Tranc2bEntity> entityB = EntityMany.open(handle, Tranc2bEntity.class, tbNo);

            // 定义单身数据集合集
            UpdateManager um = new UpdateManager(handle);
            // The book month follows the possibly edited header date, so all MRP adjustments of
            // this save land in the new date's month.
            um.setBookMonth(tranc2hEntity.getTBDate_().getYearMonth());
            um.addBook(new StockTotalBook());
            um.addBook(new StockDetailBook().setEnableCWAccessCheck(CorpConfig.enableWHAccess(handle)));
            // 重算旧数据，通过看旧数据存不存在新数据，从而实现差异比较
            for (Tranc2bEntity item : entityB) {
                // 旧单身在新数据中不存在时回冲其数量，否则按差异更新
                if (!dataIn.locate("It_", item.getIt_())) {
                    // 重算配料计划数量
                    MrpNumStockData data = um.add(new MrpNumStockData());
                    // A stored line absent from dataIn has its whole pick quantity added back, and
                    // its plan quantity too when it has no order, undoing what append booked.
                    data.setDate(tranc2hEntity.getTBDate_());
                    data.setCwCode(item.getCWCode_());
                    data.setPartCode(item.getPartCode_());
                    data.setPickNum(item.getNum_());
                    // 无对应订单时才重算计划数量
                    if (Utils.isEmpty(item.getOrdNo_())) {
                        data.setPlanNum(item.getNum_());
                    }
                    // The stored line is deleted below in deleteIf, so no difference is booked for
                    // it.
                    continue;
                }
                // locate leaves dataIn on the matching row, so Num_ here is the new quantity of
                // the same It_. Example: stored 8 and new 5 give +3, which moves the booked -8 to
                // -5.
                double num = item.getNum_() - dataIn.getDouble("Num_");
                // 重算配料计划数量
                MrpNumStockData data = um.add(new MrpNumStockData());
                data.setDate(tranc2hEntity.getTBDate_());
                data.setCwCode(item.getCWCode_());
                data.setPartCode(item.getPartCode_());
                // The difference is booked with the stored line's part and warehouse and with the
                // stored order number deciding the plan quantity.
                data.setPickNum(num);
                // 无对应订单时才重算计划数量
                if (Utils.isEmpty(item.getOrdNo_())) {
                    data.setPlanNum(num);
                }
            }
            // Deletes stored lines whose It_ is absent from dataIn and clears the line-stock
            // record kept for each of them.
            entityB.deleteIf(d -> {
                boolean isDelete = !dataIn.locate("It_", d.getIt_());
                // 新表data中不存在，同时删除对应的生产流程卡的叠加数量
                if (isDelete) {
                    UpdateLineStock updateLineStock = Application.getBean(handle, UpdateLineStock.class);
                    updateLineStock.setTbNo(tbNo);
                    updateLineStock.setIt(d.getIt_());
                    updateLineStock.delete();
                }
                return isDelete;

            });
            // Taken after the deletion, so the existence check below sees only the lines that
            // survive it.
            DataSet dataSet2 = entityB.dataSet();

            // 处理单身记录
            DataValidateException.stopRun(Lang.as("单身记录超过500笔，不允许保存，请您分多张单据保存！"), dataIn.size() > 500);

            // Every incoming row is either inserted as new or applied to the stored line with the
            // same It_.
            for (dataIn.first(); dataIn.fetch(); ) {
                String tmp = (whs == TWHControl.whcBody) ? dataIn.getString("CWCode_").trim() : whCode;
                DataValidateException.stopRun(Lang.as("单身仓别不允许为空"), Utils.isEmpty(tmp));

                // A new It_ books the negative pick quantity just as append does, with the plan
                // quantity only when the new row has no order.
                if (!dataSet2.locate("It_", dataIn.getInt("It_"))) {
                    // 重算配料计划数量
                    MrpNumStockData data3 = um.add(new MrpNumStockData());
                    data3.setDate(tranc2hEntity.getTBDate_());
                    data3.setPartCode(dataIn.getString("PartCode_"));
                    data3.setCwCode(tmp);
                    data3.setPickNum(dataIn.getDouble("Num_") * -1);
                    // 无对应订单时才重算计划数量
                    if (Utils.isEmpty(dataIn.getString("OrdNo_"))) {
                        data3.setPlanNum(dataIn.getDouble("Num_") * -1);
                    }
                    // Unlike append, the optional lot number, work plan and dimension fields are
                    // copied here, but only when the row supplies them.
                    entityB.insert(item -> {
                        item.setTBNo_(tbNo);
                        item.setIt_(dataIn.getInt("It_"));// 序号;
                        item.setPartCode_(dataIn.getString("PartCode_"));
                        item.setDesc_(dataIn.getString("Desc_"));
                        item.setSpec_(dataIn.getString("Spec_"));
                        item.setUnit_(dataIn.getString("Unit_"));
                        item.setNum_(dataIn.getDouble("Num_"));
                        item.setSpareNum_(dataIn.getDouble("SpareNum_"));
                        item.setCostUP_(dataIn.getDouble("CostUP_")); // 成本单价
                        item.setOriUP_(dataIn.getDouble("OriUP_"));
                        item.setOriAmount_(dataIn.getDouble("OriAmount_"));
                        item.setCurStock_(dataIn.getDouble("CurStock_"));
                        item.setRemark_(dataIn.getString("Remark_"));
                        item.setFinal_(dataIn.getBoolean("Final_"));
                        if (dataIn.current().hasValue("LotNo_"))
                            item.setLotNo_(dataIn.getString("LotNo_"));
                        if (dataIn.current().hasValue("OrdNo_"))
                            item.setOrdNo_(dataIn.getString("OrdNo_"));
                        if (dataIn.current().hasValue("OrdIt_"))
                            item.setOrdIt_(dataIn.getInt("OrdIt_"));
                        if (dataIn.current().hasValue("AxleNum_"))
                            item.setAxleNum_(dataIn.getDouble("AxleNum_"));
                        if (dataIn.current().hasValue("SingleWeight_"))
                            item.setSingleWeight_(dataIn.getDouble("SingleWeight_"));
                        if (dataIn.current().hasValue("SingleLength_"))
                            item.setSingleLength_(dataIn.getDouble("SingleLength_"));
                        if (dataIn.current().hasValue("WKNo_"))
                            item.setWKNo_(dataIn.getString("WKNo_"));
                        // 判断是否需要默认辅单位
                        if (dataIn.getDouble("Rate1") != 0) {
                            item.setRate1_(dataIn.getDouble("Rate1"));
                            item.setNum1_(dataIn.getDouble("Num1_"));
                        } else {
                            item.setRate1_(1.0);
                            item.setNum1_(dataIn.getDouble("Num_"));
                        }
                        // 获取查询此物品当前的即时库存
                        String partCode = item.getPartCode_(); // 产品代码
                        double stockNum = 0;
                        // 根据参数判断，启用则调用多仓库计算即时库存
                        if (EnableWHManage.isOn(handle)) {
                            // With multi-warehouse management the current stock is read for the
                            // line's warehouse; otherwise the company-wide total for the part is
                            // used. This value replaces the CurStock_ copied from the request.
                            stockNum = GetStockDetail.getStockNum(handle, partCode, tmp);
                        } else {
                            stockNum = GetStockTotal.getStockNum(handle, handle.getCorpNo(), partCode);
                        }
                        item.setCWCode_(tmp);
                        item.setCurStock_(stockNum);
                    });
                } else {
                    // updateAll visits every stored line, but only the one whose It_ equals the
                    // current incoming row is changed.
                    entityB.updateAll(item -> {
                        if (dataIn.getInt("It_") == item.getIt_()) {
                            item.setIt_(dataIn.getInt("It_"));// 序号;
                            item.setPartCode_(dataIn.getString("PartCode_"));
                            item.setDesc_(dataIn.getString("Desc_"));
                            item.setSpec_(dataIn.getString("Spec_"));
                            item.setUnit_(dataIn.getString("Unit_"));
                            item.setNum_(dataIn.getDouble("Num_"));
                            item.setSpareNum_(dataIn.getDouble("SpareNum_"));
                            item.setCostUP_(dataIn.getDouble("CostUP_")); // 成本单价
                            item.setOriUP_(dataIn.getDouble("OriUP_"));
                            item.setOriAmount_(dataIn.getDouble("OriAmount_"));
                            item.setCurStock_(dataIn.getDouble("CurStock_"));
                            item.setRemark_(dataIn.getString("Remark_"));
                            item.setFinal_(dataIn.getBoolean("Final_"));
                            if (dataIn.current().hasValue("LotNo_"))
                                item.setLotNo_(dataIn.getString("LotNo_"));
                            if (dataIn.current().hasValue("OrdNo_"))
                                item.setOrdNo_(dataIn.getString("OrdNo_"));
                            if (dataIn.current().hasValue("OrdIt_"))
                                item.setOrdIt_(dataIn.getInt("OrdIt_"));
                            if (dataIn.current().hasValue("AxleNum_"))
                                item.setAxleNum_(dataIn.getDouble("AxleNum_"));
                            if (dataIn.current().hasValue("SingleWeight_"))
                                item.setSingleWeight_(dataIn.getDouble("SingleWeight_"));
                            if (dataIn.current().hasValue("SingleLength_"))
                                item.setSingleLength_(dataIn.getDouble("SingleLength_"));
                            if (dataIn.current().hasValue("WKNo_"))
                                item.setWKNo_(dataIn.getString("WKNo_"));
                            // 判断是否需要默认辅单位
                            if (dataIn.getDouble("Rate1") != 0) {
                                item.setRate1_(dataIn.getDouble("Rate1"));
                                item.setNum1_(dataIn.getDouble("Num1_"));
                            } else {
                                item.setRate1_(1.0);
                                item.setNum1_(dataIn.getDouble("Num_"));
                            }

                            // Current stock is read again only when the warehouse changes;
                            // otherwise the CurStock_ from the request stays.
                            if (!item.getCWCode_().equals(tmp)) {
                                // 更新即时库存
                                String partCode = item.getPartCode_(); // 产品代码
                                double stockNum = 0;
                                // 根据参数判断，启用则调用多仓库计算即时库存
                                if (EnableWHManage.isOn(handle)) {
                                    stockNum = GetStockDetail.getStockNum(handle, partCode, tmp);
                                } else {
                                    stockNum = GetStockTotal.getStockNum(handle, handle.getCorpNo(), partCode);
                                }
                                item.setCWCode_(tmp);
                                item.setCurStock_(stockNum);
                            }
                        }
                    });
                }
            }

            // 执行批量更新
            um.execute();
            // The reply carries the saved header and lines, with storage disabled so that the
            // caller's copy is not written back.
            DataSet ds = new DataSet();
            ds.head().copyValues(entityH.dataSet().current());
            ds.appendDataSet(entityB.dataSet());
            tx.commit();
            return ds.setState(1).disableStorage();
        }
    }

    /**
     * Deletes the line numbered It_ by downloading the whole document, removing that row,
     * numbering the remaining rows from 1 and passing the result to modify.
     */
    public DataSet deleteBody(IHandle handle, DataRow headIn) throws DataException {
        try (Transaction tx = new Transaction(handle)) {
            String it = headIn.getString("It_");
            String tbNo = headIn.getString("TBNo_");
            // The check uses the text value, so a blank It_ is refused before the document is
            // downloaded.
            DataValidateException.stopRun(Lang.as("生产领料退回单单序不允许为空！"), Utils.isEmpty(it));
            // The current header and lines come from the download service so that modify receives
            // a complete dataset.
            ServiceSign svr = ManufactureServices.TAppTranBA.download.callLocal(handle,
                    DataRow.of("TBNo_", tbNo));
            DataSet dataOut = svr.dataOut();
            // 判断是否删除
            for (dataOut.first(); dataOut.fetch(); ) {
                // locate jumps to the matching row, so every row with that It_ is removed.
                if (dataOut.locate("It_", it))
                    dataOut.delete();
            }
            // 继续修改序号
            for (dataOut.first(); dataOut.fetch(); ) {
                dataOut.setValue("It_", dataOut.recNo());
            }
            // 更新调用 modify 修改数据
            DataSet status = this.modify(handle, dataOut);
            // The commit depends on the state modify returns; modify throws on failure, so the
            // state here is the one it set on success.
            boolean result = status.state() > 0;
            if (result) {
                tx.commit();
            }
            return new DataSet().setState(1);
        }
    }

    /**
     * Releases a workflow-held document back to draft: the workflow records are updated first,
     * then the header goes to status 0 unless the document is already confirmed.
     */
    public DataSet updateFlowH_B(IHandle handle, DataRow headIn) throws TBNoNotFindException, DataValidateException {
        String tbNo = headIn.getString("TBNo_");
        if (Utils.isEmpty(tbNo)) {
            throw new DataValidateException(Lang.as("单号不允许为空"));
        }
        // This runs before the existence and status checks below, and there is no transaction here
        // to tie the two steps together.
        WorkflowConfig.updateFlowH_B(handle, tbNo);
        EntityOne<Tranc2hEntity> entityH = EntityOne.open(handle, Tranc2hEntity.class, tbNo)
                .isEmptyThrow(() -> new TBNoNotFindException(tbNo));
        if (entityH.get().getStatus_() == 1) {
            throw new DataValidateException(String.format(Lang.as("单据 %s 已生效，不允许撤销，请重新进入此页面！"), tbNo));
        }
        entityH.update(item -> {
            item.setStatus_(0);
        });
        return new DataSet().setState(1);
    }

    @DataValidate("TBNo_")
    public DataSet getReportData(IHandle handle, DataRow headIn) throws DataQueryException {
        // The header fields are filled only when the document exists; the line query below runs
        // either way.
        String baNo = headIn.getString("TBNo_");
        DataSet dataOut = new DataSet();
        DataRow headOut = dataOut.head();
        ReportOptions app = new ReportOptions(handle);
        MysqlQuery cdsTmp = new MysqlQuery(handle);
        cdsTmp.add("select TBDate_,TBNo_,DeptCode_,ManageNo_,Remark_,PayType_,AppUser_,TOriAmount_,WHCode_");
        cdsTmp.add("from %s", "TranC2H");
        cdsTmp.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TBNo_", baNo).build();
        cdsTmp.open();
        if (!cdsTmp.eof()) {
            headOut.setValue("TBDate_", cdsTmp.getFastDate("TBDate_"));
            headOut.setValue("TBNo_", cdsTmp.getString("TBNo_"));
            headOut.setValue("DeptCode_", cdsTmp.getString("DeptCode_"));
            headOut.setValue("ManageNo_", cdsTmp.getString("ManageNo_"));
            headOut.setValue("Remark_", cdsTmp.getString("Remark_"));
            headOut.setValue("WHCode_", cdsTmp.getString("WHCode_"));
            headOut.setValue("TOriAmount_", cdsTmp.getDouble("TOriAmount_"));
            // The approver code is shown as a user name from the cached user list.
            headOut.setValue("AppUser_", userList.getName(cdsTmp.getString("AppUser_")));
            headOut.setValue("PrintUser_", handle.getSession().getUserName());
            headOut.setValue("CorpName_", app.getCorpName());
            // 获取部门名称
            BatchCache<DeptEntity> findDeptBatch = EntityQuery.findBatch(handle, DeptEntity.class);
            // The department name is looked up through a batch cache keyed by the department code.
            String deptName = findDeptBatch.getOrDefault(DeptEntity::getName_, cdsTmp.getString("DeptCode_"));
            headOut.setValue("DeptName", deptName);
            headOut.setValue("CorpNo_", handle.getCorpNo());
            headOut.setValue("LineName", "");// 生产线名称为空
        }
        // Adds up the stored Num_ of every line, including lines whose displayed quantity is set
        // to 0 below.
        double totalNum = 0;// 退料总数量
        cdsTmp.clear();
        cdsTmp.add(
                "select b.TBNo_,b.It_,b.PartCode_,b.Desc_,b.Spec_,b.Unit_,b.CWCode_,b.AxleNum_,b.SingleWeight_,");
        cdsTmp.add(
                "b.Num_,b.SpareNum_,b.OriUP_,b.OriAmount_,b.Remark_,b.CurStock_,b.OrdNo_,b.OrdIt_,p.Brand_,");
        cdsTmp.add("b.SingleLength_,p.DefaultCW_ from %s b", "TranC2B");
        // The inner join drops any line whose part code has no PartInfo row, so such lines do not
        // print and do not count toward the total.
        cdsTmp.add("inner join %s p on b.CorpNo_=p.CorpNo_ and b.PartCode_=p.Code_", "PartInfo");
        cdsTmp.addWhere().eq("b.CorpNo_", handle.getCorpNo()).eq("b.TBNo_", baNo).build();
        cdsTmp.add("order by b.It_");
        cdsTmp.open();
        // Keeps the first non-empty order number among the lines in It_ order; later order numbers
        // are ignored for the header remark.
        String ordNo = "";// 第一个对应订单单号
        while (cdsTmp.fetch()) {
            dataOut.append();
            // Only the listed columns are copied; Num_ is set separately below so that the {04}
            // rule can apply.
            dataOut.current().copyValues(cdsTmp.current(), "TBNo_", "It_", "PartCode_", "Desc_", "Spec_",
                    "Unit_", "SpareNum_", "Remark_", "CurStock_", "OrdNo_", "OrdIt_", "CWCode_", "OriUP_",
                    "OriAmount_", "Brand_", "AxleNum_", "SingleWeight_", "SingleLength_", "DefaultCW_");
            // 特定客户单身备注显示对应订单的备注信息
            if (PluginFactory.enabled(this, CustomerList.Customer_JiangShan.class)
                    && !Utils.isEmpty(cdsTmp.getString("OrdNo_"))) {
                // For this customer plugin, each ordered line shows its order line's remark as
                // BRemark_, or an empty string when the order line is gone.
                MysqlQuery remarkQuery = new MysqlQuery(handle);
                remarkQuery.add("select Remark_");
                remarkQuery.add("from %s", "OrdB");
                remarkQuery.addWhere()
                        .eq("CorpNo_", handle.getCorpNo())
                        .eq("TBNo_", cdsTmp.getString("OrdNo_"))
                        .eq("It_", cdsTmp.getString("OrdIt_"))
                        .build();
                remarkQuery.open();
                dataOut.setValue("BRemark_", !remarkQuery.eof() ? remarkQuery.getString("Remark_") : "");
            }
            // Reset to empty first so that a row without an order does not keep a value;
            // setODManageNo fills it when the order exists.
            dataOut.setValue("ManageNo_", "");// 便于不同订单单号信息返回
            this.setODManageNo(handle, dataOut, dataOut.getString("OrdNo_"));
            // 无权查看进价时隐藏单价与金额
            if (app.getShowInUP() == UserPriceControlEnum.upHide) {
                // When the report options hide purchase prices, both the price and the amount
                // print as 0.
                dataOut.setValue("OriUP_", 0).setValue("OriAmount_", 0);
            }
            // {04} 行不显示数量
            if ("{04}".equals(cdsTmp.getString("PartCode_"))) {
                // Lines with the part code {04} print a quantity of 0 but still count their stored
                // Num_ in the total.
                dataOut.setValue("Num_", 0);
            } else {
                dataOut.setValue("Num_", cdsTmp.getDouble("Num_"));
            }
            // 退回总数量=每个商品数量之和
            totalNum += cdsTmp.getDouble("Num_");
            // 保存一个对应订单单号作为备注
            if ("".equals(ordNo)) {
                ordNo = cdsTmp.getString("OrdNo_");
            }
            // Uses the printed quantity. Example: CurStock_ 50 and Num_ 8 give 42, while a {04}
            // line shows its full CurStock_.
            dataOut.setValue("RemainStock", cdsTmp.getDouble("CurStock_") - dataOut.getDouble("Num_"));// 结存数量=即时库存-单身数量
            dataOut.post();
        }
        // The total is set even when the header was not found.
        headOut.setValue("TNum", totalNum);
        // The order customer is used only when an order number was found and its header exists.
        if (!"".equals(ordNo)) {// 有对应订单时
            MysqlQuery cdsTranOD = new MysqlQuery(handle);
            cdsTranOD.add("select * from %s", "OrdH");
            cdsTranOD.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TBNo_", ordNo).build();
            cdsTranOD.open();
            if (!cdsTranOD.eof()) {
                // 备注显示为：单头备注;订单客户简称
                BatchCache<CusInfoEntity> cl = EntityQuery.findBatch(handle, CusInfoEntity.class);
                // The header remark gets the customer's short name: alone when the remark is
                // empty, otherwise after a semicolon. Example: remark A and short name B give A;B.
                String remark = headOut.getString("Remark_");
                if ("".equals(remark))
                    remark = cl.getOrDefault(CusInfoEntity::getShortName_, cdsTranOD.getString("CusCode_"));
                else
                    remark += ";" + cl.getOrDefault(CusInfoEntity::getShortName_, cdsTranOD.getString("CusCode_"));
                headOut.setValue("Remark_", remark);
            }
        }
        return dataOut.setOk();
    }

    /**
     * Fills the current report row with the order's ManageNo_ and a product description from one
     * of its lines. The same values go into the report head, so the head ends with those of the
     * last row that has an order.
     */
    private void setODManageNo(IHandle handle, DataSet dataOut, String ordNo) {
        if (Utils.isEmpty(ordNo)) {
            return;
        }
        MysqlQuery ds = new MysqlQuery(handle);
        // Only one row is read, so the description comes from whichever order line the query
        // returns first.
        ds.setMaximum(1);
        ds.add("select h.ManageNo_,b.Desc_ from %s h", "OrdH");
        ds.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "OrdB");
        ds.addWhere().eq("h.CorpNo_", handle.getCorpNo()).eq("h.TBNo_", ordNo).build();
        ds.openReadonly();
        if (!ds.eof()) {
            dataOut.setValue("ManageNo_", ds.getString("ManageNo_"));
            dataOut.setValue("ProductDesc", ds.getString("Desc_"));
            dataOut.head().setValue("ODManageNo", ds.getString("ManageNo_"));
            dataOut.head().setValue("ProductDesc", ds.getString("Desc_"));
        }
    }

    /**
     * Extension point that confirmation calls once per line whose order has finalized pick
     * documents, before the return limit is compared.
     */
    public interface Plugin_SvrTranAM_UpdateStatus1 extends Plugin {
        /**
         * Receives the open read-only query of matching pick lines (TBNo_ and Num_) and may throw
         * to stop the confirmation.
         */
        void UpdateStatus1_attachValidate(MysqlQuery ds) throws DataException;
    }
}
