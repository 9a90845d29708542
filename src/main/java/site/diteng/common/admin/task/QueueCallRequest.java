package site.diteng.common.admin.task;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.queue.MessageProps;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.queue.AbstractObjectQueue;
import cn.cerc.mis.queue.AsyncServiceData;

/**
 * Service calls run in the background: a message names the service (service), its input
 * (dataIn, as JSON) and its subject; the consumer runs the service with that input.
 */
@Component
public class QueueCallRequest extends AbstractObjectQueue<DataRow> {
    private static final Logger log = LoggerFactory.getLogger(QueueCallRequest.class);

    @Override
    public Class<DataRow> getClazz() {
        return DataRow.class;
    }

    /** Puts the call on the queue. */
    public void appendToLocal(AsyncServiceData data) {
        // Only the service id, subject and input JSON go on the queue; execute gets its handle
        // from the consumer.
        appendToLocal(data.getHandle(), DataRow.of("service", data.getService().id(), "subject", data.getSubject(),
                "dataIn", data.dataIn().json()));
    }

    @Override
    public boolean execute(IHandle handle, DataRow data, MessageProps props) {
        // Rebuilds the input from the JSON and runs the service locally with the consumer's
        // handle.
        ServiceSign svr = new ServiceSign(data.getString("service")).callLocal(handle,
                new DataSet().setJson(data.getString("dataIn")));
        // The subject names the failed call in the log.
        if (svr.isFail())
            log.warn("{}: {}", data.getString("subject"), svr.message());
        // The queue is told of success only when the service reports ok.
        return svr.isOk();
    }
}
