// Stand-in for the host's menu bar (top right of the pages): the user's shopping bags, the draft
// of each document type that picked lines go to, with its number of lines (Redis hashes
// shopping.<corp>.<user>.<tb> holding tbNo and num).
package cn.cerc.ui.mvc;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.springframework.stereotype.Component;

import cn.cerc.db.redis.JedisFactory;
import cn.cerc.mis.core.IForm;
import redis.clients.jedis.Jedis;

@Component
public class MenuBar implements IMenuBar {

    /** The user's bags in the order of their document types: tb, tbNo, num. */
    @Override
    public Object buildMenusBar(IForm form) {
        String prefix = String.format("shopping.%s.%s.", form.getCorpNo(), form.getUserCode());
        List<Map<String, String>> bags = new ArrayList<>();
        try (Jedis jedis = JedisFactory.getJedis()) {
            for (String key : new TreeSet<>(jedis.keys(prefix + "*"))) {
                Map<String, String> bag = jedis.hgetAll(key);
                bags.add(Map.of("tb", key.substring(prefix.length()), "tbNo", bag.getOrDefault("tbNo", ""),
                        "num", bag.getOrDefault("num", "0")));
            }
        }
        return bags;
    }
}
