/*
 * Records lot-number usage for the TFrmTranBG pages and settles it against stock. `save` adds one
 * outbound detail row for each part, lot, document and source document. `updateNum_Status` later
 * marks those rows final or not. It pushes each row's quantity, scaled by status, into the source
 * document's lot row and into the lot total, keeps both from going negative and refreshes the
 * lot's last outbound date and number. Detail and total rows are read in bulk first and then
 * matched in memory.
 */
package com.sytenix.stock.forms.lotNo;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Handle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.client.ServiceSign;

import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.sign.TradeServices;
import site.diteng.common.stock.entity.LotNoDetailEntity;
import site.diteng.common.stock.entity.LotNoTotalEntity;
import site.diteng.common.stock.lotNo.LotNoManager;

@Description("进货退回单批号实现类")
@Component
@Scope("prototype")
public class LotNo_BG extends Handle implements LotNoManager {

    @Override
    public void setHeader(UIHeader header) {
        header.addLeftMenu("TFrmTranBG", Lang.as("进货退回单"));
        header.addLeftMenu("TFrmTranBG.modify", Lang.as("修改"));
        header.setPageTitle(Lang.as("选择批号"));
    }

    @Override
    public String getFormId() {
        return "TFrmTranBG.modify";
    }

    @Override
    public ServiceSign getServiceSign() {
        return TradeServices.TAppTranBG.update_status;
    }

    @Override
    public String getTable() {
        return "trana2";
    }

    @Override
    public void save(String tbNo, String lotNo, FastDate tbDate, String partCode, double num, String cwCode, String srcNo) {
        // Looks the row up by part, lot, document and source document; the callback fills a new 出库
        // row (nothing used yet, `Final_` false) only when no row matches, so saving the same key
        // twice adds no second row.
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
        // Every lot detail row this document holds for the part; these are the rows whose
        // quantities get applied.
        EntityMany<LotNoDetailEntity> entityMany = EntityMany.open(this, LotNoDetailEntity.class,
                (SqlWhere sqlWhere) -> {
                    sqlWhere.eq("PartCode_", partCode)
                            .eq("TBNo_", tbNo);
                });
        // Distinct lot numbers let one query each fetch all the detail and total rows the loop
        // needs.
        List<String> lotNos = entityMany.stream().map(m -> m.getLotNo_()).distinct().collect(Collectors.toList());

        EntityMany<LotNoDetailEntity> detailMany = null;
        EntityMany<LotNoTotalEntity> totalMany = null;
        // The bulk sets stay null only when the document has no rows for the part, and then the
        // loop below does nothing.
        if (!Utils.isEmpty(lotNos)) {
            detailMany = EntityMany.open(this, LotNoDetailEntity.class,
                    (SqlWhere sqlWhere) -> {
                        sqlWhere.eq("PartCode_", partCode)
                                .in("LotNo_", lotNos);
                    });
            totalMany = EntityMany.open(this, LotNoTotalEntity.class,
                    (SqlWhere sqlWhere) -> {
                        sqlWhere.eq("PartCode_", partCode)
                                .in("LotNo_", lotNos);
                    });
        }

        for (LotNoDetailEntity item : entityMany) {
            String lotNo = item.getLotNo_();
            String srcNo = item.getSrcNo_();
            Datetime outDate = item.getTBDate_();

            // `Final_` follows the sign of status: a positive status marks the row final, while
            // zero or a negative status clears it.
            item.setFinal_(status > 0);
            item.post();

            // Finds the source document's row for this lot (`TBNo_` equals `srcNo`, `Type_` 0); a
            // miss ends in the error thrown at the bottom of the loop.
            if (detailMany != null && detailMany.dataSet().locate("LotNo_;TBNo_;Type_", new Object[]{lotNo, srcNo, 0})) {
                // `recNo` counts from 1 while `get` indexes from 0, hence the minus one.
                LotNoDetailEntity objdetail = detailMany.get(detailMany.dataSet().recNo() - 1);
                // The source row's remaining quantity must not drop below zero: `Num_` 10 and
                // `UsedNum_` 4 with a row of 5 at status 1 leave 1 and pass, while a row of 7
                // leaves -3 and throws before the source row is changed.
                if (Utils.roundTo(objdetail.getNum_() - objdetail.getUsedNum_() - (item.getNum_() * status), -4) < 0)
                    throw new WorkingException(String.format(Lang.as("商品 %s 扣减批号[%s]数量 %s 后将变成负数！"), partCode, lotNo, item.getNum_() * status));

                objdetail.setUsedNum_(objdetail.getUsedNum_() + (item.getNum_() * status));
                objdetail.post();

                if (totalMany != null
                        && totalMany.dataSet().locate("LotNo_", new Object[]{lotNo})) {
                    LotNoTotalEntity obj = totalMany.get(totalMany.dataSet().recNo() - 1);
                    // `OutNum_` moves by the same signed amount; `InNum_` 100 and `OutNum_` 95
                    // plus 8 leave -3 and throw.
                    obj.setOutNum_(obj.getOutNum_() + (item.getNum_() * status));
                    if (Utils.roundTo(obj.getInNum_() - obj.getOutNum_(), -4) < 0)
                        throw new WorkingException(String.format(Lang.as("商品 %s 扣减批号[%s]数量 %s 后将变成负数！"), partCode, lotNo, item.getNum_() * status));

                    // Status 1 makes this document the lot's latest outbound; any other status
                    // recomputes it from the other documents.
                    if (status == 1) {
                        obj.setLastOutDate_(outDate);
                        obj.setLastOutNo_(tbNo);
                    } else {
                        // Searches the bulk-loaded rows for this lot's 出库 rows from other
                        // documents and keeps the highest `UID_`; when there is none, the last
                        // outbound fields are cleared.
                        Optional<LotNoDetailEntity> detail = detailMany.stream().filter(f -> f.getLotNo_().equals(lotNo) && !f.getTBNo_().equals(tbNo) && f.getType_() == LotNoDetailEntity.LotNoTypeEnum.出库)
                                .max(Comparator.comparing(LotNoDetailEntity::getUID_));
                        if (detail.isEmpty()) {
                            obj.setLastOutDate_(null);
                            obj.setLastOutNo_("");
                        } else {
                            obj.setLastOutDate_(detail.get().getTBDate_());
                            obj.setLastOutNo_(detail.get().getTBNo_());
                        }
                    }
                    obj.post();
                } else
                    throw new WorkingException(String.format(Lang.as("批号 %s 不存在！"), lotNo));

            } else
                throw new WorkingException(String.format(Lang.as("单据 %s 的批号 %s 不存在！"), srcNo, lotNo));
        }
    }
}
