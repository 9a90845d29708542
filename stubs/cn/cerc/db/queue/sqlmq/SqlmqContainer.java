// Stand-in for the host framework's register of queue message groups: a group still running is a
// hash in the cache server under its project (subject, total, done), removed when it ends.
package cn.cerc.db.queue.sqlmq;

import java.util.Map;
import java.util.Optional;

import org.springframework.stereotype.Component;

import cn.cerc.db.redis.JedisFactory;
import redis.clients.jedis.Jedis;

@Component
public class SqlmqContainer {

    /** The group of the project whose messages are not all done yet. */
    public Optional<SqlmqGroupData> inProgress(String project) {
        try (Jedis jedis = JedisFactory.getJedis()) {
            Map<String, String> group = jedis.hgetAll("sqlmq.group:" + project);
            if (group.isEmpty())
                return Optional.empty();
            int total = Integer.parseInt(group.getOrDefault("total", "0"));
            int done = Integer.parseInt(group.getOrDefault("done", "0"));
            if (done >= total)
                return Optional.empty();
            return Optional.of(new SqlmqGroupData(project, group.getOrDefault("subject", ""), total, done));
        }
    }
}
