// Stand-in for the host framework's entity reflection: reads an entity class's jakarta.persistence
// annotations (table, columns, id, first unique index) and moves values between entity and row.
package cn.cerc.db.core;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import jakarta.persistence.Column;
import jakarta.persistence.Id;
import jakarta.persistence.Index;
import jakarta.persistence.Table;

public class EntityHelper<T> {
    private static final Map<Class<?>, EntityHelper<?>> cache = new ConcurrentHashMap<>();
    private final Class<T> clazz;
    private final String table;
    private final Map<String, Field> columns = new LinkedHashMap<>();
    private final List<String> keys = new ArrayList<>();
    private Field idField;

    @SuppressWarnings("unchecked")
    public static <T> EntityHelper<T> get(Class<T> clazz) {
        return (EntityHelper<T>) cache.computeIfAbsent(clazz, EntityHelper::new);
    }

    private EntityHelper(Class<T> clazz) {
        this.clazz = clazz;
        Table annotation = clazz.getAnnotation(Table.class);
        this.table = annotation != null && !annotation.name().isEmpty() ? annotation.name() : clazz.getSimpleName();
        List<Class<?>> chain = new ArrayList<>();
        for (Class<?> c = clazz; c != null && c != Object.class; c = c.getSuperclass())
            chain.add(c);
        Collections.reverse(chain);
        for (Class<?> c : chain) {
            for (Field field : c.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()))
                    continue;
                Column column = field.getAnnotation(Column.class);
                boolean id = field.isAnnotationPresent(Id.class);
                if (column == null && !id)
                    continue;
                field.setAccessible(true);
                String name = column != null && !column.name().isEmpty() ? column.name() : field.getName();
                columns.put(name, field);
                if (id)
                    idField = field;
            }
        }
        if (annotation != null) {
            for (Index index : annotation.indexes()) {
                if (index.unique()) {
                    for (String item : index.columnList().split(","))
                        if (!item.isBlank())
                            keys.add(item.trim().split("\\s+")[0]);
                    break;
                }
            }
        }
    }

    public String table() {
        return table;
    }

    /** The column holding the corp (CorpNo_ or corp_no_), or null. */
    public String corpColumn() {
        return hasColumn("CorpNo_") ? "CorpNo_" : hasColumn("corp_no_") ? "corp_no_" : null;
    }

    public boolean hasColumn(String column) {
        return columns.containsKey(column);
    }

    /** The columns of the first unique index: the lookup key. */
    public List<String> keys() {
        return keys;
    }

    /** The column of the @Id field, or null. */
    public String idColumn() {
        if (idField == null)
            return null;
        for (Map.Entry<String, Field> entry : columns.entrySet())
            if (entry.getValue() == idField)
                return entry.getKey();
        return null;
    }

    public T newEntity() {
        try {
            return clazz.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException("cannot create entity " + clazz.getName() + ": " + e.getMessage(), e);
        }
    }

    /**
     * "select * from table where ..." over the lookup key: a leading CorpNo_ (or corp_no_) takes the handle's corp,
     * the given values match the remaining key columns in order (fewer values match fewer columns).
     */
    public SqlText keySql(IHandle handle, String... values) {
        List<String> fields = new ArrayList<>(keys);
        SqlWhere where = SqlWhere.create(clazz);
        if (!fields.isEmpty() && fields.get(0).equals(corpColumn())) {
            where.eq(fields.get(0), handle.getCorpNo());
            fields.remove(0);
        }
        if (values.length > fields.size())
            throw new IllegalArgumentException(String.format("%s: %d key values given, the key %s has %d",
                    clazz.getSimpleName(), values.length, fields, fields.size()));
        for (int i = 0; i < values.length; i++)
            where.eq(fields.get(i), values[i]);
        return where.build();
    }

    /** A new entity holding the row's values. */
    public T toEntity(DataRow row) {
        T entity = newEntity();
        for (Map.Entry<String, Field> entry : columns.entrySet())
            if (row.exists(entry.getKey()))
                setField(entity, entry.getValue(), readValue(row, entry.getKey(), entry.getValue().getType()));
        return entity;
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    private static Object readValue(DataRow row, String column, Class<?> type) {
        if (FastDate.class.isAssignableFrom(type))
            return row.getFastDate(column);
        if (Datetime.class.isAssignableFrom(type))
            return row.getDatetime(column);
        if (row.getValue(column) == null)
            return null;
        if (type == String.class)
            return row.getString(column);
        if (type == Integer.class || type == int.class)
            return row.getInt(column);
        if (type == Long.class || type == long.class)
            return row.getLong(column);
        if (type == Double.class || type == double.class)
            return row.getDouble(column);
        if (type == Boolean.class || type == boolean.class)
            return row.getBoolean(column);
        if (type.isEnum())
            return row.getEnum(column, (Class<Enum>) type);
        return row.getValue(column);
    }

    /** The entity's column values; enums as ordinals, an empty date as null. */
    public Map<String, Object> values(T entity) {
        Map<String, Object> result = new LinkedHashMap<>();
        for (String column : columns.keySet())
            result.put(column, getValue(entity, column));
        return result;
    }

    public Object getValue(T entity, String column) {
        Field field = columns.get(column);
        if (field == null)
            throw new IllegalArgumentException(clazz.getSimpleName() + " has no column " + column);
        try {
            Object value = field.get(entity);
            if (value instanceof Enum<?> e)
                return e.ordinal();
            if (value instanceof Datetime d && d.isEmpty())
                return null;
            return value;
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    /** Sets a column's field from a value read from the database (numbers widened or narrowed). */
    public void setValue(T entity, String column, Object value) {
        Field field = columns.get(column);
        if (field == null)
            throw new IllegalArgumentException(clazz.getSimpleName() + " has no column " + column);
        DataRow row = new DataRow().setValue(column, value);
        setField(entity, field, readValue(row, column, field.getType()));
    }

    private static void setField(Object entity, Field field, Object value) {
        try {
            if (value == null && field.getType().isPrimitive())
                return;
            field.set(entity, value);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }
}
