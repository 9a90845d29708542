/*
 * Spreads a changed line quantity over the lot-number detail rows of one document before the stock
 * documents are updated. The constructor loads all LotNoDetailEntity rows whose TBNo_ is the
 * document number. check reassigns quantities among the rows that point to a source document,
 * limited by what each source still has free. For AH documents, it also copies the new quantity
 * onto the inbound rows. getCache memoises single-row lookups for the object's lifetime.
 */
package com.sytenix.stock.forms.lotNo;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidateException;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import site.diteng.common.stock.entity.LotNoDetailEntity;

// 统一处理子表的批号数量修改，用于下一步对出入库单的修改时用
public class LotNoChangeNum {

    private IHandle handle;
    /**
     * Set this through isAH before calling check: it makes check use SrcCWCode_ instead of CWCode_
     * as the warehouse and turns on the inbound sync.
     */
    private boolean isAH = false;// 是否为AH单据
    // 缓存，用于检查批号可用量时判断使用数量
    Map<String, Optional<LotNoDetailEntity>> lotCache = new HashMap<>();
    private EntityMany<LotNoDetailEntity> scanLotNo;

    public LotNoChangeNum(IHandle handle, String tbNo) {
        this.handle = handle;
        this.scanLotNo = EntityMany.open(handle, LotNoDetailEntity.class,
                where -> where.eq("TBNo_", tbNo));
    }

    public LotNoChangeNum isAH(boolean isAH) {
        this.isAH = isAH;
        return this;
    }

    // 获取缓存
    public Optional<LotNoDetailEntity> getCache(String partCode, String lotNo, String tbNo, String srcNo, String cwCode) {
        // The key joins the parts with backticks and skips the source segment when srcNo is empty,
        // so ("P1","L1","T1","","W1") gives "P1`L1`T1`W1". The query drops the SrcNo_ filter in
        // the same case.
        boolean hasSrcNo = Utils.isEmpty(srcNo) ? false : true;
        StringBuilder key = new StringBuilder();
        key.append(partCode).append("`").append(lotNo).append("`").append(tbNo)
                .append("`");
        if (hasSrcNo)
            key.append(srcNo).append("`");
        key.append(cwCode).toString();
        // 查询缓存是否有值
        if (!lotCache.containsKey(key.toString())) {
            var open = EntityOne.open(handle, LotNoDetailEntity.class, where -> {
                where.eq("PartCode_", partCode).eq("LotNo_", lotNo).eq("TBNo_", tbNo);
                if (hasSrcNo)
                    where.eq("SrcNo_", srcNo);
                where.eq("CWCode_", cwCode);
            });
            // A miss is cached as an empty Optional, so a row that is not found is not queried
            // again.
            lotCache.put(key.toString(), Optional.ofNullable(open.get()));
        }
        return lotCache.get(key.toString());
    }

    // 检查批号可用量
    public void check(DataRow data) throws DataException {

        var lotNo = data.getString("LotNo_");
        var partCode = data.getString("PartCode_");
        var cwCode = data.getString(isAH ? "SrcCWCode_" : "CWCode_");
        // 新数量
        var newNum = data.getDouble("Num_");
        // 修改数量
        var changeNum = data.getDouble("Num_");

        // 非有批号的记录不处理
        if (Utils.isEmpty(lotNo))
            return;

        // 单据无批号数据，跳过处理
        if (this.scanLotNo.isEmpty())
            return;

        // 找出修改的数据记录行
        // 同一个单据商品内的批号不同，可能存在修改多条记录的情况
        var list = this.scanLotNo.stream()
                .filter(lotItem -> partCode.equals(lotItem.getPartCode_()) && lotNo.equals(lotItem.getLotNo_())
                        && cwCode.equals(lotItem.getCWCode_()) && !Utils.isEmpty(lotItem.getSrcNo_()))
                .toList();

        // Each source row is looked up by passing the item's SrcNo_ as the document number and an
        // empty source number, so no SrcNo_ filter applies. A missing source row aborts the check.
        for (var item : list) {
            // 找出原批号关联的出入库明细，并进行相加，做对比
            var srcDetail = getCache(partCode, lotNo, item.getSrcNo_(), "", cwCode)
                    .orElseThrow(() -> new DataQueryException(Lang.as("找不到批号明细，无法修改！")));
            double outNum = Utils
                    .roundTo(srcDetail.getNum_() - srcDetail.getUsedNum_(), -4);
            // 这里修改出库的对应数量就行，如果存在批号相加超库存情况全部交给最后的检查方法处理
            // 判断入库数量是否大于可用量
            if (changeNum > outNum) {
                // 这里暂时把原本的值改为出库数量，便于修改无论是入库还是出库单，最终都能传递数量到检查批号流程中去
                item.setNum_(outNum);
                changeNum -= outNum;
            } else {
                item.setNum_(changeNum);
                changeNum = 0.00d;
            }

            // Each row is posted as soon as it is assigned, so rows handled before a failure are
            // already written.
            this.scanLotNo.post(item);
        }

        // 仍有未分配的数量时，批号可用量不足
        DataValidateException.stopRun(
                String.format(Lang.as("商品[%s]数量修改失败，原因：批号[%s] 扣减数量%s后将变为负数！"), partCode, lotNo,
                        newNum),
                changeNum > 0.00d);

        // Inbound rows at the target warehouse TarCWCode_ receive the full new quantity rather
        // than a split.
        if (isAH) {
            // 这里针对调拨入库单的数量修改时，入库单位数量同步修改
            this.scanLotNo.stream()
                    .filter(lotItem -> {
                        return partCode.equals(lotItem.getPartCode_()) && lotNo.equals(lotItem.getLotNo_())
                                && data.getString("TarCWCode_").equals(lotItem.getCWCode_()) &&
                                lotItem.getType_() == LotNoDetailEntity.LotNoTypeEnum.入库;
                    })
                    .forEach(lotItem -> {
                        lotItem.setNum_(newNum);
                        this.scanLotNo.post(lotItem);
                    });
        }
    }

}
