package site.diteng.common.admin.services.cache;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.Handle;
import cn.cerc.db.core.Session;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import site.diteng.common.admin.entity.OurInfoEntity;
import site.diteng.common.admin.utils.JdbcTools;

/**
 * Corp short names by corp number, read from the corp info table and kept for a few minutes.
 */
@Component
public class OurInfoList {
    /**
     * 5 × 60 × 1000 = 300000 ms, which is five minutes.
     */
    private static final long TIMEOUT = 5 * 60 * 1000L;
    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    private record CacheItem(String name, long time) {
    }

    /** The corp's short name, or empty when the corp is unknown. */
    public String getShortName(String corpNo) {
        if (Utils.isEmpty(corpNo))
            return "";
        CacheItem item = items.get(corpNo);
        // A name is served from memory while younger than TIMEOUT. Older entries stay in the map
        // until the next read replaces them.
        if (item != null && System.currentTimeMillis() - item.time() < TIMEOUT)
            return item.name();
        String name;
        // Each read opens and closes its own session, apart from the caller's.
        try (Session session = new Session()) {
            name = JdbcTools.queryString(new Handle(session), "select ShortName_ from ourinfo where CorpNo_=?", corpNo);
        }
        if (!Utils.isEmpty(name))
            items.put(corpNo, new CacheItem(name, System.currentTimeMillis()));
        return name;
    }

    /** The corp's full name (read each time), or empty when the corp is unknown. */
    public String getName(String corpNo) {
        if (Utils.isEmpty(corpNo))
            return "";
        try (Session session = new Session()) {
            // The full name is not cached, so a change shows on the next call.
            return JdbcTools.queryString(new Handle(session), "select Name_ from ourinfo where CorpNo_=?", corpNo);
        }
    }

    /** The corp of that number (read each time); empty when the corp is unknown. */
    public Optional<OurInfoEntity> get(String corpNo) {
        try (Session session = new Session()) {
            MysqlQuery query = new MysqlQuery(new Handle(session));
            query.add("select * from ourinfo where CorpNo_=?");
            query.sql().params().add(corpNo);
            query.openReadonly();
            // The first row is mapped to the entity; an unknown corp gives an empty Optional.
            return query.eof() ? Optional.empty() : Optional.of(query.current().asEntity(OurInfoEntity.class));
        }
    }
}
