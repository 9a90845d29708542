// Stand-in for the host framework's scheduled task that runs once a period among the servers that
// share the cache server: the first to take the period's lock (a key set only when absent, named
// with the program's port and the period's index, so each period has its own; the index is the time
// in periods rounded, so a tick a moment early or late keeps its own) runs it, the others skip it.
package cn.cerc.db.queue;

import cn.cerc.db.core.ServerConfig;
import cn.cerc.db.redis.JedisFactory;
import redis.clients.jedis.Jedis;
import redis.clients.jedis.params.SetParams;

public abstract class CustomSingleTask implements Runnable {

    /** The scheduler's call: the task's own period is passed to execute(seconds). */
    public abstract void execute();

    /** Runs the task unless it already ran in this period of the seconds. */
    public void execute(int seconds) {
        String key = "task." + ServerConfig.getProperty("app.port", "8080") + "." + getClass().getSimpleName()
                + "." + Math.round(System.currentTimeMillis() / 1000.0 / seconds);
        try (Jedis jedis = JedisFactory.getJedis()) {
            if (!"OK".equals(jedis.set(key, String.valueOf(System.currentTimeMillis()),
                    SetParams.setParams().nx().ex(seconds))))
                return;
        }
        run();
    }
}
