package com.sytenix.stock.services;

import cn.cerc.db.core.IHandle;
import site.diteng.common.admin.utils.JdbcTools;

/**
 * The materials list of a production order (MakeListB): what each product of the order needs
 * (NeedNum_) and how much of it was picked (TakeNum_).
 */
public class UpdateMakeList {
    private final IHandle handle;
    private String ordNo;

    public UpdateMakeList(IHandle handle) {
        this.handle = handle;
    }

    /**
     * This must be set before update(). A null order number matches no row in SQL.
     */
    public void setOrdNo(String ordNo) {
        this.ordNo = ordNo;
    }

    /** Adds num to the picked quantity of the material partCode of the order. */
    public void update(String partCode, double num) {
        // num is added, so a negative num reduces the picked quantity. A material missing from the
        // list changes nothing.
        JdbcTools.execute(handle, "update MakeListB set TakeNum_=TakeNum_+? where CorpNo_=? and OrdNo_=? "
                + "and PartCode_=?", num, handle.getCorpNo(), ordNo, partCode);
    }

    /** Adds num to the picked quantity of the material partCode of the order's line ordIt. */
    public void update(int ordIt, String partCode, double num) {
        // This narrows the update to one order line when the same material appears on several
        // lines.
        JdbcTools.execute(handle, "update MakeListB set TakeNum_=TakeNum_+? where CorpNo_=? and OrdNo_=? "
                + "and OrdIt_=? and PartCode_=?", num, handle.getCorpNo(), ordNo, ordIt, partCode);
    }
}
