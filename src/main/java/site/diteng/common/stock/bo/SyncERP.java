package site.diteng.common.stock.bo;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import site.diteng.common.admin.services.options.corp.EnableSyncERP;
import site.diteng.common.admin.utils.JdbcTools;

/**
 * Messages for the corp's ERP (table SyncERP, read and answered through the ERP sync API).
 */
public class SyncERP {
    private final IHandle handle;

    public SyncERP(IHandle handle) {
        this.handle = handle;
    }

    /**
     * With EnableSyncERP on, records the document (its head and lines) as a message of the kind
     * (e.g. TranAE) for the ERP; a change that came from the ERP (SyncERPToVine) is not sent back.
     */
    public void upload(DataSet dataIn, String kind, DataSet data) {
        // Only the presence of SyncERPToVine in the head counts, not its value.
        if (!EnableSyncERP.isOn(handle) || dataIn.head().exists("SyncERPToVine"))
            return;
        // Status_ 0 marks a new message. Each call inserts a new row, so uploading a document
        // twice queues it twice.
        JdbcTools.execute(handle, "insert into SyncERP (CorpNo_,Type_,TBNo_,Data_,Status_,AppUser_,AppDate_) "
                + "values (?,?,?,?,0,?,?)", handle.getCorpNo(), kind, data.head().getString("TBNo_"), data.json(),
                handle.getUserCode(), new Datetime());
    }
}
