package com.sytenix.stock.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.plugins.PluginFactory;
import cn.cerc.mis.security.PassportRecord;
import cn.cerc.ui.vcl.UIUrl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.diteng.common.admin.config.CustomerList;
import site.diteng.common.admin.entity.DeptEntity;
import site.diteng.common.admin.other.ReportOptions;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.UserList;
import site.diteng.common.admin.services.options.corp.BAOrderPicking;
import site.diteng.common.stock.bo.GetStockTotal;
import site.diteng.common.trade.services.SvrTranDA;

@Component
@Scope("prototype")
@Description("领料单")
public class TAppTranBA extends CustomService {

    @Autowired
    private UserList userList;

    /**
     * 根据订单号获取生产用料明细
     */
    private DataSet getMakelistB(String ordNo) {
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
        try (Transaction tx = new Transaction(this)) {
            DataSet dataIn = this.dataIn();

            //所选仓库清空了,则取默认仓库
            String cwCode = dataIn.head().getString("CWCode_");
            DataSet baDataIn = new DataSet();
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
                DataValidateException.stopRun(wpDataOut.message(), wpDataOut.state() != 1);

                //拼接领料单需要的dataSet
                wpDataOut.first();
                while (wpDataOut.fetch()) {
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

    public boolean getMergePrintData() throws DataValidateException, ServiceExecuteException {
        // 检查并获取输入的单据组
        var headIn = this.dataIn().head();
        String tbNos = headIn.getString("TBNo_");
        DataValidateException.stopRun(Lang.as("合并打印单号不允许为空！"), "".equals(tbNos));

        List<Object> tbNo = new ArrayList<>();
        var items = tbNos.split(",");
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
            boolean isFiber = Lang.as("纤维仓").equals(query3.getString("WHCode_"));

            f.setOrderText(String.format("group by %sb.PartCode_", isFiber ? "b.OrdNo_," : ""));
            f.setOrderText("order by pi.Class1_,b.PartCode_");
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
            dataOut().copyRecord(cdsTmp.current());
            // 可用量
            dataOut().setValue("Stock_",
                    GetStockTotal.getStockNum(this, this.getCorpNo(), cdsTmp.getString("PartCode_")));

            // 增加补充数据
            if (PluginFactory.enabled(this, CustomerList.Customer_JiangShan.class)) {
                this.appendPrintDataBy224023(cdsTmp);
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
        DataRow headIn = this.dataIn().head();

        String tbDate = headIn.getString("TBDate_");
        DataValidateException.stopRun(Lang.as("上线日期不允许为空！"), "".equals(tbDate));

        DataSet dataIn = this.dataIn();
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
                if (ds.getInt("ToBA_") != 0) {
                    throw new DataValidateException(
                            String.format(Lang.as("派工单 %s 已生成领料单，不允许变更部门！"), ds.getString("TBNo_")));
                }

                // 更新委外单价为上次的单价
                ds.edit();
                ds.setValue("DeptCode_", deptCode);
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
}
