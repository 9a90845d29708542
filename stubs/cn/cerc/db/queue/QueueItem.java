// Stand-in for the host framework's queue message not yet sent: its queue and its body.
package cn.cerc.db.queue;

import cn.cerc.db.redis.JedisFactory;
import redis.clients.jedis.Jedis;

public class QueueItem {
    private final String topic;
    private final String body;

    public QueueItem(String topic, String body) {
        this.topic = topic;
        this.body = body;
    }

    public String getTopic() {
        return topic;
    }

    /** Puts the message at the end of its queue (a list in the cache server). */
    public void send() {
        try (Jedis jedis = JedisFactory.getJedis()) {
            jedis.lpush(topic, body);
        }
    }
}
