package site.diteng.common.admin.task;

import cn.cerc.db.core.Handle;
import cn.cerc.db.core.Session;

/**
 * The handle a scheduled task sends its queue messages with: a session of its own, closed with it.
 */
public class ProducerHandle extends Handle implements AutoCloseable {

    /**
     * Each instance opens its own Session; use it in try-with-resources so close releases it.
     */
    public ProducerHandle() {
        super(new Session());
    }

    @Override
    public void close() {
        ((Session) getSession()).close();
    }
}
