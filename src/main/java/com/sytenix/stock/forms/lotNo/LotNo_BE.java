/*
 * Manages lot numbers for the document lines stored in table tranb2. It supplies the same header,
 * form id, service and table name as the page-based version, but has no selection page of its own.
 * save inserts an outbound lot detail row once per key. updateNum_Status marks a document's rows
 * final or not and moves their quantities onto the source lot rows and the lot totals. Unlike the
 * tranb1 version, it has no plugins and no balance check on the source row.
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
import site.diteng.common.sign.TradeServices;
import site.diteng.common.stock.entity.LotNoDetailEntity;
import site.diteng.common.stock.entity.LotNoTotalEntity;
import site.diteng.common.stock.lotNo.LotNoManager;

@Description("零售单批号实现类")
@Component
@Scope("prototype")
public class LotNo_BE extends Handle implements LotNoManager {

    public void setHeader(UIHeader header) {
        header.addLeftMenu("TFrmTranBE", Lang.as("零售单"));
        header.addLeftMenu("TFrmTranBE.modify", Lang.as("修改"));
        header.setPageTitle(Lang.as("选择批号"));
    }

    public String getFormId() {
        return "TFrmTranBE.modify";
    }

    public ServiceSign getServiceSign() {
        return TradeServices.TAppTranBE.update_status;
    }

    public String getTable() {
        return "tranb2";
    }

    @Override
    public void save(String tbNo, String lotNo, FastDate tbDate, String partCode, double num, String cwCode, String srcNo) {
        EntityOne.open(this, LotNoDetailEntity.class, partCode, lotNo, tbNo, srcNo).orElseInsert(item -> {
            item.setCorpNo_(this.getCorpNo());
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

    /**
     * The rows are filtered only by part and document number. status multiplies each row's Num_:
     * for example, Num_ 2 with status 1 adds 2, and with status -1 removes 2. status > 0 sets
     * Final_.
     */
    public void updateNum_Status(String tbNo, String partCode, int status) throws WorkingException {
        EntityMany<LotNoDetailEntity> entityMany = EntityMany.open(this, LotNoDetailEntity.class,
                sqlWhere -> sqlWhere.eq("PartCode_", partCode).eq("TBNo_", tbNo));
        for (LotNoDetailEntity item : entityMany) {
            String lotNo = item.getLotNo_();
            String srcNo = item.getSrcNo_();
            Datetime outDate = item.getTBDate_();
            item.setFinal_(status > 0);
            item.post();
            // The source row is opened by the key (partCode, lotNo, srcNo), and its UsedNum_ is
            // changed without a balance check. Only the lot total below is validated.
            EntityOne.open(this, LotNoDetailEntity.class, partCode, lotNo, srcNo).update(entity
                    -> entity.setUsedNum_(entity.getUsedNum_() + item.getNum_() * status));

            // 库存记录出库
            EntityOne<LotNoTotalEntity> total = EntityOne.open(this,
                    LotNoTotalEntity.class, partCode, lotNo);
            LotNoTotalEntity obj = total.get();
            obj.setOutNum_(obj.getOutNum_() + item.getNum_() * status);
            // For example, InNum_ 5 and an OutNum_ of 4 raised by 2 gives -1. That throws
            // WorkingException before the total is posted.
            if (Utils.roundTo(obj.getInNum_() - obj.getOutNum_(), -4) < 0) {
                throw new WorkingException(String.format(Lang.as("商品 %s 扣减批号[%s]数量 %s 后将变成负数！"),
                        partCode, lotNo, item.getNum_() * status));
            }
            // Posting records this document as the lot's last outbound. Any other status looks up
            // the newest outbound row of another document by UID_, or clears the fields if none
            // exists.
            if (status == 1) {
                obj.setLastOutDate_(outDate);
                obj.setLastOutNo_(tbNo);
            } else {
                // 取其它单据中UID最大的出库记录
                SqlText sql = SqlWhere.create(this, LotNoDetailEntity.class)
                        .eq("PartCode_", partCode)
                        .eq("LotNo_", lotNo)
                        .neq("TBNo_", tbNo)
                        .eq("Type_", 1)
                        .build();
                sql.add("order by UID_ desc");
                sql.setMaximum(1);
                LotNoDetailEntity detail = EntityOne.open(this, LotNoDetailEntity.class, sql).get();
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
