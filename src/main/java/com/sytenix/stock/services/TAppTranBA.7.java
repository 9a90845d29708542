package com.sytenix.stock.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidateException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.diteng.common.admin.entity.DeptEntity;
import site.diteng.common.admin.other.ReportOptions;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.UserList;
import site.diteng.common.admin.services.options.corp.EnableMakelistbByIt;
import site.diteng.common.admin.services.options.corp.EnableTranDetailCW;
import site.diteng.common.crm.entity.CusInfoEntity;
import site.diteng.common.my.config.WorkflowConfig;
import site.diteng.common.pdm.entity.BomProcessEntity;

@Component
@Scope("prototype")
@Description("领料单")
public class TAppTranBA extends CustomService {
    @Autowired
    private UserList userList;

    // 取领料单数据
    public boolean getBAData() throws DataValidateException, DataQueryException {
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
        dsH.setValue("Remark_", dsH.getString("Remark_") + "," + getProducts(ordNo) + "," + cusName);
        if (dsH.getString("Remark_").length() > 60) {
            dsH.setValue("Remark_", Utils.copy(dsH.getString("Remark_"), 1, 57) + "...");
        }
        dsH.setValue("ManageNo_", "".equals(dsOD.getString("ManageNo_")) ? ordNo : dsOD.getString("ManageNo_"));
        dsH.post();
        // 填写到表体
        MysqlQuery dsB = store.getQuery(1);
        boolean enableMakelistbByIt = EnableMakelistbByIt.isOn(this);
        dataSet.first();
        while (dataSet.fetch()) {
            double num = dataSet.getDouble("NeedNum_") - dataSet.getDouble("TakeNum_");
            if (num <= 0D) {
                continue;
            }
            boolean isLocate = enableMakelistbByIt
                    ? dsB.locate("PartCode_;OrdNo_;OrdIt_", dataSet.getString("PartCode_"), ordNo, dataSet.getInt("OrdIt_"))
                    : dsB.locate("PartCode_;OrdNo_", dataSet.getString("PartCode_"), ordNo);
            if (isLocate) {
                dsB.edit();
                dsB.setValue("Num_", dsB.getDouble("Num_") + num);
            } else {
                store.appendBody();
                dsB.edit();
                dsB.setValue("PartCode_", dataSet.getString("PartCode_"));
                dsB.setValue("Num_", num);
                if (!cwctrl) {
                    dsB.setValue("CWCode_", dsH.getString("WHCode_"));
                } else {
                    dsB.setValue("CWCode_", dataSet.getString("CWCode_"));
                }
                dsB.setValue("Desc_", dataSet.getString("Desc_"));
                dsB.setValue("Spec_", dataSet.getString("Spec_"));
                dsB.setValue("Unit_", dataSet.getString("Unit_"));
                dsB.setValue("Rate1_", dataSet.getDouble("BoxNum_") == 0D ? 1.0 : dataSet.getDouble("BoxNum_"));
                // 成本单价
                dsB.setValue("CostUP_", dataSet.getDouble("CostUP_"));
                // 入库单价
                dsB.setValue("OriUP_", dataSet.getDouble("InUP_"));
                dsB.setValue("CurStock_", dataSet.getDouble("Stock_"));
                dsB.setValue("OrdNo_", ordNo);
                dsB.setValue("OrdIt_", dataSet.getInt("OrdIt_"));
            }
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

}
