package site.diteng.common.stock.bo;

import cn.cerc.db.core.FastDate;

/**
 * A stock change of one product in one warehouse, for the stock books.
 */
public class StockData {
    private FastDate date;
    private String partCode;
    private String cwCode;
    /** Change of the stock quantity. */
    private double stock;
    /** Quantity and amount of the change booked as an adjustment. */
    private double adjuNum;
    private double adjuAmount;

    public FastDate getDate() {
        return date;
    }

    public StockData setDate(FastDate date) {
        this.date = date;
        return this;
    }

    public String getPartCode() {
        return partCode;
    }

    public StockData setPartCode(String partCode) {
        this.partCode = partCode;
        return this;
    }

    public String getCwCode() {
        return cwCode;
    }

    public StockData setCwCode(String cwCode) {
        this.cwCode = cwCode;
        return this;
    }

    public double getStock() {
        return stock;
    }

    public StockData setStock(double stock) {
        this.stock = stock;
        return this;
    }

    public double getAdjuNum() {
        return adjuNum;
    }

    public StockData setAdjuNum(double adjuNum) {
        this.adjuNum = adjuNum;
        return this;
    }

    public double getAdjuAmount() {
        return adjuAmount;
    }

    public StockData setAdjuAmount(double adjuAmount) {
        this.adjuAmount = adjuAmount;
        return this;
    }
}
