/*
 * Records lot-number rows for returned material and, when a return is confirmed or undone, pushes
 * the returned quantity back into the source inbound rows and the per-lot totals. save writes a
 * pending detail row for one document line. updateNum_Status later walks every row of one document
 * and part: it finalises each row, adjusts the source row's UsedNum_ and the total's OutNum_, and
 * refreshes the total's last-out document. save must run first, or updateNum_Status finds no rows.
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

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.stock.entity.LotNoDetailEntity;
import site.diteng.common.stock.entity.LotNoDetailEntity.LotNoTypeEnum;
import site.diteng.common.stock.entity.LotNoTotalEntity;
import site.diteng.common.stock.lotNo.LotNoManager;

@Description("领料退回单批号实现类")
@Component
@Scope("prototype")
public class LotNo_AM extends Handle implements LotNoManager {

    /**
     * Looks the detail row up by part, lot, document, source document and warehouse, and inserts
     * one when that key finds nothing.
     */
    @Override
    public void save(String tbNo, String lotNo, FastDate tbDate, String partCode, double num, String cwCode,
                     String srcNo) throws WorkingException {
        // 写入明细
        EntityOne.open(this, LotNoDetailEntity.class,
                new String[]{partCode, lotNo, tbNo, srcNo, cwCode}).orElseInsert(
                item -> {
                    item.setCorpNo_(getCorpNo());
                    item.setPartCode_(partCode);
                    item.setLotNo_(lotNo);
                    item.setTBDate_(tbDate);
                    item.setTBNo_(tbNo);
                    item.setType_(LotNoTypeEnum.入库);
                    item.setNum_(num);
                    // UsedNum_ starts equal to Num_, and Final_ stays false until updateNum_Status
                    // marks the row.
                    item.setUsedNum_(num);
                    item.setCWCode_(cwCode);
                    item.setFinal_(false);
                    item.setSrcNo_(srcNo);
                });
    }

    /**
     * status scales each row's quantity. The signed product item.getNum_() * status is subtracted
     * from the source row's UsedNum_ and from the total's OutNum_, so status 1 gives the quantity
     * back and a negative status takes it away again.
     */
    public void updateNum_Status(String tbNo, String partCode, int status) throws WorkingException {
        EntityMany<LotNoDetailEntity> entityMany = EntityMany.open(this,
                LotNoDetailEntity.class, (SqlWhere where) -> {
                    where.eq("PartCode_", partCode)
                            .eq("TBNo_", tbNo);
                });
        for (LotNoDetailEntity item : entityMany) {
            String lotNo = item.getLotNo_();
            String srcNo = item.getSrcNo_();
            Datetime outDate = item.getTBDate_();
            // 修改最终保存批号标志
            item.setFinal_(status > 0);
            // The Final_ flag is posted before the quantity checks below run.
            item.post();
            // 更新原始单据领料记录
            EntityOne<LotNoDetailEntity> entityOne = EntityOne.open(this,
                    LotNoDetailEntity.class, (SqlWhere where) -> {
                        where.eq("PartCode_", partCode);
                        where.eq("LotNo_", lotNo);
                        where.eq("TBNo_", srcNo);
                        where.eq("Type_", LotNoTypeEnum.入库);
                    });
            // 校验：领出数量必须 >= 退回累积数量
            LotNoDetailEntity objdetail = entityOne.get();
            // Checks the source row's free quantity after the change, rounded to four decimals.
            // With Num_ 10, UsedNum_ 6, item 2 and status -1 it gives 10 - 6 - 2 = 2, which
            // passes. With UsedNum_ 9 it gives -1, and the call stops before this row's source or
            // total is updated.
            if (Utils.roundTo((objdetail.getNum_() - objdetail.getUsedNum_()) + (item.getNum_() * status), -4) < 0) {
                throw new WorkingException(String.format(Lang.as("商品 %s 扣减批号[%s]数量 %s 后将变成负数！"), partCode, lotNo,
                        (item.getNum_() * status)));
            }
            entityOne.update(entity -> entity.setUsedNum_(entity.getUsedNum_() - (item.getNum_() * status)));
            // 更新总转料单批号记录
            EntityOne<LotNoTotalEntity> total = EntityOne.open(this,
                    LotNoTotalEntity.class, new String[]{partCode, lotNo});
            LotNoTotalEntity obj = total.get();
            // OutNum_ is changed in memory first so the check below sees the new balance; nothing
            // is posted to the total if that check fails.
            obj.setOutNum_(obj.getOutNum_() - (item.getNum_() * status));
            // 校验 领出数量必须 >= 退回累积数量
            if (Utils.roundTo(obj.getInNum_() - obj.getOutNum_(), -4) < 0) {
                throw new WorkingException(String.format(Lang.as("商品 %s 扣减批号[%s]数量 %s 后将变成负数！"), partCode, lotNo,
                        (item.getNum_() * status)));
            }
            // 更新最终出库单号
            if (status == 1) {
                obj.setLastOutDate_(outDate);
                obj.setLastOutNo_(tbNo);
            } else {
                SqlText sql = SqlWhere
                        .create(this, LotNoDetailEntity.class)
                        .eq("PartCode_", partCode)
                        .eq("LotNo_", lotNo)
                        .neq("TBNo_", tbNo)
                        .eq("Type_", LotNoTypeEnum.入库)
                        .build();
                sql.add("order by UID_ desc");
                sql.setMaximum(1);
                LotNoDetailEntity detail = EntityOne.open(this,
                        LotNoDetailEntity.class, sql).get();
                if (detail == null) {
                    obj.setLastOutDate_(null);
                    obj.setLastOutNo_("");
                } else {
                    obj.setLastOutDate_(detail.getTBDate_());
                    obj.setLastOutNo_(detail.getTBNo_());
                }
            }
            // 提交汇整
            obj.post();
        }
    }

}
