// Stand-in for the host framework's cache server access: a pool over the redis.* settings; close the
// client given to hand it back.
package cn.cerc.db.redis;

import cn.cerc.db.core.ServerConfig;
import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPoolConfig;

public class JedisFactory {
    private static JedisPool pool;

    private static synchronized JedisPool pool() {
        if (pool == null) {
            String host = ServerConfig.getProperty("redis.host", "127.0.0.1");
            int port = Integer.parseInt(ServerConfig.getProperty("redis.port", "6379"));
            int database = Integer.parseInt(ServerConfig.getProperty("redis.database", "0"));
            pool = new JedisPool(new JedisPoolConfig(), host, port, 2000, null, database);
        }
        return pool;
    }

    public static Jedis getJedis() {
        return pool().getResource();
    }
}
