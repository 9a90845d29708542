// Stand-in for the host framework's plain cache values: string keys in the cache server, each
// set with a lifetime in seconds.
package cn.cerc.db.redis;

import redis.clients.jedis.Jedis;

public class Redis {

    /** The key's value; null when absent. */
    public static String getValue(String key) {
        try (Jedis jedis = JedisFactory.getJedis()) {
            return jedis.get(key);
        }
    }

    /** Sets the key's value for the given seconds. */
    public static void setValue(String key, String value, Long seconds) {
        try (Jedis jedis = JedisFactory.getJedis()) {
            jedis.setex(key, seconds, value);
        }
    }
}
