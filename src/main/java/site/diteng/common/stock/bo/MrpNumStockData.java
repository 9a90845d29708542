/*
 * Carries one change to a product's MRP quantities, passed in a book's item list.
 * StockTotalBook.update sends each such item to updateMrp, which adds the five quantities onto the
 * product's PartStock row (OrdNum_, PurNum_, MakeNum_, PlanNum_, PickNum_) and creates the row
 * when it is missing. The quantities are deltas, so a negative value lowers the stored one. An
 * item whose five quantities are all zero writes nothing. Every setter returns the object, so a
 * change can be built in one chained expression.
 */
package site.diteng.common.stock.bo;

import cn.cerc.db.core.Datetime;

/**
 * A change of the quantities a product has on order, on purchase, in making, planned and to be
 * picked in one warehouse, for the MRP books.
 */
public class MrpNumStockData {
    private Datetime date;
    private String partCode;
    private String cwCode;
    /**
     * A quantity left at its default of 0 leaves the stored value unchanged, since the book adds
     * it on.
     */
    private double ordNum;
    private double purNum;
    private double makeNum;
    private double planNum;
    private double pickNum;

    public Datetime getDate() {
        return date;
    }

    public MrpNumStockData setDate(Datetime date) {
        this.date = date;
        return this;
    }

    public String getPartCode() {
        return partCode;
    }

    public MrpNumStockData setPartCode(String partCode) {
        this.partCode = partCode;
        return this;
    }

    public String getCwCode() {
        return cwCode;
    }

    public MrpNumStockData setCwCode(String cwCode) {
        this.cwCode = cwCode;
        return this;
    }

    public double getOrdNum() {
        return ordNum;
    }

    public MrpNumStockData setOrdNum(double ordNum) {
        this.ordNum = ordNum;
        return this;
    }

    public double getPurNum() {
        return purNum;
    }

    public MrpNumStockData setPurNum(double purNum) {
        this.purNum = purNum;
        return this;
    }

    public double getMakeNum() {
        return makeNum;
    }

    public MrpNumStockData setMakeNum(double makeNum) {
        this.makeNum = makeNum;
        return this;
    }

    public double getPlanNum() {
        return planNum;
    }

    public MrpNumStockData setPlanNum(double planNum) {
        this.planNum = planNum;
        return this;
    }

    public double getPickNum() {
        return pickNum;
    }

    public MrpNumStockData setPickNum(double pickNum) {
        this.pickNum = pickNum;
        return this;
    }
}
