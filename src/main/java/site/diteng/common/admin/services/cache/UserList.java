package site.diteng.common.admin.services.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.Handle;
import cn.cerc.db.core.Session;
import cn.cerc.db.core.Utils;
import site.diteng.common.admin.utils.JdbcTools;

/**
 * User names by user code, read from the users table and kept for a few minutes.
 */
@Component
public class UserList {
    private static final long TIMEOUT = 5 * 60 * 1000L;
    /**
     * Entries are never removed, only replaced after they expire.
     */
    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    private record CacheItem(String name, long time) {
    }

    /** The user's name, or the code itself when no such user exists; empty for an empty code. */
    public String getName(String userCode) {
        if (Utils.isEmpty(userCode))
            return "";
        CacheItem item = items.get(userCode);
        // An entry older than TIMEOUT (five minutes) is read again from the users table.
        if (item != null && System.currentTimeMillis() - item.time() < TIMEOUT)
            return item.name();
        String name;
        try (Session session = new Session()) {
            name = JdbcTools.queryString(new Handle(session), "select Name_ from userinfo where Code_=?", userCode);
        }
        if (Utils.isEmpty(name))
            return userCode;
        items.put(userCode, new CacheItem(name, System.currentTimeMillis()));
        return name;
    }
}
