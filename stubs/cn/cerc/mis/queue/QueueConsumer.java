// Stand-in for the host framework's queue consumer: every second it takes the messages off the
// queues of the AbstractObjectQueue beans, oldest first, and runs each with a session of its own.
package cn.cerc.mis.queue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

import cn.cerc.db.core.Handle;
import cn.cerc.db.core.Session;
import cn.cerc.db.queue.MessageProps;
import cn.cerc.db.redis.JedisFactory;
import cn.cerc.mis.core.Application;
import redis.clients.jedis.Jedis;

@Component
public class QueueConsumer {
    private static final Logger log = LoggerFactory.getLogger(QueueConsumer.class);

    @Scheduled(fixedDelay = 1000)
    @SuppressWarnings({ "rawtypes", "unchecked" })
    public void consume() {
        if (Application.getContext() == null)
            return;
        for (AbstractObjectQueue queue : Application.getContext().getBeansOfType(AbstractObjectQueue.class).values()) {
            String body;
            while ((body = pop(queue.getTopic())) != null) {
                try (Session session = new Session()) {
                    if (!queue.execute(new Handle(session), queue.fromJson(body), new MessageProps(queue.getTopic())))
                        log.warn("{} did not finish {}", queue.getTopic(), body);
                } catch (RuntimeException e) {
                    log.error("{} failed on {}", queue.getTopic(), body, e);
                }
            }
        }
    }

    private static String pop(String topic) {
        try (Jedis jedis = JedisFactory.getJedis()) {
            return jedis.rpop(topic);
        }
    }
}
