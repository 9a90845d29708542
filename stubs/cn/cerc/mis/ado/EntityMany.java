// Stand-in for the host framework's multi-entity access: the rows of an entity's table matching
// leading key values (CorpNo_ from the handle) or a where clause, each as an entity.
package cn.cerc.mis.ado;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.function.Consumer;
import java.util.function.Supplier;

import cn.cerc.db.core.EntityHelper;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlText;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.mysql.MysqlQuery;

public class EntityMany<T extends CustomEntity> implements Iterable<T> {
    private final EntityRows<T> rows;

    private EntityMany(IHandle handle, Class<T> clazz, SqlText sql) {
        this.rows = new EntityRows<>(handle, clazz, sql);
    }

    /** The entities whose leading lookup-key columns hold the values (CorpNo_ from the handle). */
    public static <T extends CustomEntity> EntityMany<T> open(IHandle handle, Class<T> clazz, String... values) {
        return new EntityMany<>(handle, clazz, EntityHelper.get(clazz).keySql(handle, values));
    }

    /** The entities read by the command. */
    public static <T extends CustomEntity> EntityMany<T> open(IHandle handle, Class<T> clazz, SqlText sql) {
        return new EntityMany<>(handle, clazz, sql);
    }

    /** The entities of the handle's corp matching the conditions the consumer adds. */
    public static <T extends CustomEntity> EntityMany<T> open(IHandle handle, Class<T> clazz,
            Consumer<SqlWhere> consumer) {
        SqlWhere where = SqlWhere.create(handle, clazz);
        consumer.accept(where);
        return new EntityMany<>(handle, clazz, where.build());
    }

    /** Changes every entity with the consumer and writes each one. */
    public EntityMany<T> updateAll(Consumer<T> consumer) {
        for (T entity : new ArrayList<>(rows.entities())) {
            consumer.accept(entity);
            rows.update(entity);
        }
        return this;
    }

    /** Writes one of the entities read back to its row. */
    public EntityMany<T> post(T entity) {
        rows.update(entity);
        return this;
    }

    /** The entity of that index (from 0). */
    public T get(int index) {
        return rows.entities().get(index);
    }

    public int size() {
        return rows.entities().size();
    }

    public boolean isPresent() {
        return !isEmpty();
    }

    /** Throws the supplied exception when there is no entity. */
    public <X extends Throwable> EntityMany<T> isEmptyThrow(Supplier<? extends X> supplier) throws X {
        if (isEmpty())
            throw supplier.get();
        return this;
    }

    /** Inserts the entities. */
    public EntityMany<T> insert(java.util.List<T> entities) {
        for (T entity : entities)
            rows.insert(entity);
        return this;
    }

    /** Inserts a new entity set by the consumer. */
    public T insert(Consumer<T> consumer) {
        T entity = rows.helper().newEntity();
        consumer.accept(entity);
        return rows.insert(entity);
    }

    /** A new entity, inserted among these when it is posted. */
    public T newEntity() {
        return rows.newEntity();
    }

    /** Removes every entity's row. */
    public EntityMany<T> deleteAll() {
        for (T entity : new ArrayList<>(rows.entities()))
            rows.delete(entity);
        return this;
    }

    /** Removes the rows of the entities that match. */
    public EntityMany<T> deleteIf(java.util.function.Predicate<T> predicate) {
        for (T entity : new ArrayList<>(rows.entities()))
            if (predicate.test(entity))
                rows.delete(entity);
        return this;
    }

    /** Removes the rows of those of the entities read that are in the list. */
    public EntityMany<T> deleteAll(java.util.List<T> entities) {
        for (T entity : new ArrayList<>(rows.entities()))
            if (entities.contains(entity))
                rows.delete(entity);
        return this;
    }

    public java.util.stream.Stream<T> stream() {
        return new ArrayList<>(rows.entities()).stream();
    }

    public boolean isEmpty() {
        return rows.entities().isEmpty();
    }

    /** Throws the supplied exception when there is an entity. */
    public <X extends Throwable> EntityMany<T> isPresentThrow(Supplier<? extends X> supplier) throws X {
        if (!isEmpty())
            throw supplier.get();
        return this;
    }

    /** The rows read. */
    public MysqlQuery dataSet() {
        return rows.query();
    }

    @Override
    public Iterator<T> iterator() {
        return new ArrayList<>(rows.entities()).iterator();
    }
}
