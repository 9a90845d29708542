package com.sytenix.stock.services;

import cn.cerc.mis.core.CustomService;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.utils.JdbcTools;

/**
 * Counts again what was picked of an order's materials list (MakeListB.TakeNum_): per material, the
 * quantity of the confirmed production pickings (BA) made for the order, as UpdateMakeList adds it.
 */
public class ResetMakeList {
    private final CustomService owner;
    private String ordNo;

    public ResetMakeList(CustomService owner) {
        this.owner = owner;
    }

    public void setOrdNo(String ordNo) {
        this.ordNo = ordNo;
    }

    public void reset() {
        // Every material line of the order is set, not just the changed ones. ifnull gives 0 where
        // no confirmed BA line matches. The parameters follow the ? order: TB_, then CorpNo_, then
        // OrdNo_. If ordNo was never set, no line matches.
        JdbcTools.execute(owner, "update MakeListB m set m.TakeNum_=ifnull((select sum(b.Num_) from TranC2H h"
                + " inner join TranC2B b on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_ where h.CorpNo_=m.CorpNo_"
                + " and h.TB_=? and h.Status_=1 and b.OrdNo_=m.OrdNo_ and b.PartCode_=m.PartCode_),0)"
                + " where m.CorpNo_=? and m.OrdNo_=?", TBType.BA.name(), owner.getCorpNo(), ordNo);
    }
}
