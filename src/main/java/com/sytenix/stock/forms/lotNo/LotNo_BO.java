/*
 * Records lot-number usage for the FrmTranBO pages and settles it through the SvrTranBO status
 * service. `save` creates an outbound detail row for a part, lot, document and source key when
 * none exists yet. `updateNum_Status` takes this document's rows for one part and sets each row's
 * final flag. It adds the row's quantity, scaled by status, to the source document's lot row and
 * the lot total, and fails when the lot would go negative. It then sets or recomputes the lot's
 * last outbound date and number. Every row is handled with its own queries.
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
import cn.cerc.mis.client.ServiceSign;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.sign.StockServices;
import site.diteng.common.stock.entity.LotNoDetailEntity;
import site.diteng.common.stock.entity.LotNoTotalEntity;
import site.diteng.common.stock.lotNo.LotNoManager;

@Description("其它出库单批号实现类")
@Component
@Scope("prototype")
public class LotNo_BO extends Handle implements LotNoManager {

    @Override
    public void setHeader(UIHeader header) {
        header.addLeftMenu("FrmTranBO", Lang.as("其它出库单"));
        header.addLeftMenu("FrmTranBO.modify", Lang.as("修改"));
        header.setPageTitle(Lang.as("选择批号"));
    }

    @Override
    public String getFormId() {
        return "FrmTranBO.modify";
    }

    @Override
    public ServiceSign getServiceSign() {
        return StockServices.SvrTranBO.update_status;
    }

    @Override
    public String getTable() {
        return "tranc2";
    }

    @Override
    public void save(String tbNo, String lotNo, FastDate tbDate, String partCode, double num, String cwCode, String srcNo) {
        EntityOne.open(this, LotNoDetailEntity.class,
                        new String[]{partCode,lotNo,tbNo,srcNo})
                .orElseInsert(item -> {
                    item.setCorpNo_(getCorpNo());
                    item.setPartCode_(partCode);
                    item.setLotNo_(lotNo);
                    item.setTBDate_(tbDate);
                    item.setTBNo_(tbNo);
                    item.setType_(LotNoDetailEntity.LotNoTypeEnum.出库);
                    item.setNum_(num);
                    item.setUsedNum_(0D);
                    item.setCWCode_(cwCode);
                    item.setFinal_(false);
                    item.setSrcNo_(srcNo);
                });
    }

    @Override
    public void updateNum_Status(String tbNo, String partCode, int status) throws WorkingException {
        // This document's detail rows for the part, each settled in turn below.
        EntityMany<LotNoDetailEntity> entityMany = EntityMany.open(this, LotNoDetailEntity.class,
                (SqlWhere sqlWhere) -> {
                    sqlWhere.eq("PartCode_", partCode)
                            .eq("TBNo_", tbNo);
                });
        for (LotNoDetailEntity item : entityMany) {
            String lotNo = item.getLotNo_();
            String srcNo = item.getSrcNo_();
            Datetime outDate = item.getTBDate_();

            // The final flag is set only for a positive status.
            item.setFinal_(status > 0);
            item.post();

            // Raises the used amount on the source document's row for this lot (`TBNo_` `srcNo`,
            // `Type_` 0) by the row quantity times status.
            EntityOne.open(this, LotNoDetailEntity.class,
                            (SqlWhere sqlWhere) -> {
                                sqlWhere.eq("PartCode_", partCode)
                                        .eq("LotNo_", lotNo)
                                        .eq("TBNo_", srcNo)
                                        .eq("Type_", 0);
                            })
                    .update(entity -> entity.setUsedNum_(entity.getUsedNum_() + (item.getNum_() * status)));

            // Lot total for this part and lot.
            EntityOne<LotNoTotalEntity> total = EntityOne.open(this, LotNoTotalEntity.class,
                    new String[]{partCode,lotNo});
            LotNoTotalEntity obj = total.get();
            obj.setOutNum_(obj.getOutNum_() + (item.getNum_() * status));
            // The outbound total must not exceed the inbound total once rounded at scale -4: in
            // 50, out 48 and a row of 3 at status 1 give -1, so it throws and the total is not
            // posted.
            if (Utils.roundTo(obj.getInNum_() - obj.getOutNum_(), -4) < 0)
                throw new WorkingException(String.format(Lang.as("商品 %s 扣减批号[%s]数量 %s 后将变成负数！"), partCode, lotNo, item.getNum_() * status));

            // Status 1 stamps this document as the lot's latest outbound.
            if (status == 1) {
                obj.setLastOutDate_(outDate);
                obj.setLastOutNo_(tbNo);
            } else {
                // For any other status, finds the most recent `Type_` 1 row of this part and lot
                // from another document (highest `UID_`, one row only).
                SqlText sql = SqlWhere.create(this, LotNoDetailEntity.class).eq("PartCode_", partCode)
                        .eq("LotNo_", lotNo)
                        .neq("TBNo_", tbNo)
                        .eq("Type_", 1)
                        .build();
                sql.add("order by UID_ desc");
                sql.setMaximum(1);
                LotNoDetailEntity detail = EntityOne.open(this, LotNoDetailEntity.class, sql).get();

                // When no other document has such a row, the last outbound date is cleared and the
                // number set empty.
                if (detail == null) {
                    obj.setLastOutDate_(null);
                    obj.setLastOutNo_("");
                } else {
                    obj.setLastOutDate_(detail.getTBDate_());
                    obj.setLastOutNo_(detail.getTBNo_());
                }
            }
            obj.post();
        }
    }
}
