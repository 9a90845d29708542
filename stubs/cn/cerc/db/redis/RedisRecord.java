// Stand-in for the host framework's cache record: a hash in the cache server read by its key.
package cn.cerc.db.redis;

import redis.clients.jedis.Jedis;

public class RedisRecord {
    /** Seconds a cached entry lives. */
    public static final int TIMEOUT = 3600;
    private final String key;

    public RedisRecord(String key) {
        this.key = key;
    }

    /** The field's value; "" when absent. */
    public String getString(String field) {
        try (Jedis jedis = JedisFactory.getJedis()) {
            String value = jedis.hget(key, field);
            return value == null ? "" : value;
        }
    }
}
