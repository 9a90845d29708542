package site.diteng.common.pur.queue;

import java.util.function.Consumer;

import cn.cerc.db.core.IHandle;
import cn.cerc.mis.queue.AbstractObjectQueue;

/**
 * A queue whose messages hand this corp's documents on to a cloud warehouse's server.
 */
public abstract class AbstractObjectSyncQueue<T> extends AbstractObjectQueue<T> {

    /**
     * Sends a message, filled by init, for the cloud corp corpNo. The cloud server keeps the
     * documents it is handed by the client corp that sent them, so the message holds no more.
     */
    public void pushByCumsumer(IHandle handle, String corpNo, Consumer<T> init) {
        try {
            // T needs an accessible no-argument constructor; any reflection failure becomes an
            // IllegalStateException.
            T data = getClazz().getDeclaredConstructor().newInstance();
            init.accept(data);
            // init fills the object first; if init throws, nothing is queued.
            appendToLocal(handle, data);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }
}
