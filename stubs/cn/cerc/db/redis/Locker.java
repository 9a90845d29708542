// Stand-in for the host framework's lock: a Redis key (group.key) set only when absent, so one
// holder at a time; closing releases what this locker took.
package cn.cerc.db.redis;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.params.SetParams;

public class Locker implements AutoCloseable {
    private final String key;
    private boolean locked;

    public Locker(String group, String key) {
        this.key = "lock." + group + "." + key;
    }

    /** Waits up to timeout milliseconds for the lock; flag tells who holds it. */
    public boolean requestLock(String flag, int timeout) {
        long end = System.currentTimeMillis() + timeout;
        try (Jedis jedis = JedisFactory.getJedis()) {
            do {
                if ("OK".equals(jedis.set(key, flag, SetParams.setParams().nx().px(60000)))) {
                    locked = true;
                    return true;
                }
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return false;
                }
            } while (System.currentTimeMillis() < end);
        }
        return false;
    }

    @Override
    public void close() {
        if (locked)
            try (Jedis jedis = JedisFactory.getJedis()) {
                jedis.del(key);
            }
    }
}
