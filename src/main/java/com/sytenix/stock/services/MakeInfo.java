package com.sytenix.stock.services;

import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.CustomService;

/**
 * The quantities of an order line in making: how much is to be made (MakeNum_) and how much of it
 * is taken in already (InNum_); 0 for a line that is not found.
 */
public class MakeInfo extends CustomService {
    private final MysqlQuery cdsOrd;
    private String ordNo;

    public MakeInfo(CustomService owner) {
        super();
        super.init(owner, true);
        cdsOrd = new MysqlQuery(this);
    }

    public double getMakeNum(String ordNo, int ordIt) {
        // An order line that is not found counts as 0, not as an error.
        return locate(ordNo, ordIt) ? cdsOrd.getDouble("MakeNum_") : 0;
    }

    public double getInNum(String ordNo, int ordIt) {
        return locate(ordNo, ordIt) ? cdsOrd.getDouble("InNum_") : 0;
    }

    private boolean locate(String ordNo, int ordIt) {
        // An empty order number gives 0 without a query and keeps the order already read.
        if (Utils.isEmpty(ordNo))
            return false;
        // the lines of one order are read once for all the document's lines of it
        if (!ordNo.equals(this.ordNo)) {
            cdsOrd.clear();
            cdsOrd.add("select It_,MakeNum_,InNum_ from %s", "OrdB");
            cdsOrd.addWhere().eq("CorpNo_", getCorpNo()).eq("TBNo_", ordNo).build();
            cdsOrd.openReadonly();
            // Set only after the read, so the next call for this order reuses the rows. Changes to
            // OrdB made later are not seen by this object.
            this.ordNo = ordNo;
        }
        return cdsOrd.locate("It_", ordIt);
    }
}
