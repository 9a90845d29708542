package site.diteng.common.ord.queue;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.queue.MessageProps;
import site.diteng.common.pur.queue.AbstractObjectSyncQueue;
import site.diteng.common.pur.queue.RemoteSyncQueueData;
import site.diteng.common.sign.CsmServices;

/**
 * Documents that take stock out of a cloud warehouse: the cloud's server makes (Finish) or drops
 * (Cancel) their outbound apply (出库申请单).
 */
@Component
public class QueueAsyncTranOW extends AbstractObjectSyncQueue<RemoteSyncQueueData> {

    @Override
    public Class<RemoteSyncQueueData> getClazz() {
        // The class the queue's messages are read into.
        return RemoteSyncQueueData.class;
    }

    @Override
    public boolean execute(IHandle handle, RemoteSyncQueueData data, MessageProps props) {
        // The message counts as handled only when the cloud's server reports success; any other
        // answer returns false.
        return CsmServices.SvrTranOW.sync.callRemote(handle, data.getDocument()).isOk();
    }
}
