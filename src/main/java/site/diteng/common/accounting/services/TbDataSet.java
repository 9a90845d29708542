package site.diteng.common.accounting.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.AbstractForm;

/**
 * A document (head and lines) read through its download service and written back whole through
 * its modify service; a subclass names the document's services.
 */
public abstract class TbDataSet extends DataSet implements AutoCloseable {
    private final AbstractForm owner;
    private String message = "";

    public TbDataSet(AbstractForm owner) {
        this.owner = owner;
    }

    public abstract String getAppendService();

    public abstract String getDeleteService();

    public abstract String getModifyService();

    public abstract String getDownloadService();

    public abstract String getUpdateStatusService();

    /** Reads the document: this data set then holds its head and lines; throws when it can't be read. */
    public DataSet open(String tbNo) {
        // Reads through the local download service on the owner form's handle. A failed read
        // throws and leaves the data set as it was.
        ServiceSign svr = new ServiceSign(getDownloadService()).callLocal(owner, DataRow.of("TBNo_", tbNo));
        if (svr.isFail())
            throw new IllegalStateException(svr.message());
        // The old content is cleared first, so open replaces what this data set held instead of
        // adding to it.
        clear();
        appendDataSet(svr.dataOut(), true);
        return this;
    }

    /** Writes the document back (head and lines); false with getMessage() when refused. */
    public boolean modify() {
        // The whole data set, head and lines, goes to the modify service.
        ServiceSign svr = new ServiceSign(getModifyService()).callLocal(owner, this);
        // The message is reset on success, so getMessage tells only about the last write.
        message = svr.isOk() ? "" : svr.message();
        return svr.isOk();
    }

    /** Why the last write was refused. */
    public String getMessage() {
        return message;
    }

    /**
     * Nothing to release; AutoCloseable only lets the data set sit in try-with-resources.
     */
    @Override
    public void close() {
    }
}
