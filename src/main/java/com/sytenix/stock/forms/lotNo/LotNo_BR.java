/*
 * Records and settles batch-number stock movements for an inventory write-off document, as the
 * LotNoManager behind its batch-selection page. save inserts one outbound batch-detail row per
 * part, batch, document and source document if none exists yet. updateNum_Status then walks the
 * document's detail rows for one part and sets each row's finished flag. It adds each row's
 * quantity to the used count of the matching source batch detail and to the out count of the batch
 * total, throwing WorkingException when a balance would go below zero. The header, form id, table
 * name and service sign tie this handler to the write-off modify form.
 */
package com.sytenix.stock.forms.lotNo;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Handle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.ServerConfig;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.client.ServiceSign;

import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.sign.CsmServices;
import site.diteng.common.sign.StockServices;
import site.diteng.common.stock.entity.LotNoDetailEntity;
import site.diteng.common.stock.entity.LotNoTotalEntity;
import site.diteng.common.stock.lotNo.LotNoManager;

@Component
@Scope("prototype")
@Description("报损单批号实现类")
public class LotNo_BR extends Handle implements LotNoManager {
    /**
     * Only read to choose which service sign getServiceSign returns.
     */
    @Autowired
    private ServerConfig serverConfig;

    @Override
    public void setHeader(UIHeader header) {
        header.addLeftMenu("TFrmTranBR", Lang.as("库存报损单"));
        header.addLeftMenu("TFrmTranBR.modify", Lang.as("修改"));
        header.setPageTitle(Lang.as("选择批号"));
    }

    @Override
    public String getFormId() {
        return "TFrmTranBR.modify";
    }

    @Override
    public ServiceSign getServiceSign() {
        // Picks the CSM write-off status service when isCsmOriginal is true, otherwise the stock
        // service's; both are update_status calls.
        return serverConfig.isCsmOriginal() ? CsmServices.SvrTranBR.update_status : StockServices.TAppTranBR.update_status;
    }

    @Override
    public String getTable() {
        return "tranc2";
    }

    @Override
    public void save(String tbNo, String lotNo, FastDate tbDate, String partCode, double num, String cwCode, String srcNo) {
        // The four keys locate an existing detail row; when one exists it is left as it is, so
        // calling again with a different num does not change the stored quantity.
        EntityOne.open(this, LotNoDetailEntity.class, new String[]{partCode, lotNo, tbNo, srcNo})
                .orElseInsert(item -> {
                    item.setCorpNo_(this.getCorpNo());
                    item.setPartCode_(partCode);
                    item.setLotNo_(lotNo);
                    item.setTBDate_(tbDate);
                    item.setTBNo_(tbNo);
                    item.setType_(LotNoDetailEntity.LotNoTypeEnum.出库);
                    item.setNum_(num);
                    // UsedNum_ starts at 0 here; updateNum_Status adds to the used count of the
                    // source batch row, not of this row.
                    item.setUsedNum_(0.0);
                    item.setCWCode_(cwCode);
                    item.setFinal_(false);//当不确定批号单是否已完成时，此时将批号单状态修改为未完成
                    item.setSrcNo_(srcNo);
                });
    }

    /**
     * status is both the finished flag (any positive value) and a multiplier on each row's
     * quantity: 1 adds the quantity to the used and out counts, -1 takes it back, and any value
     * other than 1 recomputes the last outbound document.
     */
    @Override
    public void updateNum_Status(String tbNo, String partCode, int status) throws WorkingException {
        // Loads this document's own detail rows for the part; each names one batch consumed by the
        // write-off.
        EntityMany<LotNoDetailEntity> entityMany = EntityMany.open(this, LotNoDetailEntity.class, (where) -> {
            where.eq("PartCode_", partCode).eq("TBNo_", tbNo);
        });
        //锁定入库批号信息
        List<String> lotNos = entityMany.stream().map((item) -> {
            return item.getLotNo_();
        }).distinct().collect(Collectors.toList());
        // Both stay null only when the document has no rows for the part, and then the loop below
        // does not run.
        EntityMany<LotNoDetailEntity> detailMany = null;
        EntityMany<LotNoTotalEntity> totalMany = null;
        if (!Utils.isEmpty(lotNos)) {
            detailMany = EntityMany.open(this, LotNoDetailEntity.class, (where) -> {
                where.eq("PartCode_", partCode).in("LotNo_", lotNos);
            });
            totalMany = EntityMany.open(this, LotNoTotalEntity.class, (where) -> {
                where.eq("PartCode_", partCode).in("LotNo_", lotNos);
            });
        }
        for (LotNoDetailEntity item : entityMany) {
            String lotNo = item.getLotNo_();
            String srcNo = item.getSrcNo_();
            Datetime outDate = item.getTBDate_();
            item.setFinal_(status > 0);
            item.post();

            //更新批号明细，已出数量
            if (detailMany != null && detailMany.dataSet().locate("LotNo_;TBNo_;Type_", lotNo, srcNo, 0)) {
                // locate matched the source row: same batch, TBNo_ equal to this row's srcNo and
                // Type_ 0; recNo() is 1-based, hence the minus one to index the entity list.
                LotNoDetailEntity objdetail = detailMany.get(detailMany.dataSet().recNo() - 1);
                // Remaining = Num_ - UsedNum_ - qty*status, rounded to 4 decimals so float noise
                // such as -0.00001 counts as zero; e.g. Num_ 10, UsedNum_ 7, qty 5, status 1 gives
                // -2 and throws.
                if (Utils.roundTo(objdetail.getNum_() - objdetail.getUsedNum_() - item.getNum_() * status, -4) < 0) {
                    throw new WorkingException(String.format(Lang.as("商品 %s 扣减批号[%s]数量 %s 后将变成负数！"), partCode, lotNo, item.getNum_() * status));
                }
                objdetail.setUsedNum_(objdetail.getUsedNum_() + item.getNum_() * status);
                objdetail.post();
            } else {
                throw new WorkingException(String.format(Lang.as("单据 %s 的批号 %s 不存在！"), srcNo, lotNo));
            }
            if (totalMany != null && totalMany.dataSet().locate("LotNo_", lotNo)) {
                LotNoTotalEntity obj = totalMany.get(totalMany.dataSet().recNo() - 1);
                // OutNum_ is raised before the check, e.g. InNum_ 20, OutNum_ 18, qty 3 gives -1
                // and throws.
                obj.setOutNum_(obj.getOutNum_() + item.getNum_() * status);
                if (Utils.roundTo(obj.getInNum_() - obj.getOutNum_(), -4) < 0) {
                    throw new WorkingException(String.format(Lang.as("商品 %s 扣减批号[%s]数量 %s 后将变成负数！"), partCode, lotNo, item.getNum_() * status));
                }
                if (status == 1) {
                    //完工标记时，更新最后一次出货单号、日期
                    obj.setLastOutDate_(outDate);
                    obj.setLastOutNo_(tbNo);
                } else {
                    //取消完工标记时
                    Optional<LotNoDetailEntity> detail = detailMany.stream().filter((f) -> {
                        // Candidates are outbound rows of the same batch from other documents, and
                        // the highest UID_ counts as the latest; detailMany is non-null here
                        // because totalMany is only opened together with it.
                        return f.getLotNo_().equals(lotNo) && !f.getTBNo_().equals(tbNo) && f.getType_() == LotNoDetailEntity.LotNoTypeEnum.出库;
                    }).max(Comparator.comparing(LotNoDetailEntity::getUID_));
                    // With no other outbound row, the last-out date and number are cleared.
                    if (detail.isEmpty()) {
                        obj.setLastOutDate_(null);
                        obj.setLastOutNo_("");
                    } else {
                        obj.setLastOutDate_(detail.get().getTBDate_());
                        obj.setLastOutNo_(detail.get().getTBNo_());
                    }
                }
                obj.post();
            } else {
                throw new WorkingException(String.format(Lang.as("批号 %s 不存在！"), lotNo));
            }
        }
    }
}
