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
import cn.cerc.db.other.SumRecord;
import cn.cerc.db.queue.MessageGroup;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.plugins.Plugin;
import cn.cerc.mis.plugins.PluginFactory;
import cn.cerc.mis.security.PassportRecord;
import com.sytenix.stock.forms.lotNo.LotNo_BA;
import com.sytenix.stock.forms.lotNo.SvrLotNo;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.diteng.common.accounting.services.TAppACLockedSet;
import site.diteng.common.accounting.services.book.UpdateManager;
import site.diteng.common.admin.config.CustomerList;
import site.diteng.common.admin.entity.DeptEntity;
import site.diteng.common.admin.entity.HistoryLevel;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.TbUtils;
import site.diteng.common.admin.services.options.corp.EnableMakelistbByIt;
import site.diteng.common.admin.services.options.corp.EnableScanWPQRCode;
import site.diteng.common.admin.services.options.corp.UpdateTBDateToEffectiveDate;
import site.diteng.common.make.form.CorpConfig;
import site.diteng.common.my.other.workflow.WorkflowImpl;
import site.diteng.common.sign.AdminServices;
import site.diteng.common.stock.bo.MrpNumStockData;
import site.diteng.common.stock.bo.StockData;
import site.diteng.common.stock.bo.StockDetailBook;
import site.diteng.common.stock.bo.StockNumLogAppend;
import site.diteng.common.stock.bo.StockTotalBook;
import site.diteng.common.stock.bo.SyncERP;
import site.diteng.common.stock.entity.LotNoDetailEntity;
import site.diteng.common.stock.entity.TWHControl;
import site.diteng.common.stock.services.QueueAutoTBCalStock;
import site.diteng.common.stock.utils.CsmCommonTools;

@Component
@Scope("prototype")
@Description("领料单")
public class TAppTranBA extends CustomService {

    public interface Plugin_TAppTranBA_UpdateStatus1 extends Plugin {
        void UpdateStatus1_attachValidate(IHandle handle, MysqlQuery cdsTranB) throws DataException;
    }


    /*
     * 确认领料单，扣减库存
     */
    private boolean UpdateStatus1(MysqlQuery cdsTranH, MysqlQuery cdsTranB, String tbNo) throws DataException {
        final PassportRecord ps = new PassportRecord(this, "stock.tran.ba");
        DataValidateException.stopRun(Lang.as("您没有生产领料单生效权限，不允许生效！"), !ps.isFinish());
        List<Plugin_TAppTranBA_UpdateStatus1> pluginsList = PluginFactory.getPlugins(this, Plugin_TAppTranBA_UpdateStatus1.class);

        // 打开单头单身資料
        OpenTranDetail(cdsTranH, cdsTranB, tbNo, false);
        TWHControl whs = TWHControl.getWHControl(this);

        // 判断是否允许生效
        if (cdsTranH.getDatetime("TBDate_").toMonthBof().after(new Datetime().toMonthBof()))
            throw new DataValidateException(String.format(Lang.as("单据日期 %s 大于当月，不允许生效"), cdsTranH.getFastDate("TBDate_")));

        if (Utils.isEmpty(cdsTranH.getString("DeptCode_"))) {
            throw new DataValidateException(Lang.as("部门不允许为空，请选择领料部门！"));
        }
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
            boolean hasSubDept = !(deptCode.length() == 16 || deptCode.length() == 20);
            if (hasSubDept) {
                // 当前部门为非三级部门时，判断是否有选到末级部门
                // 查询当前部门对应的三级部门是否有相关的子部门
                var where = SqlWhere.create(this, DeptEntity.class);
                SqlText sqlText = where.eq("CorpNo_", getCorpNo())
                        .eq("Disable_", 0)
                        .build();
                sqlText.add("and Code_ like '%s____'", deptCode);

                hasSubDept = EntityQuery.findMany(this, DeptEntity.class, sqlText).size() > 0;
            }
            if (scanQrCode && hasSubDept) {
                throw new DataQueryException(Lang.as("领料部门必须为三级部门或者四级部门或者末级部门！"));
            }
        }

        if (!TBType.BA.name().equals(cdsTranH.getString("TB_"))) {
            throw new DataValidateException(Lang.as("当前单据对应单别不是领料单，不允许生效，请重新进入此单据！"));
        }

        boolean workFlowEnabled = AdminServices.TAppTBOptions.workflowEnabled.callLocal(this, DataRow.of("tb", TBType.BA.name())).getHeadOutElseThrow().getBoolean("WorkFlowEnabled_");
        if (workFlowEnabled) {
            for (Plugin_TAppTranBA_UpdateStatus1 plugin : pluginsList) {
                plugin.UpdateStatus1_attachValidate(this, cdsTranB);
            }
            // 是否通过审核
            String flowClass = TbUtils.getFlowClass(this, TBType.BA);
            WorkflowImpl obj = (WorkflowImpl) Application.getBean(this, flowClass);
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

        if (cdsTranH.getInt("Status_") == 1) {
            throw new DataValidateException(Lang.as("不可以重复确认单据！"));
        }
        if (cdsTranH.getInt("Status_") == -1) {
            throw new DataValidateException(Lang.as("不可以确认已作废单据！"));
        }

        String manageNo = cdsTranH.getString("ManageNo_");
        if (!Utils.isEmpty(manageNo) && manageNo.startsWith(TBType.OP.name())) {
            writeBackTBNoToOPRemark(manageNo, tbNo);
        }


        // update tranH
        cdsTranH.edit();
        if (UpdateTBDateToEffectiveDate.isOn(this)) {
            // 把首次生效日期更新为当前系统日期
            cdsTranH.setValue("TBDate_", new FastDate());
        }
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
        um.addBook(new StockTotalBook().setUpdateLastDate(true));
        um.addBook(new StockDetailBook().setEnableCWAccessCheck(CorpConfig.enableWHAccess(this)));

        boolean enableMakelistbByIt = EnableMakelistbByIt.isOn(this);

        // 运用logStock记录有异动的料号（来源单据相关料号）
        StockNumLogAppend stockLog = new StockNumLogAppend();
        LotNo_BA bean = Application.getBean(this, LotNo_BA.class);
        //Map 用于缓存批号累计数量,检测数量,如果填写数量为 1,但是批号明细行有两行，那么累计数量就是 2
        Map<String, Double> items = new LinkedHashMap<>();
        for (cdsTranB.first(); cdsTranB.fetch(); ) {
            if (cdsTranB.getDouble("Num_") < 0) {
                throw new DataValidateException(Lang.as("领料数量不允许为负数，退料请做生产领料退回单！"));
            }
            cdsTranB.edit();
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
            double costUP = GetCostUP(cdsTranB.getString("PartCode_"));
            cdsTranB.setValue("Final_", true);
            cdsTranB.setValue("CostUP_", costUP);
            cdsTranB.setValue("OriUP_", costUP);
            cdsTranB.setValue("OriAmount_", cdsTranB.getDouble("OriUP_") * cdsTranB.getDouble("Num_"));
            cdsTranB.post();
            CsmCommonTools.checkCWCodeByTB(this, cdsTranB.getString("CWCode_"), "BA");

            fOriAmount += cdsTranB.getDouble("OriAmount_");
            // 更新库存
            double num = -cdsTranB.getDouble("Num_");

            //记录补料数
            double spareNum = -cdsTranB.getDouble("SpareNum_");

            double oriUP = cdsTranB.getDouble("OriUP_");

            StockData stockData = (StockData) um.add(new StockData());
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
            MrpNumStockData data1 = (MrpNumStockData) um.add(new MrpNumStockData());
            data1.setDate(cdsTranH.getFastDate("TBDate_"));
            data1.setPartCode(cdsTranB.getString("PartCode_"));
            data1.setCwCode(cdsTranB.getString("CWCode_"));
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
                            total = Utils.roundTo(total - data2.getDouble("Num_"), -4);
                        }
                    }
                } else {
                    for (LotNoDetailEntity item : entityMany) {
                        if (!cdsTranB.getString("CWCode_").equals(item.getCWCode_())) {
                            throw new DataValidateException(String.format(Lang.as("商品 %s,%s 单身明细仓别和批号明细仓别不一致，请重新选择批号！"), cdsTranB.getString("Desc_"), cdsTranB.getString("Spec_")));
                        }
                    }
                }
                if (items.containsKey(cdsTranB.getString("PartCode_"))) {
                    items.put(cdsTranB.getString("PartCode_"), items.get(cdsTranB.getString("PartCode_")) + cdsTranB.getDouble("Num_"));
                } else {
                    items.put(cdsTranB.getString("PartCode_"), cdsTranB.getDouble("Num_"));
                }
            }

        }
        for (String partCode : items.keySet()) {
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

    private boolean isDepute(String deptCode) throws DataQueryException {
        var open = EntityOne.open(this, DeptEntity.class, deptCode)
                .isEmptyThrow(() -> new DataQueryException(String.format(Lang.as("部门代码%s不存在"), deptCode)));
        return open.get().getDepute_();
    }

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
}
