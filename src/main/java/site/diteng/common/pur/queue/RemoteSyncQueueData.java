package site.diteng.common.pur.queue;

import cn.cerc.db.core.DataSet;
import site.diteng.common.admin.other.TBType;

/**
 * A cloud warehouse's document whose stock is booked later: its type, its lines (with TBDate_ in
 * the head) and whether it was confirmed or cancelled.
 */
public class RemoteSyncQueueData {
    private TBType srcTB;
    /**
     * Kept as JSON text, so the message holds plain text.
     */
    private String data;
    private ConsumerType consumerType;

    public enum ConsumerType {
        Finish, Cancel
    }

    public TBType getSrcTB() {
        return srcTB;
    }

    public void setSrcTB(TBType srcTB) {
        this.srcTB = srcTB;
    }

    public DataSet getData() {
        // Builds a new DataSet on each call, so changes to the result are not kept.
        return new DataSet().setJson(data);
    }

    public RemoteSyncQueueData setData(DataSet data) {
        // data must not be null; it is stored as its JSON.
        this.data = data.json();
        return this;
    }

    /** The document with the consumer type in its head (ConsumerType), as the cloud's server takes it. */
    public DataSet getDocument() {
        DataSet document = getData();
        // consumerType must be set first; a null one throws here.
        document.head().setValue("ConsumerType", consumerType.name());
        return document;
    }

    public ConsumerType getConsumerType() {
        return consumerType;
    }

    public void setConsumerType(ConsumerType consumerType) {
        this.consumerType = consumerType;
    }
}
