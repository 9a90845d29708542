/*
 * Manages lot quantities for other inbound documents. save adds a line's quantity to a detail row
 * keyed by part, lot and document and to the part-and-lot total, creating either row on first use
 * and keeping the earliest inbound date and document. The five-argument updateNum_Status takes a
 * quantity back out of both rows and refuses to drop below what is already used or shipped. It
 * then moves the first-inbound reference to the newest other inbound row and calls the
 * three-argument overload to set Final_ on the document's rows.
 */
package com.sytenix.stock.forms.lotNo;

import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Handle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SqlText;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.stock.entity.LotNoDetailEntity;
import site.diteng.common.stock.entity.LotNoDetailEntity.LotNoTypeEnum;
import site.diteng.common.stock.entity.LotNoTotalEntity;
import site.diteng.common.stock.lotNo.LotNoManager;

@Description("其它入库单批号实现类")
@Component
@Scope("prototype")
public class LotNo_AO extends Handle implements LotNoManager {

    /**
     * Calls for the same part, lot and document add up: quantities 3 then 5 leave the detail Num_
     * at 8 and raise the total's InNum_ by 8. The warehouse and date follow the latest call.
     */
    @Override
    public void save(String tbNo, String lotNo, FastDate tbDate, String partCode, double num, String cwCode,
            String srcNo) {
        // 进售存条码管理：记录批号
        EntityOne<LotNoDetailEntity> entityOneD = EntityOne.open(this,
                LotNoDetailEntity.class, new String[]{partCode, lotNo, tbNo});
        if (entityOneD.isEmpty()) {
            LotNoDetailEntity entity = new LotNoDetailEntity();
            entity.setCorpNo_(getCorpNo());
            entity.setPartCode_(partCode);
            entity.setLotNo_(lotNo);
            entity.setTBDate_(tbDate);
            entity.setTBNo_(tbNo);
            entity.setType_(LotNoTypeEnum.入库);
            entity.setNum_(num);
            // A new inbound row has nothing consumed yet and is final at once.
            entity.setUsedNum_(0.0);
            entity.setCWCode_(cwCode);
            entity.setFinal_(true);
            entityOneD.post(entity);
        } else {
            LotNoDetailEntity entity = entityOneD.get();
            entity.setNum_(entity.getNum_() + num);
            entity.setCWCode_(cwCode);
            entity.setTBDate_(tbDate);
            entity.setFinal_(true);
            entity.post();
        }

        // 进售存条码管理：记录批号汇总
        EntityOne<LotNoTotalEntity> entityOneT = EntityOne.open(this,
                LotNoTotalEntity.class, new String[]{partCode, lotNo});
        if (entityOneT.isEmpty()) {
            LotNoTotalEntity entity = new LotNoTotalEntity();
            entity.setCorpNo_(getCorpNo());
            entity.setPartCode_(partCode);
            entity.setLotNo_(lotNo);
            entity.setFirstInDate_(tbDate);
            entity.setFirstInNo_(tbNo);
            entity.setInNum_(num);
            entityOneT.post(entity);
        } else {
            LotNoTotalEntity entity = entityOneT.get();
            entity.setInNum_(entity.getInNum_() + num);
            // The first inbound date and document are filled only when blank, so later receipts do
            // not replace an existing earliest reference.
            if (entity.getFirstInDate_().isEmpty())
                entity.setFirstInDate_(tbDate);
            if (Utils.isEmpty(entity.getFirstInNo_()))
                entity.setFirstInNo_(tbNo);
            entity.post();
        }
    }

    /**
     * Reverses num on both the detail row and the total row. If either row is missing, a
     * WorkingException is raised rather than a row being created.
     */
    public void updateNum_Status(String tbNo, String lotNo, String partCode, double num, int status)
            throws WorkingException {
        // 扣减批号明细数量
        EntityOne<LotNoDetailEntity> entityD = EntityOne.open(this,
                LotNoDetailEntity.class, new String[]{partCode, lotNo, tbNo}).isEmptyThrow(
                        () -> new WorkingException(Lang.as("批号明细不存在，无法回写！")));
        LotNoDetailEntity lotDetail = entityD.get();
        // 校验：领出数量必须 >= 退回累积数量
        if (Utils.roundTo((lotDetail.getNum_() - num) - lotDetail.getUsedNum_(), -4) < 0) {
            throw new WorkingException(String.format(Lang.as("商品 %s 扣减批号[%s]数量 %s 后将变成负数！"), partCode, lotNo,
                    num));
        }
        lotDetail.setNum_(lotDetail.getNum_() - num);
        lotDetail.post();

        // 更新总转料单批号记录
        EntityOne<LotNoTotalEntity> entityT = EntityOne.open(this,
                LotNoTotalEntity.class, new String[]{partCode, lotNo}).isEmptyThrow(
                        () -> new WorkingException(Lang.as("批号汇总不存在，无法回写！")));
        LotNoTotalEntity total = entityT.get();
        // 校验：领出数量必须 >= 退回累积数量
        if (Utils.roundTo((total.getInNum_() - num) - total.getOutNum_(), -4) < 0) {
            throw new WorkingException(String.format(Lang.as("商品 %s 扣减批号[%s]数量 %s 后将变成负数！"), partCode, lotNo,
                    num));
        }
        // Looks for the newest other row with Type_ value 0 for the same part and lot (one row,
        // highest UID_) to become the new first-inbound reference. When none exists, the reference
        // is cleared.
        SqlText sql = SqlWhere.create(this, LotNoDetailEntity.class).eq("PartCode_", partCode)
                .eq("LotNo_", lotNo).neq("TBNo_", tbNo).eq("Type_", 0).build();
        sql.add("order by UID_ desc");
        sql.setMaximum(1);
        LotNoDetailEntity detail = EntityOne.open(this, LotNoDetailEntity.class,
                sql).get();
        if (detail == null) {
            total.setFirstInDate_(null);
            total.setFirstInNo_("");
        } else {
            total.setFirstInDate_(detail.getTBDate_());
            total.setFirstInNo_(detail.getTBNo_());
        }
        total.setInNum_(total.getInNum_() - num);
        total.post();
        // 仅只存于 t_lotno_detial 的记录
        updateNum_Status(tbNo, partCode, status);
    }

    /**
     * Sets Final_ to true for a positive status and false otherwise on every detail row of the
     * document and part, without touching any quantity.
     */
    public void updateNum_Status(String tbNo, String partCode, int status) throws WorkingException {
        EntityMany<LotNoDetailEntity> entityMany = EntityMany.open(this,
                LotNoDetailEntity.class, (SqlWhere where) -> {
                    where.eq("PartCode_", partCode)
                            .eq("TBNo_", tbNo);
                });
        // 将提交的批号记为最终保存标志
        entityMany.updateAll(item -> item.setFinal_(status > 0));
    }

}
