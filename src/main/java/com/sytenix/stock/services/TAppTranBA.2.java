package com.sytenix.stock.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.queue.MessageGroup;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.plugins.PluginFactory;
import cn.cerc.mis.security.PassportRecord;
import com.sytenix.stock.forms.lotNo.LotNo_BA;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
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

@Component
@Scope("prototype")
@Description("领料单")
public class TAppTranBA extends CustomService {

    private boolean UpdateStatus0(MysqlQuery cdsTranH, MysqlQuery cdsTranB,
                                  String tbNo) throws DataException {
        // 权限
        PassportRecord ps = new PassportRecord(this, "stock.tran.ba");
        DataValidateException.stopRun(Lang.as("您没有生产领料单撤销权限，不允许撤销！"), !ps.isCancel());

        OpenTranDetail(cdsTranH, cdsTranB, tbNo, false);

        // 判断是否期间是否结账
        TAppACLockedSet.checkBusinessColse(this, cdsTranH.getFastDate("TBDate_").format("yyyyMM"));
        // 已抛转至财务的单据不允许撤销
        ITransferAcc accBean = ITransferAcc.getBean(TBType.BA);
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
        if (!TBType.BA.name().equals(cdsTranH.getString("TB_"))) {
            throw new DataValidateException(Lang.as("当前单据对应单别不是领料单，不允许撤销，请重新进入此单据！"));
        }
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
        Set<String> items = new HashSet<>();

        boolean validateOP = CorpConfig.cancelBAValidateOP(this);
        boolean enableMakelistbByIt = EnableMakelistbByIt.isOn(this);
        for (cdsTranB.first(); cdsTranB.fetch(); ) {
            cdsTranB.edit();
            cdsTranB.setValue("Final_", false);
            cdsTranB.post();
            if (bean.isUseLotNo(this, cdsTranB.getString("PartCode_"))) {
                items.add(cdsTranB.getString("PartCode_"));
            }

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
            stockLog.append(this, cdsTranH.getString("TBNo_"), cdsTranH.getFastDate("TBDate_"),
                    cdsTranB.getString("PartCode_"), cdsTranB.getString("CWCode_"), num, 0);

            // 修改料品待出库量
            MrpNumStockData mrpData = um.add(new MrpNumStockData());
            mrpData.setDate(cdsTranH.getFastDate("TBDate_"));
            mrpData.setCwCode(cdsTranB.getString("CWCode_"));
            mrpData.setPartCode(cdsTranB.getString("PartCode_"));
            mrpData.setPickNum(cdsTranB.getDouble("Num_"));// 实发走这里，不需考虑损耗
            mrpData.setPlanNum(cdsTranB.getDouble("Num_"));// 实发走这里，不需考虑损耗

            if (!"".equals(cdsTranB.getString("OrdNo_"))) {
                UpdateMakeList uml = new UpdateMakeList(this);
                uml.setOrdNo(cdsTranB.getString("OrdNo_"));
                if (enableMakelistbByIt) {// 按订单行号更新
                    uml.update(cdsTranB.getInt("OrdIt_"), cdsTranB.getString("PartCode_"), -cdsTranB.getDouble("Num_"));
                } else {
                    uml.update(cdsTranB.getString("PartCode_"), -cdsTranB.getDouble("Num_"));//正常处理
                }
                if (validateOP) {
                    validateOP(cdsTranB.getString("OrdNo_"), cdsTranB.getInt("It_"));
                }
            }

            //判断是否产品编号是否为空，更新生产线别表
            if (!"".equals(cdsTranB.getString("ProductCode_"))) {
                UpdateLineStock upDept = Application.getBean(this, UpdateLineStock.class);
                upDept.setTbNo(cdsTranB.getString("TBNo_"));
                upDept.setIt(cdsTranB.getInt("It_"));
                upDept.setTBDate(cdsTranH.getFastDate("TBDate_"));
                upDept.setDeptCode(!scanQrCode ? cdsTranH.getString("DeptCode_")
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
        SyncERP sync = new SyncERP(this);
        DataSet ds = new DataSet();
        ds.head().copyValues(cdsTranH.current());
        ds.appendDataSet(cdsTranB);
        sync.upload(dataIn(), "TranBA", ds);

        um.execute();

        // 跨月撤销时回算库存
        {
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
}
