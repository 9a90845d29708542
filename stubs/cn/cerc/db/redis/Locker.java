// Stand-in for the host framework's lock across servers: a key in the cache server set only when
// absent (SET NX), held until close() or its time runs out; a lock of several keys takes them all
// or none. The value of a key is its holder's flag, which message() reports to one refused.
package cn.cerc.db.redis;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.params.SetParams;

public class Locker implements AutoCloseable {
    private final List<String> keys = new ArrayList<>();
    /** Milliseconds a lock lives when its holder never closes it. */
    private int timeout = 60000;
    private String holder;
    private String message = "";

    public Locker(String group, String key) {
        this.keys.add("lock:" + group + ":" + key);
    }

    public Locker(String group, Collection<String> keys) {
        for (String key : keys)
            this.keys.add("lock:" + group + ":" + key);
    }

    /** Milliseconds the lock lives when its holder never closes it. */
    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    /** Takes the lock, trying again for up to timeout milliseconds; false when another holds it. */
    public boolean requestLock(String flag, int timeout) {
        String value = flag + ":" + Thread.currentThread().getId() + ":" + System.nanoTime();
        long end = System.currentTimeMillis() + timeout;
        try (Jedis jedis = JedisFactory.getJedis()) {
            do {
                List<String> taken = new ArrayList<>();
                for (String key : keys) {
                    if (!"OK".equals(jedis.set(key, value, SetParams.setParams().nx().px(this.timeout)))) {
                        String other = jedis.get(key);
                        message = other == null ? "" : flagOf(other);
                        break;
                    }
                    taken.add(key);
                }
                if (taken.size() == keys.size()) {
                    holder = value;
                    return true;
                }
                for (String key : taken)
                    jedis.del(key);
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return false;
                }
            } while (System.currentTimeMillis() < end);
        }
        return false;
    }

    /** The flag of the one holding the lock when it was refused. */
    public String message() {
        return message;
    }

    private static String flagOf(String value) {
        int end = value.lastIndexOf(':', value.lastIndexOf(':') - 1);
        return end < 0 ? value : value.substring(0, end);
    }

    @Override
    public void close() {
        if (holder == null)
            return;
        try (Jedis jedis = JedisFactory.getJedis()) {
            for (String key : keys)
                if (holder.equals(jedis.get(key)))
                    jedis.del(key);
        }
        holder = null;
    }
}
