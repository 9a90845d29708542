// Stand-in for the host framework's entity finder: one entity, a set of them, or a cache of
// lookups by key.
package cn.cerc.mis.ado;

import java.util.LinkedHashSet;
import java.util.Optional;
import java.util.Set;

import cn.cerc.db.core.IHandle;

public class EntityQuery {

    /** The entity whose lookup key holds the values (after CorpNo_, from the handle). */
    public static <T extends CustomEntity> Optional<T> findOne(IHandle handle, Class<T> clazz, String... values) {
        return Optional.ofNullable(EntityOne.open(handle, clazz, values).get());
    }

    /** The entities whose leading lookup-key columns hold the values (CorpNo_ from the handle). */
    public static <T extends CustomEntity> Set<T> findMany(IHandle handle, Class<T> clazz, String... values) {
        Set<T> result = new LinkedHashSet<>();
        EntityMany.open(handle, clazz, values).forEach(result::add);
        return result;
    }

    /** The entities read by the command. */
    public static <T extends CustomEntity> Set<T> findMany(IHandle handle, Class<T> clazz, cn.cerc.db.core.SqlText sql) {
        Set<T> result = new LinkedHashSet<>();
        EntityMany.open(handle, clazz, sql).forEach(result::add);
        return result;
    }

    /** The entities of the handle's corp matching the conditions the consumer adds. */
    public static <T extends CustomEntity> Set<T> findMany(IHandle handle, Class<T> clazz,
            java.util.function.Consumer<cn.cerc.db.core.SqlWhere> consumer) {
        Set<T> result = new LinkedHashSet<>();
        EntityMany.open(handle, clazz, consumer).forEach(result::add);
        return result;
    }

    /** The rows of the handle's corp matching the conditions the consumer adds. */
    public static <T extends CustomEntity> cn.cerc.db.core.DataSet findDataSet(IHandle handle, Class<T> clazz,
            java.util.function.Consumer<cn.cerc.db.core.SqlWhere> consumer) {
        return EntityMany.open(handle, clazz, consumer).dataSet();
    }

    /** A cache of lookups of the entity by its key, for reading many rows one key at a time. */
    public static <T extends CustomEntity> BatchCache<T> findBatch(IHandle handle, Class<T> clazz) {
        return new BatchCache<>(handle, clazz);
    }
}
