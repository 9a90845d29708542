package site.diteng.common.admin.other.mall;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import cn.cerc.db.core.Handle;
import cn.cerc.db.redis.JedisFactory;
import cn.cerc.db.redis.RedisRecord;
import redis.clients.jedis.Jedis;
import site.diteng.common.admin.other.ITBConfig;
import site.diteng.common.ord.other.ShoppingRecord;

/**
 * The user's draft document of each type that picked products go to, with its number of lines
 * (kept in the cache server).
 */
@Component
@Scope("prototype")
public class ShoppingImpl extends Handle {

    private String key(ITBConfig tb) {
        return prefix() + tb.name();
    }

    private String prefix() {
        // Keys are shopping.<corp>.<user>.<type name>, so each user of each corp has one draft per
        // type.
        return String.format("shopping.%s.%s.", getCorpNo(), getUserCode());
    }

    /** The document of the type is now tbNo, holding num lines. */
    public void write(ITBConfig tb, String tbNo, int num) {
        try (Jedis jedis = JedisFactory.getJedis()) {
            jedis.hset(key(tb), Map.of("tbNo", tbNo, "num", String.valueOf(num)));
            // Every write renews the expiry, so a draft lasts RedisRecord.TIMEOUT after its last
            // write, not its first.
            jedis.expire(key(tb), RedisRecord.TIMEOUT);
        }
    }

    /** The document of the type is no longer picked for, when it is tbNo. */
    public void delete(ITBConfig tb, String tbNo) {
        try (Jedis jedis = JedisFactory.getJedis()) {
            // Only the draft still recorded as tbNo is dropped. A tbNo already replaced by a later
            // write leaves the key alone.
            if (tbNo.equals(jedis.hget(key(tb), "tbNo")))
                jedis.del(key(tb));
        }
    }

    /** The document of the type picked for; null when there is none. */
    public ShoppingRecord read(ITBConfig tb) {
        try (Jedis jedis = JedisFactory.getJedis()) {
            String tbNo = jedis.hget(key(tb), "tbNo");
            return tbNo == null ? null : new ShoppingRecord(tb.name(), tbNo);
        }
    }

    /** The user's documents picked for, in the order of their types: tb, tbNo and num of each. */
    public List<Map<String, String>> list() {
        List<Map<String, String>> bags = new ArrayList<>();
        try (Jedis jedis = JedisFactory.getJedis()) {
            // Sorting the keys gives the list in the order of the type names.
            for (String key : new TreeSet<>(jedis.keys(prefix() + "*"))) {
                Map<String, String> bag = jedis.hgetAll(key);
                // The type is the key with the prefix cut off. A missing field reads as "" for
                // tbNo and "0" for num.
                bags.add(Map.of("tb", key.substring(prefix().length()), "tbNo", bag.getOrDefault("tbNo", ""),
                        "num", bag.getOrDefault("num", "0")));
            }
        }
        return bags;
    }
}
