package site.diteng.common.stock.bo;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;

/**
 * A stock change of one product in one warehouse, for the stock books.
 */
public class StockData {
    /**
     * Only the day is kept. setDate drops the time, and a null Datetime fails there.
     */
    private FastDate date;
    private String partCode;
    private String cwCode;
    /** Change of the stock quantity. */
    private double stock;
    /** Quantity and amount of the change booked as taken in (completion receipts). */
    private double inNum;
    /**
     * Every quantity and amount here is a change. StockDetailBook adds each one to the month's
     * StockNum row, so a zero leaves that column as it is.
     */
    private double inAmount;
    /** Quantity and amount of the change booked as a return to the supplier. */
    private double inRetNum;
    private double inRetAmount;
    /** Quantity and amount of the change booked as a return from the customer. */
    private double outRetNum;
    private double outRetAmount;
    /** Quantity and amount of the change booked as an adjustment. */
    private double adjuNum;
    private double adjuAmount;
    /** Quantity and amount of the change booked as a loss. */
    private double brNum;
    private double brAmount;
    /** Quantity and amount of the change booked as an issue (picking, sale). */
    private double outNum;
    private double outAmount;
    /** Quantity and amount of the change booked as a transfer. */
    private double ahNum;
    private double ahAmount;
    /** Quantity and amount of the change booked as an assembly or disassembly. */
    private double alNum;
    private double alAmount;

    public FastDate getDate() {
        return date;
    }

    public StockData setDate(Datetime date) {
        this.date = date.toFastDate();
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

    /**
     * Signed: positive for stock in, negative for stock out. The kind fields keep their own sign.
     * An issue of 5 gives stock -5 and outNum 5. A material return of 5 gives stock 5 and outNum
     * -5. A transfer of 5 gives ahNum -5 at the source and 5 at the target. StockTotalBook skips
     * an item whose stock is 0, whatever its other fields hold.
     */
    public StockData setStock(double stock) {
        this.stock = stock;
        return this;
    }

    public double getInNum() {
        return inNum;
    }

    /**
     * StockTotalBook treats inNum > 0 as an intake. It then moves LastInDate_, and with inAmount >
     * 0 it sets the purchase price to inAmount / inNum (120 over 10 gives 12).
     */
    public StockData setInNum(double inNum) {
        this.inNum = inNum;
        return this;
    }

    public double getInAmount() {
        return inAmount;
    }

    public StockData setInAmount(double inAmount) {
        this.inAmount = inAmount;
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

    public double getBrNum() {
        return brNum;
    }

    public StockData setBrNum(double brNum) {
        this.brNum = brNum;
        return this;
    }

    public double getBrAmount() {
        return brAmount;
    }

    public StockData setBrAmount(double brAmount) {
        this.brAmount = brAmount;
        return this;
    }

    public double getAhNum() {
        return ahNum;
    }

    public StockData setAhNum(double ahNum) {
        this.ahNum = ahNum;
        return this;
    }

    public double getAhAmount() {
        return ahAmount;
    }

    public StockData setAhAmount(double ahAmount) {
        this.ahAmount = ahAmount;
        return this;
    }

    public double getOutNum() {
        return outNum;
    }

    public StockData setOutNum(double outNum) {
        this.outNum = outNum;
        return this;
    }

    public double getOutAmount() {
        return outAmount;
    }

    public StockData setOutAmount(double outAmount) {
        this.outAmount = outAmount;
        return this;
    }

    public double getAlNum() {
        return alNum;
    }

    public StockData setAlNum(double alNum) {
        this.alNum = alNum;
        return this;
    }

    public double getAlAmount() {
        return alAmount;
    }

    public StockData setAlAmount(double alAmount) {
        this.alAmount = alAmount;
        return this;
    }

    public double getInRetNum() {
        return inRetNum;
    }

    public StockData setInRetNum(double inRetNum) {
        this.inRetNum = inRetNum;
        return this;
    }

    public double getInRetAmount() {
        return inRetAmount;
    }

    public StockData setInRetAmount(double inRetAmount) {
        this.inRetAmount = inRetAmount;
        return this;
    }

    public double getOutRetNum() {
        return outRetNum;
    }

    public StockData setOutRetNum(double outRetNum) {
        this.outRetNum = outRetNum;
        return this;
    }

    public double getOutRetAmount() {
        return outRetAmount;
    }

    public StockData setOutRetAmount(double outRetAmount) {
        this.outRetAmount = outRetAmount;
        return this;
    }
}
