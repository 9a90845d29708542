// Stand-in for the host framework's properties of a queue message.
package cn.cerc.db.queue;

public class MessageProps {
    private final String topic;

    public MessageProps(String topic) {
        this.topic = topic;
    }

    /** The queue the message came from. */
    public String getTopic() {
        return topic;
    }
}
