// Stand-in for the host framework's record: named values in field order, with typed reads, the
// row's edit state and its values before the edit (for writing changes back).
package cn.cerc.db.core;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

public class DataRow {
    static final ObjectMapper MAPPER = new ObjectMapper();
    private final Map<String, Object> items = new LinkedHashMap<>();
    private final FieldDefs fields;
    private DataSet dataSet;
    private DataRowState state = DataRowState.None;
    private Map<String, Object> delta = new HashMap<>();

    public DataRow() {
        this.fields = new FieldDefs();
    }

    public DataRow(DataSet dataSet) {
        this.dataSet = dataSet;
        this.fields = dataSet.fields();
    }

    /** A row of name/value pairs: of("Code_", "A01", "Num_", 3). */
    public static DataRow of(Object... args) {
        if (args.length % 2 != 0)
            throw new IllegalArgumentException("DataRow.of needs name/value pairs");
        DataRow row = new DataRow();
        for (int i = 0; i < args.length; i += 2)
            row.setValue((String) args[i], args[i + 1]);
        return row;
    }

    public DataSet dataSet() {
        return dataSet;
    }

    public FieldDefs fields() {
        return fields;
    }

    public Map<String, Object> items() {
        return items;
    }

    public DataRowState state() {
        return state;
    }

    public DataRow setState(DataRowState state) {
        if (state == DataRowState.Update && this.state == DataRowState.None)
            delta = new HashMap<>(items);
        if (state == DataRowState.None)
            delta = new HashMap<>();
        this.state = state;
        return this;
    }

    /** The value a field had before the row went into edit. */
    public Object getOldValue(String field) {
        return state == DataRowState.Update ? delta.get(field) : items.get(field);
    }

    public DataRow setValue(String field, Object value) {
        if (field == null || field.isEmpty())
            throw new IllegalArgumentException("field name is empty");
        if (!fields.exists(field))
            fields.add(field);
        if (value instanceof Enum<?> e)
            value = e.ordinal();
        else if (value instanceof Timestamp ts)
            value = new Datetime(ts);
        else if (value instanceof LocalDateTime ldt)
            value = new Datetime(ldt);
        else if (value instanceof LocalDate ld)
            value = new FastDate(ld.atStartOfDay());
        else if (value instanceof java.sql.Date sd)
            value = new FastDate(sd.toLocalDate().atStartOfDay());
        else if (value instanceof Date d)
            value = new Datetime(d);
        items.put(field, value);
        return this;
    }

    public Object getValue(String field) {
        return items.get(field);
    }

    public boolean exists(String field) {
        return fields.exists(field) || items.containsKey(field);
    }

    /** True when the field holds a value that is not null and not an empty string. */
    public boolean hasValue(String field) {
        Object value = items.get(field);
        return value != null && !"".equals(value.toString());
    }

    public boolean isNull(String field) {
        return items.get(field) == null;
    }

    public int size() {
        return items.size();
    }

    /** Removes every value. */
    public DataRow clear() {
        items.clear();
        return this;
    }

    /** A data set whose head holds this row's values. */
    public DataSet toDataSet() {
        DataSet result = new DataSet();
        result.head().copyValues(this);
        return result;
    }

    public String getString(String field) {
        Object value = items.get(field);
        if (value == null)
            return "";
        if (value instanceof Double || value instanceof Float || value instanceof BigDecimal) {
            double d = ((Number) value).doubleValue();
            if (d == Math.rint(d) && !Double.isInfinite(d))
                return String.valueOf((long) d);
            return String.valueOf(value instanceof BigDecimal b ? b.stripTrailingZeros().toPlainString() : d);
        }
        return value.toString();
    }

    public boolean getBoolean(String field) {
        Object value = items.get(field);
        if (value == null)
            return false;
        if (value instanceof Boolean b)
            return b;
        if (value instanceof Number n)
            return n.doubleValue() != 0;
        String s = value.toString().trim();
        return "true".equalsIgnoreCase(s) || "1".equals(s) || "on".equalsIgnoreCase(s);
    }

    public double getDouble(String field) {
        Object value = items.get(field);
        if (value == null)
            return 0;
        if (value instanceof Number n)
            return n.doubleValue();
        if (value instanceof Boolean b)
            return b ? 1 : 0;
        String s = value.toString().trim();
        if (s.isEmpty())
            return 0;
        try {
            return Double.parseDouble(s);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** The number rounded to the given place (-4: four decimals). */
    public double getDouble(String field, int scale) {
        return Utils.roundTo(getDouble(field), scale);
    }

    public int getInt(String field) {
        return (int) getDouble(field);
    }

    public long getLong(String field) {
        Object value = items.get(field);
        if (value instanceof Number n)
            return n.longValue();
        return (long) getDouble(field);
    }

    public Datetime getDatetime(String field) {
        Object value = items.get(field);
        if (value instanceof FastDate f)
            return new Datetime(f.asLocalDateTime());
        if (value instanceof Datetime d)
            return d;
        String s = value == null ? "" : value.toString().trim();
        if (s.isEmpty() || s.startsWith("0000"))
            return new Datetime(LocalDateTime.of(1970, 1, 1, 0, 0));
        return new Datetime(s);
    }

    public FastDate getFastDate(String field) {
        return getDatetime(field).toFastDate();
    }

    public <T extends Enum<T>> T getEnum(String field, Class<T> clazz) {
        Object value = items.get(field);
        T[] values = clazz.getEnumConstants();
        if (value == null || "".equals(value))
            return values[0];
        if (value instanceof Number n)
            return values[n.intValue()];
        String s = value.toString();
        for (T item : values)
            if (item.name().equals(s))
                return item;
        return values[(int) Double.parseDouble(s)];
    }

    /** Copies the given fields (all of the source's when none are named) from source. */
    public DataRow copyValues(DataRow source, String... fieldList) {
        if (fieldList.length == 0) {
            for (String field : source.items.keySet())
                setValue(field, source.getValue(field));
        } else {
            for (String field : fieldList)
                setValue(field, source.getValue(field));
        }
        return this;
    }

    public String json() {
        try {
            Map<String, Object> map = new LinkedHashMap<>();
            items.forEach((k, v) -> map.put(k, v instanceof Datetime ? v.toString() : v));
            return MAPPER.writeValueAsString(map);
        } catch (JsonProcessingException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    public DataRow setJson(String json) {
        items.clear();
        if (json == null || json.isEmpty())
            return this;
        try {
            Map<String, Object> map = MAPPER.readValue(json, new TypeReference<LinkedHashMap<String, Object>>() {
            });
            map.forEach(this::setValue);
        } catch (JsonProcessingException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
        return this;
    }

    @Override
    public String toString() {
        return json();
    }

    /** The row as an entity of the class (its columns from the fields of the same name). */
    public <T> T asEntity(Class<T> clazz) {
        return EntityHelper.get(clazz).toEntity(this);
    }

    /** Sets the entity's columns as fields. */
    @SuppressWarnings("unchecked")
    public <T> DataRow loadFromEntity(T entity) {
        EntityHelper.get((Class<T>) entity.getClass()).values(entity).forEach(this::setValue);
        return this;
    }
}
