/*
 * Carries one change of a product's in-making stock held by a department, from a book source such
 * as ProDayHB to DeptStockBook: the day, the department, and the quantities in, out and scrapped.
 * The setters return the object so calls can be chained.
 */
package site.diteng.common.stock.services.book;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;

/**
 * A change of a product's stock held by a department (in making), for DeptStockBook.
 */
public class DeptStockData {
    /**
     * Quantities left unset stay 0, and codes stay null.
     */
    private FastDate date;
    private String deptCode;
    private String partCode;
    private double inNum;
    private double outNum;
    private double srcapNum;

    public FastDate getDate() {
        return date;
    }

    public DeptStockData setDate(Datetime date) {
        // Only the day is kept, as a FastDate.
        this.date = date.toFastDate();
        return this;
    }

    public String getDeptCode() {
        return deptCode;
    }

    public DeptStockData setDeptCode(String deptCode) {
        this.deptCode = deptCode;
        return this;
    }

    public String getPartCode() {
        return partCode;
    }

    public DeptStockData setPartCode(String partCode) {
        this.partCode = partCode;
        return this;
    }

    public double getInNum() {
        return inNum;
    }

    public DeptStockData setInNum(double inNum) {
        this.inNum = inNum;
        return this;
    }

    public double getOutNum() {
        return outNum;
    }

    public DeptStockData setOutNum(double outNum) {
        this.outNum = outNum;
        return this;
    }

    public double getSrcapNum() {
        return srcapNum;
    }
}
