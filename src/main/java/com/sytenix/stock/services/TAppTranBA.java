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

@Component
@Scope("prototype")
@Description("领料单")
public class TAppTranBA extends CustomService {

    private static final Logger log = LoggerFactory.getLogger(TAppTranBA.class);

    @Autowired
    private UserList userList;

    @Description("载入领料单单据内容")
    public boolean download() throws TBNoNotFindException, DataException {
        List<Plugin_TAppTranBA_download> pluginsList = PluginFactory.getPlugins(this, Plugin_TAppTranBA_download.class);

        DataRow headIn = this.dataIn().head();
        BatchCache<DeptEntity> findDeptBatch = EntityQuery.findBatch(this, DeptEntity.class);

        String tbNo = headIn.getString("TBNo_");

        if (Utils.isEmpty(tbNo)) {
            throw new DataValidateException(Lang.as("单号为空，请重新进入单据！"));
        }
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
        cdsTranB.add("inner join %s p on b.CorpNo_=p.CorpNo_ and b.PartCode_=p.Code_", "PartInfo");
        // 特殊处理
        if ("214021".equals(this.getCorpNo()) && headIn.hasValue("export")) {
            cdsTranB.add("inner join %s wp on b.CorpNo_=wp.CorpNo_ and b.WKNo_=wp.TBNo_", "WorkPlan");
            cdsTranB.add("left join %s r on b.CorpNo_=r.CorpNo_ and b.TBNo_=r.TBNo_", "t_reviewod");
        }
        cdsTranB.add("where b.CorpNo_='%s' and b.TBNo_='%s'", this.getCorpNo(), tbNo);
        cdsTranB.open();

        this.dataOut().head().copyValues(cdsTranH.current());

        // 领料人
        String appUser = cdsTranH.getString("AppUser_");
        this.dataOut().head().setValue("AppName", userList.getName(appUser));

        // 收发
        BatchCache<ReceiveDispatchEntity> RDBatch = EntityQuery.findBatch(this, ReceiveDispatchEntity.class);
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
        this.dataOut().head().setValue("LineName_", findDeptBatch.getOrDefault(DeptEntity::getName_, lineCode));

        // 仓管员
        String whCode = cdsTranH.getString("WHCode_");
        BatchCache<StockCWListEntity> cwList = EntityQuery.findBatch(this, StockCWListEntity.class);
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

        this.dataOut().appendDataSet(cdsTranB);
        pluginsList.forEach(item -> {
            item.attachData(this, this.dataOut());
        });
        return true;
    }

    // 溢料建议 特殊处理查询
    public boolean transferOrder() throws TBNoNotFindException, DataValidateException {
        DataRow headIn = this.dataIn().head();
        String tbNo = headIn.getString("TBNo_");
        if (Utils.isEmpty(tbNo)) {
            throw new DataValidateException(Lang.as("单号为空，请重新进入单据！"));
        }

        MysqlQuery dsB = new MysqlQuery(this);
        dsB.add("select b.PartCode_,b.Desc_,b.Spec_,b.It_,b.Unit_,sum(b.Num_) Num_,ifnull(s.Stock_,0) as Stock_");
        dsB.add("from %s b", "TranC2B");
        dsB.add("inner join %s h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "TranC2H");
        dsB.add("left join %s s on s.CorpNo_=b.CorpNo_ and s.YM_='%s' and s.PartCode_=b.PartCode_ and s.CWCode_=h.WHCode_", "StockNum", new Datetime().getYearMonth());
        dsB.add("where b.CorpNo_='%s' and b.TBNo_='%s'", this.getCorpNo(), tbNo);
        dsB.add("group by b.PartCode_");
        dsB.open();
        dsB.first();
        dsB.forEach(item -> {
            item.setValue("suggestNum_", item.getDouble("Num_") - item.getDouble("Stock_"));
        });
        dataOut().appendDataSet(dsB);
        return true;
    }

    public void setMakeListBInfo(DataSet data, String ordNo, String ordIt, String partCode) {
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select NeedNum_,TakeNum_ from %s", "MakeListB");
        ds.add("where CorpNo_='%s' and OrdNo_='%s' and PartCode_='%s'", this.getCorpNo(), ordNo, partCode);
        ds.openReadonly();
        data.setValue("NeedNum_", ds.eof() ? 0 : ds.getDouble("NeedNum_"));
        data.setValue("TakeNum_", ds.eof() ? 0 : ds.getDouble("TakeNum_"));
        ds.clear();

        ds.add("select MakeNum_,Desc_,Spec_ from %s", "OrdB");
        ds.add("where CorpNo_='%s' and TBNo_='%s' and It_=%s", this.getCorpNo(), ordNo, ordIt);
        ds.openReadonly();
        data.setValue("OrdNum", ds.eof() ? 0 : ds.getDouble("MakeNum_"));
        data.setValue("ProductName_", ds.eof() ? "" : String.join(",", ds.getString("Desc_"), ds.getString("Spec_")));
    }

    // 查询单身明细
    public boolean search_TranC2B() {
        DataRow headIn = this.dataIn().head();
        double TotalNum = 0;
        MysqlQuery cdsTmp = new MysqlQuery(this);
        cdsTmp.add("select TBNo_,It_,PartCode_,Desc_,Spec_,Unit_,Num_,SpareNum_,OriUP_,OriAmount_,Remark_,CurStock_");
        cdsTmp.add("from %s", "TranC2B");
        cdsTmp.add("where CorpNo_=N'%s' and TBNo_=N'%s'", this.getCorpNo(), headIn.getString("TBNo_"));
        cdsTmp.add("order by It_");
        cdsTmp.open();
        dataOut().appendDataSet(cdsTmp);
        while (dataOut().fetch()) {
            double num = dataOut().getDouble("Num_");
            if ("{04}".equals(dataOut().getString("PartCode_"))) {
                dataOut().setValue("Num_", 0);
            } else {
                dataOut().setValue("Num_", num);
            }

            TotalNum += num;
        }
        this.dataOut().head().setValue("TotalNum", TotalNum);

        return true;
    }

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

    public static void AppendTranBA(IHandle handle, String tbNo) throws DataException {
        MysqlQuery dsH = new MysqlQuery(handle);
        MysqlQuery dsB = new MysqlQuery(handle);
        TAppTranBA obj = (TAppTranBA) Application.getBean(handle, TAppTranBA.class);
        obj.UpdateStatus1(dsH, dsB, tbNo);
    }

    // 取消领料单
    public static void cancelTranBA(IHandle handle, String tbNo) throws DataException {
        MysqlQuery dsH = new MysqlQuery(handle);
        MysqlQuery dsB = new MysqlQuery(handle);
        TAppTranBA obj = (TAppTranBA) Application.getBean(handle, TAppTranBA.class);
        obj.UpdateStatus0(dsH, dsB, tbNo);

        dsH.clear();
        dsB.clear();
        obj.UpdateStatus3(dsH, dsB, tbNo);
    }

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

    public boolean deleteBody() throws DataException {
        try (Transaction tx = new Transaction(this)) {
            String it = this.dataIn().head().getString("It_");
            if ("".equals(it)) {
                return this.fail(Lang.as("生产领料单单序不允许为空！"));
            }

            // 搜索生产领料单
            this.download();

            DataSet dataOut = this.dataOut();
            // 删除指定单身
            dataOut.first();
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

    private void UpdateAmount(String deptCode, Double amount) throws DataQueryException {
        EntityOne.open(this, DeptEntity.class, deptCode).isEmptyThrow(() -> new DataQueryException(String.format(Lang.as("%s 部门不存在"), deptCode))).update(item -> {
            item.setAmount_(item.getAmount_() + amount);
        });
    }

    public interface Plugin_TAppTranBA_download extends Plugin {
        void attachData(TAppTranBA sender, DataSet dataOut);
    }
}
