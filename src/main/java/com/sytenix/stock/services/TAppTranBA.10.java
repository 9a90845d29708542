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
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidateException;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.stock.entity.LotNoDetailEntity;
import site.diteng.common.stock.entity.Tranc2bEntity;
import site.diteng.common.stock.lotNo.LotNoManager;

@Component
@Scope("prototype")
@Description("领料单")
public class TAppTranBA extends CustomService {

    public DataSet mergeBA(IHandle handle, DataSet dataIn) throws DataException {
        try (Transaction tx = new Transaction(handle)) {

            MysqlQuery mergeB = new MysqlQuery(handle);// 目标单身
            MysqlQuery cdsTranH = new MysqlQuery(handle);
            MysqlQuery cdsTranB = new MysqlQuery(handle);

            String mergeTBNo = "";// 目标单号

            while (dataIn.fetch()) {
                String tbNo = dataIn.getString("TBNo_");
                DataValidateException.stopRun(Lang.as("领料单号不能为空！"), Utils.isEmpty(tbNo));
                // The first input row names the target slip that everything is merged into; every
                // later row is a source slip that gets folded in and then voided.
                if (dataIn.recNo() == 1) {
                    mergeTBNo = tbNo;
                    continue;
                }

                // The target detail is re-read for every source slip so that lines appended by
                // earlier sources are matched and maxIt continues past them.
                mergeB.clear();                                                                                                 // 查询目标单身数据
                mergeB.add("select * from %s", "TranC2B");
                mergeB.addWhere().eq("CorpNo_", getCorpNo()).eq("TBNo_", mergeTBNo).build();
                mergeB.add("order by It_ desc");
                mergeB.open();
                DataValidateException.stopRun(String.format(Lang.as("领料单号 %s 的单身数据为空！"), mergeTBNo), mergeB.eof());
                // Ordered by It_ descending, the first row holds the highest sequence; new lines
                // are numbered from one above it.
                int maxIt = mergeB.getInt("It_") + 1;

                OpenTranDetail(cdsTranH, cdsTranB, tbNo, false);                                                          // 查询源单身数据
                while (cdsTranB.fetch()) {
                    String partCode = cdsTranB.getString("PartCode_");
                    String ordNo = cdsTranB.getString("OrdNo_");
                    String it = cdsTranB.getString("It_");
                    // Lines with the same part, order and sequence are merged by adding
                    // quantities; any other line is copied onto the target as a new sequence.
                    if (mergeB.locate("PartCode_;OrdNo_;It_", partCode, ordNo, it)) {
                        // 料号、订单号和序号相同时，数量累计
                        mergeB.edit();
                        mergeB.setValue("Num_", mergeB.getDouble("Num_") + cdsTranB.getDouble("Num_"));
                        // Num1_ is rounded to 4 places, and OriAmount_ follows the new total Num_
                        // times the unit price.
                        mergeB.setValue("Num1_", Utils.roundTo(mergeB.getDouble("Num_") / mergeB.getDouble("Rate1_"), -4));
                        mergeB.setValue("OriAmount_", mergeB.getDouble("Num_") * mergeB.getDouble("OriUP_"));
                        mergeB.post();
                    } else {
                        // 不同的料号新增一行
                        mergeB.append();
                        mergeB.copyRecord(cdsTranB.current(), cdsTranB.fields());
                        mergeB.setValue("TBNo_", mergeTBNo);
                        mergeB.setValue("It_", maxIt);
                        mergeB.post();
                        maxIt++;
                    }
                }

                // The source slip is marked -1 (void) and SyncStatus_ is reset to 0 after its
                // lines are moved.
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
        // An empty IN list would give invalid SQL, so the stock query only runs when at least one
        // lot is found.
        if (!Utils.isEmpty(lotNos)) {
            stock = new MysqlQuery(handle);
            // Final lot entries with Type_ 0 add to stock and all other types subtract, giving the
            // current balance for each part, lot and warehouse.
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
                // length is only set when Volume_ is nonzero, which avoids dividing by zero; the
                // value is rounded to 2 places.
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
            // Lot details may only be attached while the slip is still a draft (Status_ 0).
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

                // Every line of this part on the slip is given the same lot number, so one part
                // carries one current lot.
                while (mq.fetch()) {                                                    // 更新领料单中该料号的批号字段
                    mq.edit();
                    mq.setValue("LotNo_", lotNo);
                    mq.post();
                }

                // 添加批号明细
                LotNoManager bean = (LotNoManager) Application.getBean(handle, "lotNo_" + TBType.BA.name());
                bean.save(tbNo, lotNo, cdsTranH.getFastDate("TBDate_"), partCode, num, cwCode, srcNo);
                // After saving the lot entry, the slip lines for this part are re-proportioned to
                // the new lot total.
                updateLotNoNum(handle, tbNo, partCode);    // 最后根据批号明细来更新领料明细
            }
            tx.commit();
            return new DataSet().setState(1);
        }
    }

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
                    // With choose set, the requested quantity is spread over the source entries,
                    // each capped by its full final Num_; without it, each is capped by what is
                    // still unused (Num_ - UsedNum_). Whatever cannot be placed is carried on to
                    // the next entry.
                    if (choose) {
                        if (num > entityOne.get().getNum_()) {
                            item.setNum_(entityOne.get().getNum_());
                            num = Utils.roundTo(num - entityOne.get().getNum_(), -4);
                        } else {
                            item.setNum_(num);
                            num = 0;
                        }
                    } else {
                        // Example: source Num_ 10, UsedNum_ 4 gives outNum 6; a request of 9 puts
                        // 6 here and carries 3 onward.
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
            // Rewinds the input for a second pass; dataSet only records part codes already
            // handled, so updateLotNoNum runs once per part even when several lots share a part.
            dataIn.first();
            DataSet dataSet = new DataSet();
            while (dataIn.fetch()) {
                String partCode = dataIn.getString("PartCode_");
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
            // The list was read before deleting; the code relies on deleteAll removing the deleted
            // entities from entityMany, so isEmpty and get(0) below reflect what remains.
            entityMany.deleteAll(lotNoEntity);

            EntityMany<Tranc2bEntity> entityBA = EntityMany.open(handle, Tranc2bEntity.class,
                            (Consumer<SqlWhere>) where -> {
                        where.eq("TBNo_", tbNo);
                        where.eq("PartCode_", partCode);
                    })
                    .isEmptyThrow(() -> new DataQueryException(String.format(Lang.as("领料单 %s 中不存在材料 %s"), tbNo, partCode)));

            // After a lot is removed, slip lines show the first remaining lot of this part and
            // warehouse, or blank when none remain.
            for (Tranc2bEntity item : entityBA) {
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
        // The first loop only totals the rows; the cursor is rewound so the second loop visits
        // every row again.
        cdsTranB.first();

        // 更新领料单中每条数据的数量
        double endNum = 0;// 更新领料单数量时，需要保存前几笔数据的总和，最后一笔数据直接保存剩余数值，避免同种材料存在多行时，因为数据计算占比导致四舍五入总和不等于数据库中的总数
        double num = 0;
        while (cdsTranB.fetch()) {
            // When every row's Num_ is zero, num keeps its previous value (starting at 0), so
            // earlier rows get 0 and the last row receives the whole lot total.
            if (total != 0)
                num = Utils.roundTo(cdsTranB.getDouble("Num_") / total * detail.getDouble("Num_"), -2);
            // The check runs row by row after earlier rows may already be posted; the throw leaves
            // the transaction uncommitted, so no change from this call is kept.
            if (cdsTranB.getBoolean("Final_")) {
                throw new DataValidateException(String.format(Lang.as("当前领料单 %s 已生效，不允许进行此操作！"), tbNo));
            }
            cdsTranB.edit();
            if (cdsTranB.recNo() < cdsTranB.size()) {
                cdsTranB.setValue("Num_", num);
                endNum += num;
            } else {
                cdsTranB.setValue("Num_", detail.getDouble("Num_") - endNum);
            }
            // Num1_ and OriAmount_ are recomputed from the new Num_ so the detail row stays
            // consistent with its unit rate and unit price.
            cdsTranB.setValue("Num1_", cdsTranB.getDouble("Num_") / cdsTranB.getDouble("Rate1_"));
            cdsTranB.setValue("OriAmount_", cdsTranB.getDouble("Num_") * cdsTranB.getDouble("OriUP_"));
            cdsTranB.post();
        }
    }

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
            // An unfinalised outgoing (Type_ 1) entry for this slip, lot and part means the lot is
            // already on the slip.
            if (ds.locate("TBNo_;LotNo_;Type_;PartCode_;Final_", tbNo, lotNo, 1, partCode, false)) {
                throw new DataValidateException(Lang.as("该商品批号已添加"));
            }
            // Only finalised incoming entries with remaining outbound quantity are returned; every
            // other row is removed from the result.
            if (ds.getInt("Type_") != 0 || !ds.getBoolean("Final_") || ds.getDouble("OutNum_") == 0 || !lotNo.equals(ds.getString("LotNo_"))) {
                ds.delete();
            }
        }

        return ds.setState(1);
    }

    public DataSet workPlanDetailBA(IHandle handle, DataSet dataIn) throws DataException {
        String wpNo = dataIn.head().getString("wpNo");
        DataValidateException.stopRun(Lang.as("派工单号不能为空"), Utils.isEmpty(wpNo));
        FastDate now = new FastDate();

        MysqlQuery workPlan = new MysqlQuery(handle);
        workPlan.add("select b.*,h.WHCode_,p.UseLotNumber_ from %s b", "TranC2B");
        workPlan.add("inner join %s h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "TranC2H");
        workPlan.add("inner join %s p on p.CorpNo_=b.CorpNo_ and p.Code_=b.PartCode_", "PartInfo");
        workPlan.addWhere().eq("b.CorpNo_", handle.getCorpNo()).eq("b.WKNo_", wpNo).eq("h.Status_", 0).build();
        // Only draft slips dated from the start of last month to the end of this month are
        // included.
        workPlan.add("and h.TBDate_ between '%s' and '%s'", now.toMonthBof().inc(Datetime.DateType.Month, -1), now.toMonthEof());
        workPlan.openReadonly();
        DataValidateException.stopRun(Lang.as("扫描的派工单号没有草稿领料明细"), workPlan.eof());

        return workPlan.setState(1);
    }

}
