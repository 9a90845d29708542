package site.diteng.common.ord.other;

/**
 * A product picked on the product selection page, with its quantity.
 */
public class ShopRecord {
    private final String partCode;
    private final double num;

    public ShopRecord(String partCode, double num) {
        this.partCode = partCode;
        this.num = num;
    }

    public String getPartCode() {
        return partCode;
    }

    public double getNum() {
        return num;
    }
}
