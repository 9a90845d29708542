// Stand-in for the host framework's user buffer: a hash in the cache server whose key is built from the buffer
// type and keys; values are read from and written to the cache server at once.
package cn.cerc.mis.other;

import cn.cerc.db.redis.JedisFactory;
import cn.cerc.db.redis.RedisRecord;
import redis.clients.jedis.Jedis;

public class MemoryBuffer implements AutoCloseable {
    private final String key;
    private final Jedis jedis;
    private int expires = RedisRecord.TIMEOUT;

    public MemoryBuffer(Enum<?> bufferType, String... keys) {
        this.key = buildKey(bufferType, keys);
        this.jedis = JedisFactory.getJedis();
    }

    /** The cache key of the buffer of that type and keys. */
    public static String buildKey(Enum<?> bufferType, String... keys) {
        StringBuilder sb = new StringBuilder("buff.").append(bufferType.name());
        for (String item : keys)
            sb.append(".").append(item);
        return sb.toString();
    }

    /** The key of a cache kept by the given class, at the given version of its layout. */
    public static String buildObjectKey(Class<?> clazz, int version) {
        return String.format("obj.%s.%d", clazz.getName(), version);
    }

    /** The key of a cache kept by the given class under its own key, at the given version of its layout. */
    public static String buildObjectKey(Class<?> clazz, String key, int version) {
        return String.format("obj.%s.%s.%d", clazz.getName(), key, version);
    }

    /** The field's value; "" when absent. */
    public String getString(String field) {
        String value = jedis.hget(key, field);
        return value == null ? "" : value;
    }

    /** The field's value as a whole number; 0 when absent. */
    public int getInt(String field) {
        String value = getString(field);
        return value.isEmpty() ? 0 : (int) Double.parseDouble(value);
    }

    /** The field's value as a yes/no ("true" or "1"). */
    public boolean getBoolean(String field) {
        String value = getString(field);
        return "true".equalsIgnoreCase(value) || "1".equals(value);
    }

    /** Writes the field (removes it for null) and renews the hash's time to live. */
    public MemoryBuffer setValue(String field, Object value) {
        if (value == null)
            jedis.hdel(key, field);
        else
            jedis.hset(key, field, String.valueOf(value));
        jedis.expire(key, expires);
        return this;
    }

    /** Keeps the buffer for that many seconds (from now and on each later write). */
    public MemoryBuffer setExpires(int seconds) {
        this.expires = seconds;
        jedis.expire(key, seconds);
        return this;
    }

    /** Hands the cache connection back; the values are already written. */
    @Override
    public void close() {
        jedis.close();
    }

    /** Removes all the buffer's values. */
    public void clear() {
        jedis.del(key);
    }
}
