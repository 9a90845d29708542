// Stand-in for the host framework's single-entity access: the row of an entity's table found by
// its lookup key (the first unique index; CorpNo_ from the handle), a where clause or a command.
package cn.cerc.mis.ado;

import java.util.function.Consumer;
import java.util.function.Supplier;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.EntityHelper;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlText;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.mysql.MysqlQuery;

public class EntityOne<T extends CustomEntity> {
    private final EntityRows<T> rows;

    private EntityOne(IHandle handle, Class<T> clazz, SqlText sql) {
        this.rows = new EntityRows<>(handle, clazz, sql);
        if (rows.entities().size() > 1)
            throw new IllegalStateException(String.format("%s: %d records found where one was expected",
                    clazz.getSimpleName(), rows.entities().size()));
    }

    /** The entity whose lookup key holds the values (after CorpNo_, which comes from the handle). */
    public static <T extends CustomEntity> EntityOne<T> open(IHandle handle, Class<T> clazz, String... values) {
        return new EntityOne<>(handle, clazz, EntityHelper.get(clazz).keySql(handle, values));
    }

    /** The entity read by the command. */
    public static <T extends CustomEntity> EntityOne<T> open(IHandle handle, Class<T> clazz, SqlText sql) {
        return new EntityOne<>(handle, clazz, sql);
    }

    /** The entity of the handle's corp matching the conditions the consumer adds. */
    public static <T extends CustomEntity> EntityOne<T> open(IHandle handle, Class<T> clazz,
            Consumer<SqlWhere> consumer) {
        SqlWhere where = SqlWhere.create(handle, clazz);
        consumer.accept(where);
        return new EntityOne<>(handle, clazz, where.build());
    }

    public boolean isEmpty() {
        return rows.entities().isEmpty();
    }

    public boolean isPresent() {
        return !isEmpty();
    }

    /** The entity; null when there is none. */
    public T get() {
        return isEmpty() ? null : rows.entities().get(0);
    }

    /** Throws the supplied exception when the entity exists. */
    public <X extends Throwable> EntityOne<T> isPresentThrow(Supplier<? extends X> supplier) throws X {
        if (isPresent())
            throw supplier.get();
        return this;
    }

    /** Throws the supplied exception when there is no entity. */
    public <X extends Throwable> EntityOne<T> isEmptyThrow(Supplier<? extends X> supplier) throws X {
        if (isEmpty())
            throw supplier.get();
        return this;
    }

    /** The entity; throws the supplied exception when there is none. */
    public <X extends Throwable> T getElseThrow(Supplier<? extends X> supplier) throws X {
        if (isEmpty())
            throw supplier.get();
        return get();
    }

    /** The entity; when there is none, a new one set by the consumer and inserted. */
    public T orElseInsert(Consumer<T> consumer) {
        if (isPresent())
            return get();
        T entity = rows.helper().newEntity();
        consumer.accept(entity);
        return rows.insert(entity);
    }

    /** Changes the entity with the consumer and writes it; nothing when there is no entity. */
    public EntityOne<T> update(Consumer<T> consumer) {
        if (isPresent()) {
            T entity = get();
            consumer.accept(entity);
            rows.update(entity);
        }
        return this;
    }

    /** Writes the given entity: inserted when there is none yet, else over the existing row. */
    public T post(T entity) {
        if (isEmpty())
            return rows.insert(entity);
        T current = get();
        if (entity != current) {
            rows.helper().values(entity).forEach((column, value) -> rows.helper().setValue(current, column, value));
        }
        rows.update(current);
        return current;
    }

    /** Removes the entity's row; nothing when there is no entity. */
    public void delete() {
        if (isPresent())
            rows.delete(get());
    }

    /** The entity's row (the current one of dataSet()). */
    public DataRow current() {
        return dataSet().current();
    }

    public MysqlQuery dataSet() {
        return rows.query();
    }

}
