package site.diteng.common.admin.config.kanban;

import java.util.Set;
import java.util.TreeSet;

import cn.cerc.db.redis.JedisFactory;
import redis.clients.jedis.Jedis;

/**
 * The corps whose boards (kanban) are kept up to date: a board's reader registers the corp that
 * reads it (extend), and the board's scheduled task queues the figures of every corp registered
 * (load). The registry is a set in Redis per board service.
 */
public class KanbanConfig {
    /** Seconds a board's figures are kept in Redis after they were counted. */
    public static final int time_out = 60 * 60;

    private static String key(String service) {
        // One Redis set per board service; for example, board X keys kanban.X.
        return "kanban." + service;
    }

    /** Registers the corp as a reader of the board. */
    public static void extend(String service, String corpNo) {
        try (Jedis jedis = JedisFactory.getJedis()) {
            // A set, so registering a corp again changes nothing. This code gives the entries no
            // expiry.
            jedis.sadd(key(service), corpNo);
        }
    }

    /** The corps registered as readers of the board. */
    public static Set<String> load(String service) {
        try (Jedis jedis = JedisFactory.getJedis()) {
            // A TreeSet copy gives the corps in sorted order, apart from Redis.
            return new TreeSet<>(jedis.smembers(key(service)));
        }
    }
}
