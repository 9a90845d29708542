package site.diteng.common.trade.queue.data;

/**
 * A document whose confirmation (status 1) or cancellation (status 0) changes cost prices.
 */
public class CostPriceData {
    private String tbNo;
    private int status;

    /**
     * No-argument constructor, for creating the object from its class (see
     * QueueCostPrice.getClazz).
     */
    public CostPriceData() {
    }

    public CostPriceData(String tbNo, int status) {
        this.tbNo = tbNo;
        this.status = status;
    }

    public String getTbNo() {
        return tbNo;
    }

    public int getStatus() {
        return status;
    }
}
