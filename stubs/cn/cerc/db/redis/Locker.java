// Stand-in for the host framework's lock across servers: a key in the cache server set only when
// absent (SET NX), held until close() or its time runs out.
package cn.cerc.db.redis;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.params.SetParams;

public class Locker implements AutoCloseable {
    /** Milliseconds a lock lives when its holder never closes it. */
    private static final int EXPIRE = 60000;
    private final String key;
    private String holder;
    private String message = "";

    public Locker(String group, String key) {
        this.key = "lock:" + group + ":" + key;
    }

    /** Takes the lock, trying again for up to timeout milliseconds; false when another holds it. */
    public boolean requestLock(String flag, int timeout) {
        String value = flag + ":" + Thread.currentThread().getId() + ":" + System.nanoTime();
        long end = System.currentTimeMillis() + timeout;
        try (Jedis jedis = JedisFactory.getJedis()) {
            do {
                if ("OK".equals(jedis.set(key, value, SetParams.setParams().nx().px(EXPIRE)))) {
                    holder = value;
                    return true;
                }
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return false;
                }
            } while (System.currentTimeMillis() < end);
            String other = jedis.get(key);
            message = String.format("%s，请稍后再试！", other == null ? "其它作业正在进行" : other.substring(0, other.indexOf(':')));
        }
        return false;
    }

    /** Why the lock was not taken: what its holder is doing. */
    public String message() {
        return message;
    }

    @Override
    public void close() {
        if (holder == null)
            return;
        try (Jedis jedis = JedisFactory.getJedis()) {
            if (holder.equals(jedis.get(key)))
                jedis.del(key);
        }
        holder = null;
    }
}
