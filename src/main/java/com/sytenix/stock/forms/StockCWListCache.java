/*
 * Caches, per corporation in a Redis hash, the CW codes that are known to exist. hasCWCode checks
 * the hash first. On a miss it loads the full list from GetDfPartCWList and stores the code only
 * when the list contains it, so a code that is absent calls the service on every lookup. flush
 * deletes the corporation's hash, and the next lookups load the list again.
 */
package com.sytenix.stock.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Utils;
import cn.cerc.db.redis.JedisFactory;
import cn.cerc.db.redis.RedisRecord;
import cn.cerc.mis.cache.ICookieCache;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.other.MemoryBuffer;

import org.springframework.stereotype.Component;

import redis.clients.jedis.Jedis;

import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.sign.StockServices;

@Component
public class StockCWListCache implements ICookieCache {
    private static final String CACHE_KEY = MemoryBuffer.buildObjectKey(StockCWListCache.class, 10);

    public boolean hasCWCode(IHandle handle, String cwcode) throws WorkingException {
        // The corporation number goes into the key, so each corporation has its own hash; corp 100
        // uses CACHE_KEY followed by ".100".
        String key = String.format("%s.%s", CACHE_KEY, handle.getCorpNo());
        try (Jedis redis = JedisFactory.getJedis()) {
            String result = redis.hget(key, cwcode);
            if (!Utils.isEmpty(result)) {
                return true;
            }
        }

        ServiceSign svr = StockServices.TAppPartStock.GetDfPartCWList.callLocal(handle, new DataRow());
        if (svr.isFail()) {
            // A failed list load is raised as a WorkingException rather than treated as "not
            // found".
            throw new WorkingException(svr.dataOut().message());
        }

        boolean located = svr.dataOut().locate("CWCode_", cwcode);
        if (located) {
            try (Jedis redis = JedisFactory.getJedis()) {
                redis.hset(key, cwcode, "true");
                // The expiry is reset on the whole hash each time a code is added, so older
                // entries stay as long as new codes keep arriving.
                redis.expire(key, RedisRecord.TIMEOUT);
            }
        }

        return located;
    }

    @Override
    public void flush(IHandle handle) {
        try (Jedis redis = JedisFactory.getJedis()) {
            redis.del(String.format("%s.%s", CACHE_KEY, handle.getCorpNo()));
        }
    }

}
