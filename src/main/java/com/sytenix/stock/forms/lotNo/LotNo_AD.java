/*
 * Records and reverses lot-number quantities in two tables: a per-document detail row looked up by
 * part, lot and document number, and a per-lot total row looked up by part and lot. save adds a
 * quantity to both, creating either row on first use. The five-argument updateNum_Status takes a
 * quantity back out of both after checking neither would go negative, recomputes the total's
 * first-in reference, and then calls the three-argument form to set Final_ on the document's
 * detail rows for that part. Instances are prototype-scoped, so each injection gets its own
 * handle.
 */
package com.sytenix.stock.forms.lotNo;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Handle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SqlText;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidateException;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.stock.entity.LotNoDetailEntity;
import site.diteng.common.stock.entity.LotNoTotalEntity;
import site.diteng.common.stock.lotNo.ILotNoImplSon;

@Description("完工入库单批号实现类")
@Component
@Scope("prototype")
public class LotNo_AD extends Handle implements ILotNoImplSon {

    /**
     * Shorter form that passes no lot final time and an empty stCode.
     */
    public void save(String tbNo, String lotNo, FastDate tbDate, String partCode, double num,
                     String cwCode, String srcNo, FastDate productionDate) {
        this.save(tbNo, lotNo, tbDate, partCode, num, cwCode, srcNo, productionDate, null, "");
    }

    /**
     * Adds num to the lot's detail row for this document and to the lot's total row.
     */
    public void save(String tbNo, String lotNo, FastDate tbDate, String partCode, double num,
                     String cwCode, String srcNo, FastDate productionDate, Datetime lotNoFinalTime, String stCode) {
        // 保存批号明细
        EntityOne<LotNoDetailEntity> entityOneD = EntityOne.open(this, LotNoDetailEntity.class,
                new String[]{partCode, lotNo, tbNo});
        // First receipt of this lot on this document creates a new row with UsedNum_ 0, Final_
        // true and the caller's warehouse and stCode.
        if (entityOneD.isEmpty()) {
            LotNoDetailEntity entity = new LotNoDetailEntity();
            entity.setCorpNo_(this.getCorpNo());
            entity.setPartCode_(partCode);
            entity.setLotNo_(lotNo);
            entity.setTBDate_(tbDate);
            entity.setTBNo_(tbNo);
            entity.setType_(LotNoDetailEntity.LotNoTypeEnum.入库);
            entity.setNum_(num);
            entity.setUsedNum_(0d);
            entity.setCWCode_(cwCode);
            entity.setFinal_(true);
            // LotNoFinalTime_ is written only on insert and only when supplied, so an existing row
            // keeps its value.
            if (lotNoFinalTime != null) {
                entity.setLotNoFinalTime_(lotNoFinalTime);
            }
            entity.setSTCode_(stCode);
            entityOneD.post(entity);
        } else {
            // A repeat receipt accumulates: a row holding Num_ 4 that is saved again with num 6
            // ends at 10, while warehouse, date and stCode take the latest call's values.
            LotNoDetailEntity entity = entityOneD.get();
            entity.setNum_(entity.getNum_() + num);
            entity.setCWCode_(cwCode);
            entity.setTBDate_(tbDate);
            entity.setFinal_(true);
            entity.setSTCode_(stCode);
            entity.post();
        }

        // 保存批号汇总
        EntityOne<LotNoTotalEntity> entityOneT = EntityOne.open(this, LotNoTotalEntity.class,
                new String[]{partCode, lotNo});
        // A new total takes this document as its first-in date and number.
        if (entityOneT.isEmpty()) {
            LotNoTotalEntity entity = new LotNoTotalEntity();
            entity.setCorpNo_(this.getCorpNo());
            entity.setPartCode_(partCode);
            entity.setLotNo_(lotNo);
            entity.setFirstInDate_(tbDate);
            entity.setFirstInNo_(tbNo);
            entity.setProductionDate_(productionDate);
            entity.setInNum_(num);
            entityOneT.post(entity);
        } else {
            LotNoTotalEntity entity = entityOneT.get();
            entity.setInNum_(entity.getInNum_() + num);
            // First-in fields are refilled only when blank, for example after updateNum_Status
            // cleared them. ProductionDate_ below is overwritten on every call.
            if (entity.getFirstInDate_().isEmpty()) {
                entity.setFirstInDate_(tbDate);
            }
            if (Utils.isEmpty(entity.getFirstInNo_())) {
                entity.setFirstInNo_(tbNo);
            }
            entity.setProductionDate_(productionDate);
            entity.post();
        }
    }

    /**
     * Takes num back out of a receipt's detail and total rows, and refuses if either would fall
     * below what is already used or issued.
     */
    public void updateNum_Status(String tbNo, String lotNo, String partCode,
                                 double num, int status) throws DataQueryException, DataValidateException {
        // 校验可用数量以及更新批号明细表
        EntityOne<LotNoDetailEntity> entityD = EntityOne
                .open(this, LotNoDetailEntity.class, new String[]{partCode, lotNo, tbNo})
                .isEmptyThrow(() -> new DataQueryException(Lang.as("批号明细不存在，无法回写！")));
        LotNoDetailEntity lotDetail = entityD.get();
        // The rounded remainder must stay non-negative: Num_ 10, UsedNum_ 3 and num 8 give -1 and
        // throw, while num 7 gives 0 and passes, leaving Num_ at 3.
        if (Utils.roundTo(lotDetail.getNum_() - num - lotDetail.getUsedNum_(), -4) < 0) {
            throw new DataValidateException(String.format(Lang.as("商品 %s 扣减批号[%s]数量 %s 后将变成负数！"),
                    partCode, lotNo, num));
        }
        lotDetail.setNum_(lotDetail.getNum_() - num);
        lotDetail.post();

        // 校验可用数量，并更新批号汇总表
        EntityOne<LotNoTotalEntity> entityT = EntityOne
                .open(this, LotNoTotalEntity.class, new String[]{partCode, lotNo})
                .isEmptyThrow(() -> new DataQueryException(Lang.as("批号汇总不存在，无法回写！")));
        LotNoTotalEntity total = entityT.get();
        // The same guard applies to the total: InNum_ 20, OutNum_ 15 and num 8 give -3 and throw.
        if (Utils.roundTo(total.getInNum_() - num - total.getOutNum_(), -4) < 0) {
            throw new DataValidateException(String.format(Lang.as("商品 %s 扣减批号[%s]数量 %s 后将变成负数！"),
                    partCode, lotNo, num));
        }
        // 重新取得批号明细中可用的最新入库日期
        SqlText sql = SqlWhere.create(this, LotNoDetailEntity.class)
                .eq("PartCode_", partCode).eq("LotNo_", lotNo).neq("TBNo_", tbNo)
                .eq("Type_", 0).AND()
                .isNull("SrcNo_", true)
                .or().eq("SrcNo_", "").build();
        // With the highest UID_ first and one row kept, the first-in reference moves to the most
        // recently inserted matching Type_ 0 row on another document, which is not necessarily the
        // earliest one.
        sql.add("order by UID_ desc");
        sql.setMaximum(1);
        LotNoDetailEntity detail = EntityOne.open(this, LotNoDetailEntity.class, sql).get();
        // When no other receipt is left, the first-in date and number are cleared, and the next
        // save refills them.
        if (detail == null) {
            total.setFirstInDate_(null);
            total.setFirstInNo_("");
        } else {
            total.setFirstInDate_(detail.getTBDate_());
            total.setFirstInNo_(detail.getTBNo_());
        }
        total.setInNum_(total.getInNum_() - num);
        total.post();

        // 更新完成状态
        this.updateNum_Status(tbNo, partCode, status);
    }

    /**
     * Sets Final_ on every detail row of this document and part, whatever the lot: true for status
     * above 0, false for 0 or a negative status.
     */
    public void updateNum_Status(String tbNo, String partCode, int status) {
        EntityMany.open(this, LotNoDetailEntity.class,
                (SqlWhere where) -> where.eq("PartCode_", partCode).eq("TBNo_", tbNo))
                .updateAll((LotNoDetailEntity item) -> {
                    item.setFinal_(status > 0);
                });
    }

}
