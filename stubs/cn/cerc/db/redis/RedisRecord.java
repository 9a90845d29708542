// Stand-in for the host framework's cache record: only its default time to live is used here.
package cn.cerc.db.redis;

public class RedisRecord {
    /** Seconds a cached entry lives. */
    public static final int TIMEOUT = 3600;
}
