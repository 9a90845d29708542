package site.diteng.common.ord.other;

/**
 * A product picked on the product selection page, with its quantity.
 */
public class ShopRecord {
    private final String partCode;
    private final double num;
    /** A line given free of charge. */
    private final boolean free;

    public ShopRecord(String partCode, double num) {
        // A picked product is charged unless it is stated to be free.
        this(partCode, num, false);
    }

    public ShopRecord(String partCode, double num, boolean free) {
        this.partCode = partCode;
        this.num = num;
        this.free = free;
    }

    public String getPartCode() {
        return partCode;
    }

    public double getNum() {
        return num;
    }
}
