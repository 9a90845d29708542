package site.diteng.common.stock.services.book;

import cn.cerc.db.core.Datetime;

/**
 * A task of a cloud warehouse still to be done: a product's quantity to come in or go out of the
 * warehouse, for CsmStockTaskDetail.
 */
public class CsmTaskData {
    private final Datetime date;
    private final String partCode;
    private final String cwCode;
    private final double inNum;
    private final double outNum;

    /**
     * CsmApplySource sets one of inNum and outNum to zero. The values never change once built.
     */
    public CsmTaskData(Datetime date, String partCode, String cwCode, double inNum, double outNum) {
        this.date = date;
        this.partCode = partCode;
        this.cwCode = cwCode;
        this.inNum = inNum;
        this.outNum = outNum;
    }

    public Datetime getDate() {
        return date;
    }

    public String getPartCode() {
        return partCode;
    }

    public String getCwCode() {
        return cwCode;
    }

    public double getInNum() {
        return inNum;
    }

    public double getOutNum() {
        return outNum;
    }
}
