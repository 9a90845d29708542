// Stand-in for the host framework's service of typed heads and lines: execute reads the head and
// lines of the call into the entity classes, runs process and answers its data set; an answer of a
// service marked @ServiceCache is kept in the cache server (svc.<class>.<corp>[.<user>]) and
// given again until it expires.
package cn.cerc.mis.core;

import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.List;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.redis.JedisFactory;
import cn.cerc.mis.ado.CustomEntity;
import redis.clients.jedis.Jedis;

public abstract class CustomEntityService<HI extends CustomEntity, BI extends CustomEntity, HO extends CustomEntity, BO extends CustomEntity>
        implements IService {

    protected abstract DataSet process(IHandle handle, HI headIn, List<BI> bodyIn) throws DataException;

    @Override
    public DataSet execute(IHandle handle, DataSet dataIn) throws DataException {
        ServiceCache cache = getClass().getAnnotation(ServiceCache.class);
        String key = null;
        if (cache != null) {
            key = "svc." + getClass().getSimpleName() + "." + handle.getCorpNo()
                    + (cache.level() == ServiceCacheLevel.user ? "." + handle.getUserCode() : "");
            try (Jedis jedis = JedisFactory.getJedis()) {
                String json = jedis.get(key);
                if (json != null)
                    return new DataSet().setJson(json);
            }
        }
        HI headIn = dataIn.head().asEntity(entityClass(0));
        List<BI> bodyIn = new ArrayList<>();
        Class<BI> bodyClass = entityClass(1);
        for (DataRow row : dataIn)
            bodyIn.add(row.asEntity(bodyClass));
        DataSet dataOut = process(handle, headIn, bodyIn);
        if (key != null && dataOut.state() > 0) {
            try (Jedis jedis = JedisFactory.getJedis()) {
                jedis.setex(key, cache.expire(), dataOut.json());
            }
        }
        return dataOut;
    }

    @SuppressWarnings("unchecked")
    private <T> Class<T> entityClass(int index) {
        Class<?> clazz = getClass();
        while (!(clazz.getGenericSuperclass() instanceof ParameterizedType type
                && type.getRawType() == CustomEntityService.class))
            clazz = clazz.getSuperclass();
        return (Class<T>) ((ParameterizedType) clazz.getGenericSuperclass()).getActualTypeArguments()[index];
    }
}
