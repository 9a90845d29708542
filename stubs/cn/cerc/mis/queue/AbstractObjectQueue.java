// Stand-in for the host framework's queue of objects of one class: messages are put on a list in
// the cache server (queue.<port>.<class name>) and taken off by QueueConsumer, which runs execute.
package cn.cerc.mis.queue;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.ServerConfig;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.queue.MessageProps;
import cn.cerc.db.queue.QueueItem;

public abstract class AbstractObjectQueue<T> {
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .setVisibility(PropertyAccessor.ALL, JsonAutoDetect.Visibility.NONE)
            .setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY)
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    /** The class of the queue's objects. */
    public abstract Class<T> getClazz();

    /** Does the work of one message; false when it failed. */
    public abstract boolean execute(IHandle handle, T data, MessageProps props);

    /** The list queue.<app.port>.<class>: programs that share one cache server keep their own queues. */
    public String getTopic() {
        return "queue." + ServerConfig.getProperty("app.port", "8080") + "." + getClass().getSimpleName();
    }

    /** Sends the object to the queue now. */
    public void appendToLocal(IHandle handle, T data) {
        getToLocal(handle, data).send();
    }

    /** The message of the object, to send later (in a MessageGroup). */
    public QueueItem getToLocal(IHandle handle, T data) {
        return new QueueItem(getTopic(), toJson(data));
    }

    private String toJson(T data) {
        if (data instanceof DataRow row)
            return row.json();
        try {
            return MAPPER.writeValueAsString(data);
        } catch (JsonProcessingException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    /** The object of a message's body. */
    @SuppressWarnings("unchecked")
    public T fromJson(String body) {
        if (getClazz() == DataRow.class)
            return (T) new DataRow().setJson(body);
        try {
            return MAPPER.readValue(body, getClazz());
        } catch (JsonProcessingException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }
}
