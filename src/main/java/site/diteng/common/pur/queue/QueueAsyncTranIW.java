package site.diteng.common.pur.queue;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.queue.MessageProps;
import site.diteng.common.sign.CsmServices;

/**
 * Documents that bring stock into a cloud warehouse: the cloud's server makes (Finish) or drops
 * (Cancel) their inbound apply (入库申请单).
 */
@Component
public class QueueAsyncTranIW extends AbstractObjectSyncQueue<RemoteSyncQueueData> {

    @Override
    public Class<RemoteSyncQueueData> getClazz() {
        // pushByCumsumer builds the message object from this class.
        return RemoteSyncQueueData.class;
    }

    @Override
    public boolean execute(IHandle handle, RemoteSyncQueueData data, MessageProps props) {
        // The message succeeds only when the remote sync answers ok; its head carries ConsumerType
        // from getDocument.
        return CsmServices.SvrTranIW.sync.callRemote(handle, data.getDocument()).isOk();
    }
}
