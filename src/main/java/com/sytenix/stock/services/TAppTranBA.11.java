package com.sytenix.stock.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.core.Variant;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.plugins.Plugin;
import cn.cerc.mis.plugins.PluginFactory;
import com.sytenix.stock.forms.lotNo.SvrLotNo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.diteng.common.admin.config.CustomerList;
import site.diteng.common.admin.entity.DeptEntity;
import site.diteng.common.admin.entity.UserPriceControlEnum;
import site.diteng.common.admin.services.options.user.HideHistory;
import site.diteng.common.admin.services.options.user.ShowAllCus;
import site.diteng.common.admin.services.options.user.ShowInUP;
import site.diteng.common.api.u9.Plugin_SearchU9;
import site.diteng.common.stock.entity.ReceiveDispatchEntity;
import site.diteng.common.stock.entity.Tranc2bEntity;
import site.diteng.common.stock.entity.Tranc2hEntity;
import site.diteng.common.stock.lotNo.LotNoManager;

@Component
@Scope("prototype")
@Description("领料单")
public class TAppTranBA extends CustomService {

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
            LotNoManager bean = (LotNoManager) Application.getBean(handle, "lotNo_" + tb);

            while (dataIn.fetch()) {
                String lotNo = dataIn.getString("LotNo_");
                DataValidateException.stopRun(Lang.as("批号不能为空"), Utils.isEmpty(lotNo));
                DataRow dataRow = new DataRow();
                dataRow.setValue("PartCode_", partCode);
                dataRow.setValue("LotNo_", lotNo);
                dataRow.setValue("CWCode_", cwCode);

                DataSet data = SvrLotNo.searchSrcNo(this, dataRow);
                while (data.fetch()) {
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
                    items.put(tbNo, cdsTranB);
                }
            }
            tx.commit();
        }
        if(result){
            Optional<Plugin_SearchU9> pluginsOne = PluginFactory.getPlugin(this, Plugin_SearchU9.class);
            if(pluginsOne.isPresent()){
                pluginsOne.get().batchSyncToU9BA(handle,items, 1);
            }
        }
        return new DataSet().setState(1);
    }

    /**
     * 按传入的明细数量拆出新的领料单，原单扣减相应数量
     */
    public boolean splitBADetail() throws DataException {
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
            String newTBNo = getNewTBNo(tbNo);
            newData.head().setValue("TBNo_", newTBNo);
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
                    newNum1 = oldNum1 - newNum1;

                    item.setNum_(newNum);
                    item.setNum1_(newNum1);
                    dataRow.setValue("Num_", dataIn.getDouble("Num_"));
                    dataRow.setValue("Num1_", dataIn.getDouble("Num1_"));
                    list.add(dataRow.asEntity(Tranc2bEntity.class));
                    entityB.post(item);
                }
            }
            entityB.insert(list);
            var entityNewB = EntityMany.open(this, Tranc2bEntity.class, newTBNo);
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
            TAppTranBA obj = (TAppTranBA) Application.getBean(this, TAppTranBA.class);
            obj.dataIn().head().copyValues(newData.head());
            obj.appendH();
            dataOut().head().setValue("TBNo_", newTBNo);
            tx.commit();
        }
        return true;
    }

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
            query4.setValue("DeptCode_", deptCache.getOrDefault(DeptEntity::getName_, deptCode));
            String rdCode = query4.getString("RDCode_");
            query4.setValue("RDCode_", rdCache.getOrDefault(ReceiveDispatchEntity::getName_, rdCode));
            if (!showInUP) {
                query4.setValue("OriUP_", 0);
            }
        }
        return query4.setOk();
    }

    public interface Plugin_TAppTranBA_searchNumber extends Plugin {
        void searchNumber_attchTable(MysqlQuery cdsTmpH);

        void searchNumber_attachField(MysqlQuery query);
    }

    public interface Plugin_TAppTranBA_UpdateStatus1 extends Plugin {
        void UpdateStatus1_attachValidate(IHandle context, MysqlQuery ds) throws DataException;
    }

    public interface Plugin_TAppTranBA_download extends Plugin {
        void attachData(TAppTranBA tmrg, DataSet dataOut);
    }

}
