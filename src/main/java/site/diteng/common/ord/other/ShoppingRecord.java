package site.diteng.common.ord.other;

/**
 * The user's draft document of a type that picked products go to (the shopping bag).
 */
public class ShoppingRecord {
    private final String tb;
    private final String tbNo;

    /**
     * Both values are fixed at creation; another draft needs a new record.
     */
    public ShoppingRecord(String tb, String tbNo) {
        this.tb = tb;
        this.tbNo = tbNo;
    }

    /** The document type. */
    public String getTb() {
        return tb;
    }
}
