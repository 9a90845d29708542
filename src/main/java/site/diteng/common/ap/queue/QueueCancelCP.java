/*
 * Queue handler that removes the draft payable bills of a cancelled document: append puts the row
 * on the local queue, and execute later deletes this corp's rows in t_ap_bill whose SrcNo_
 * matches.
 */
package site.diteng.common.ap.queue;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.queue.MessageProps;
import cn.cerc.mis.queue.AbstractObjectQueue;
import site.diteng.common.admin.utils.JdbcTools;

/**
 * Removes the draft payable bill that was made with a document (SrcNo_) when the document is
 * cancelled.
 */
@Component
public class QueueCancelCP extends AbstractObjectQueue<DataRow> {

    @Override
    public Class<DataRow> getClazz() {
        return DataRow.class;
    }

    public void append(IHandle handle, DataRow data) {
        appendToLocal(handle, data);
    }

    @Override
    public boolean execute(IHandle handle, DataRow data, MessageProps props) {
        // Only rows still at Status_=0 are removed, so a confirmed bill is left alone; if no row
        // matches, nothing is deleted and the message still counts as done.
        JdbcTools.execute(handle, "delete from t_ap_bill where CorpNo_=? and SrcNo_=? and Status_=0",
                handle.getCorpNo(), data.getString("SrcNo_"));
        return true;
    }
}
