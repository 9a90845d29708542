/*
 * Records lot-number detail rows for a document's lines, then later confirms or reverses them
 * against the lot totals. The UI hooks supply the page header, the form to return to, the service
 * that updates the document status and the line table name. save adds a row linked to a source lot
 * entry, which starts as not final. updateNum_Status then sets that row's final flag from the
 * status. It also moves the source row's used quantity and the lot total's outbound quantity
 * against the row's quantity, and it refuses any change that would leave the lot total negative.
 */
package com.sytenix.stock.forms.lotNo;

import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Handle;
import cn.cerc.db.core.Lang;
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

@Description("零售退货单批号实现类")
@Component
@Scope("prototype") // 使用多例模式
public class LotNo_AI extends Handle implements LotNoManager {

    public void setHeader(UIHeader header) {
        header.addLeftMenu("TFrmTranAI", Lang.as("零售退货单"));
        header.addLeftMenu("TFrmTranAI.modify", Lang.as("修改"));
        header.setPageTitle(Lang.as("选择批号"));
    }

    public String getFormId() {
        return "TFrmTranAI.modify";
    }

    public ServiceSign getServiceSign() {
        return TradeServices.TAppTranAI.update_status;
    }

    public String getTable() {
        return "tranb2";
    }

    /**
     * The key is part, lot, this document and the source number, so saving the same combination
     * again leaves the existing row untouched. Only a missing row is inserted, as an inbound entry
     * with nothing used and not yet final.
     */
    @Override
    public void save(String tbNo, String lotNo, FastDate tbDate, String partCode, double num, String cwCode,
                     String srcNo) {
        // 保存退货单批号
        EntityOne.open(this, LotNoDetailEntity.class, new String[]{partCode, lotNo, tbNo, srcNo}).orElseInsert(item -> {
            item.setCorpNo_(this.getCorpNo());
            item.setPartCode_(partCode);
            item.setLotNo_(lotNo);
            item.setTBDate_(tbDate);
            item.setTBNo_(tbNo);
            item.setType_(LotNoDetailEntity.LotNoTypeEnum.入库);
            item.setNum_(num);
            item.setUsedNum_(0.0);
            item.setCWCode_(cwCode);
            item.setFinal_(false);
            item.setSrcNo_(srcNo);
        });
    }

    /**
     * status serves both as the final flag (positive means final) and as a signed multiplier. With
     * status 1 and a row of Num_ 5, the source row's UsedNum_ and the total's OutNum_ each drop by
     * 5. With status -1 they each rise by 5.
     */
    public void updateNum_Status(String tbNo, String partCode, int status) throws WorkingException {
        // 退货单冲红需要扣减退货数量
        EntityMany<LotNoDetailEntity> entityMany = EntityMany.open(this, LotNoDetailEntity.class, (SqlWhere where) -> {
            where.eq("PartCode_", partCode).eq("TBNo_", tbNo);
        });
        for (LotNoDetailEntity item : entityMany) {
            String lotNo = item.getLotNo_();
            String srcNo = item.getSrcNo_();
            item.setFinal_(status > 0);
            item.post();
            // 回写来源批号的已用数量
            EntityOne.open(this, LotNoDetailEntity.class, new String[]{partCode, lotNo, srcNo}).update(entity -> {
                entity.setUsedNum_(entity.getUsedNum_() + item.getNum_() * status * -1);
            });
            EntityOne<LotNoTotalEntity> total = EntityOne.open(this, LotNoTotalEntity.class, new String[]{partCode,
                    lotNo});
            LotNoTotalEntity obj = total.get();
            obj.setOutNum_(obj.getOutNum_() + item.getNum_() * status * -1);
            // The balance is rounded to four decimals before the sign test, so floating-point
            // noise does not trip it. The message shows the signed quantity, Num_ times status.
            if (Utils.roundTo(obj.getInNum_() - obj.getOutNum_(), -4) < 0) {
                throw new WorkingException(String.format(Lang.as("商品 %s 扣减批号[%s]数量 %s 后将变成负数！"), partCode, lotNo,
                        item.getNum_() * status));
            }
            obj.post();
        }
    }

}
