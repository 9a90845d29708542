// Stand-in for the host framework's group of queue messages that belong to one piece of work
// (its subject); start() sends them, in the order they were added.
package cn.cerc.db.queue;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import cn.cerc.db.core.IHandle;

public class MessageGroup {
    private static final Logger log = LoggerFactory.getLogger(MessageGroup.class);
    private final IHandle handle;
    private final String subject;
    private final List<QueueItem> items = new ArrayList<>();

    public MessageGroup(IHandle handle, String subject) {
        this.handle = handle;
        this.subject = subject;
    }

    public MessageGroup addItem(QueueItem item) {
        items.add(item);
        return this;
    }

    public void start() {
        log.info("{} {}: {} messages", handle.getCorpNo(), subject, items.size());
        for (QueueItem item : items)
            item.send();
    }
}
