// Stand-in for the host framework's in-memory table: a head row, records with a cursor, a field
// list, a state and message (for service results), and JSON. Subclasses that stand on a database
// table write posted and deleted rows back through the storage hooks.
package cn.cerc.db.core;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Stream;

import com.fasterxml.jackson.core.type.TypeReference;

public class DataSet implements Iterable<DataRow> {
    private final FieldDefs fields = new FieldDefs();
    private final List<DataRow> records = new ArrayList<>();
    private DataRow head = new DataRow();
    private int recNo = 0;
    private int fetchNo = 0;
    private int state = 0;
    private String message = "";
    private boolean readonly = false;
    private boolean storage = true;
    private boolean batchSave;
    private boolean meta = false;

    public DataRow head() {
        return head;
    }

    public FieldDefs fields() {
        return fields;
    }

    public List<DataRow> records() {
        return records;
    }

    public int size() {
        return records.size();
    }

    public boolean isEmpty() {
        return records.isEmpty();
    }

    public int recNo() {
        return recNo;
    }

    public DataSet setRecNo(int recNo) {
        this.recNo = recNo;
        this.fetchNo = recNo;
        return this;
    }

    public DataRow current() {
        if (recNo < 1 || recNo > records.size())
            return null;
        return records.get(recNo - 1);
    }

    public boolean eof() {
        return records.isEmpty() || recNo > records.size();
    }

    public void first() {
        recNo = records.isEmpty() ? 0 : 1;
        fetchNo = 0;
    }

    public void last() {
        setRecNo(records.size());
    }

    public void next() {
        if (recNo <= records.size())
            setRecNo(recNo + 1);
    }

    /**
     * Moves to the next record to visit (the first one after open or first()); false at the end,
     * where the cursor stays on the last record and the next visit starts again from the first.
     */
    public boolean fetch() {
        if (fetchNo < records.size()) {
            recNo = ++fetchNo;
            return true;
        }
        fetchNo = 0; // a visit that reached the end: the next one starts again from the first record
        return false;
    }

    public DataSet append() {
        checkReadonly();
        DataRow row = new DataRow(this);
        row.setState(DataRowState.Insert);
        records.add(row);
        recNo = records.size(); // the rows still to visit by fetch() stay as they were
        return this;
    }

    public DataSet append(DataRow source) {
        append();
        current().copyValues(source);
        return this;
    }

    public DataSet edit() {
        checkReadonly();
        DataRow row = requireCurrent();
        if (row.state() == DataRowState.None)
            row.setState(DataRowState.Update);
        return this;
    }

    public void post() {
        DataRow row = current();
        if (row == null || batchSave)
            return;
        if (storage && row.state() == DataRowState.Insert)
            insertStorage(row);
        else if (storage && row.state() == DataRowState.Update)
            updateStorage(row);
        row.setState(DataRowState.None);
    }

    /** Removes the current row; a read-only data set drops it from memory only (a filter), never from its table. */
    public void delete() {
        DataRow row = requireCurrent();
        if (storage && !readonly && row.state() != DataRowState.Insert)
            deleteStorage(row);
        records.remove(recNo - 1);
        if (recNo > records.size())
            recNo = records.size();
        fetchNo = recNo - 1 < 0 ? 0 : recNo - 1;
    }

    /** Writes a new row to the table behind this data set; nothing to do for one in memory. */
    protected void insertStorage(DataRow row) {
    }

    /** Writes a changed row to the table behind this data set; nothing to do for one in memory. */
    protected void updateStorage(DataRow row) {
    }

    /** Removes a row from the table behind this data set; nothing to do for one in memory. */
    protected void deleteStorage(DataRow row) {
    }

    /** Stops posts and deletes from reaching the table behind this data set. */
    public DataSet disableStorage() {
        this.storage = false;
        return this;
    }

    public DataSet setReadonly(boolean readonly) {
        this.readonly = readonly;
        return this;
    }

    private void checkReadonly() {
        if (readonly)
            throw new UnsupportedOperationException("DataSet is readonly");
    }

    private DataRow requireCurrent() {
        DataRow row = current();
        if (row == null)
            throw new IllegalStateException("DataSet has no current record");
        return row;
    }

    /** Adds a record holding the source's values, for each record of the source. */
    public DataSet appendDataSet(DataSet source) {
        for (FieldMeta meta : source.fields())
            fields.add(meta.code(), meta.kind());
        for (DataRow row : source.records) {
            append();
            current().copyValues(row);
            current().setState(DataRowState.None);
        }
        first();
        return this;
    }

    public DataSet appendDataSet(DataSet source, boolean withHead) {
        if (withHead)
            head.copyValues(source.head());
        return appendDataSet(source);
    }

    /** Copies the source's values of the source fields into the target fields (same order) of the current record. */
    public DataSet copyRecord(DataRow source, String[] sourceFields, String[] targetFields) {
        if (sourceFields.length != targetFields.length)
            throw new IllegalArgumentException("copyRecord: source and target fields differ in count");
        DataRow row = requireCurrent();
        for (int i = 0; i < sourceFields.length; i++)
            row.setValue(targetFields[i], source.getValue(sourceFields[i]));
        return this;
    }

    /** Copies the source's values of the fields into the current record. */
    public DataSet copyRecord(DataRow source, FieldDefs fields) {
        DataRow row = requireCurrent();
        for (FieldMeta meta : fields)
            if (source.exists(meta.code()))
                row.setValue(meta.code(), source.getValue(meta.code()));
        return this;
    }

    /** Copies the source's values of the fields (all of them when none is named) into the current record. */
    public DataSet copyRecord(DataRow source, String... fields) {
        requireCurrent().copyValues(source, fields);
        return this;
    }

    public DataSet setValue(String field, Object value) {
        requireCurrent().setValue(field, value);
        return this;
    }

    public Object getValue(String field) {
        return requireCurrent().getValue(field);
    }

    public String getString(String field) {
        return requireCurrent().getString(field);
    }

    public int getInt(String field) {
        return requireCurrent().getInt(field);
    }

    public long getLong(String field) {
        return requireCurrent().getLong(field);
    }

    /** The value rounded to that scale (-2: two decimals). */
    public double getDouble(String field, int scale) {
        return Utils.roundTo(getDouble(field), scale);
    }

    public double getDouble(String field) {
        return requireCurrent().getDouble(field);
    }

    public boolean getBoolean(String field) {
        return requireCurrent().getBoolean(field);
    }

    public Datetime getDatetime(String field) {
        return requireCurrent().getDatetime(field);
    }

    public FastDate getFastDate(String field) {
        return requireCurrent().getFastDate(field);
    }

    public <T extends Enum<T>> T getEnum(String field, Class<T> clazz) {
        return requireCurrent().getEnum(field, clazz);
    }

    public boolean hasValue(String field) {
        DataRow row = current();
        return row != null && row.hasValue(field);
    }

    public boolean isNull(String field) {
        DataRow row = current();
        return row == null || row.isNull(field);
    }

    private int find(String fieldList, Object... values) {
        String[] names = fieldList.split(";");
        if (names.length != values.length)
            throw new IllegalArgumentException("locate: fields and values differ in count");
        for (int i = 0; i < records.size(); i++) {
            DataRow row = records.get(i);
            boolean ok = true;
            for (int j = 0; j < names.length && ok; j++) {
                Object value = values[j];
                if (value instanceof Enum<?> e)
                    value = e.ordinal();
                if (value instanceof Number || value instanceof Boolean) {
                    if (value instanceof Boolean b)
                        ok = row.getBoolean(names[j]) == b;
                    else
                        ok = row.getDouble(names[j]) == ((Number) value).doubleValue();
                } else
                    ok = row.getString(names[j]).equals(value == null ? "" : value.toString());
            }
            if (ok)
                return i;
        }
        return -1;
    }

    /** On: posted rows wait for save() to be written, all together. */
    public DataSet setBatchSave(boolean batchSave) {
        this.batchSave = batchSave;
        return this;
    }

    /** Writes every row posted since batch saving began. */
    public void save() {
        boolean batch = batchSave;
        batchSave = false;
        int saved = recNo;
        for (recNo = 1; recNo <= records.size(); recNo++)
            post();
        recNo = saved;
        batchSave = batch;
    }

    /** The data set; throws its message when it failed. */
    public DataSet elseThrow() {
        if (isFail())
            throw new IllegalStateException(message());
        return this;
    }

    /** Moves to the record whose field holds the value, when it is the only one. */
    public boolean locateOnlyOne(String field, Object value) {
        return records.stream().filter(row -> Objects.equals(String.valueOf(row.getValue(field)),
                String.valueOf(value))).count() == 1 && locate(field, value);
    }

    /**
     * Moves to the first record whose fields (names separated by ';') hold the values; the record
     * fetch() visits next stays as it was.
     */
    public boolean locate(String fieldList, Object... values) {
        int index = find(fieldList, values);
        if (index < 0)
            return false;
        recNo = index + 1;
        return true;
    }

    /** The first record whose fields hold the values, without moving; null when none does. */
    public DataRow lookup(String fieldList, Object... values) {
        int index = find(fieldList, values);
        return index < 0 ? null : records.get(index);
    }

    /** Sorts the records by the fields, each one optionally followed by " desc". */
    public DataSet setSort(String... sortFields) {
        Comparator<DataRow> comparator = null;
        for (String item : sortFields) {
            String[] parts = item.trim().split("\\s+");
            String field = parts[0];
            Comparator<DataRow> one = (a, b) -> compare(a.getValue(field), b.getValue(field));
            if (parts.length > 1 && "desc".equalsIgnoreCase(parts[1]))
                one = one.reversed();
            comparator = comparator == null ? one : comparator.thenComparing(one);
        }
        if (comparator != null)
            records.sort(comparator);
        first();
        return this;
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    private static int compare(Object a, Object b) {
        if (a == null || b == null)
            return a == null ? (b == null ? 0 : -1) : 1;
        if (a instanceof Number x && b instanceof Number y)
            return Double.compare(x.doubleValue(), y.doubleValue());
        if (a instanceof Comparable c && a.getClass() == b.getClass())
            return c.compareTo(b);
        return a.toString().compareTo(b.toString());
    }

    public Map<String, String> toMap(String keyField, String valueField) {
        Map<String, String> map = new LinkedHashMap<>();
        for (DataRow row : records)
            map.put(row.getString(keyField), row.getString(valueField));
        return map;
    }

    public double sum(String field) {
        double total = 0;
        for (DataRow row : records)
            total += row.getDouble(field);
        return total;
    }

    public Stream<DataRow> stream() {
        return records.stream();
    }

    @Override
    public Iterator<DataRow> iterator() {
        return records.iterator();
    }

    public void clear() {
        records.clear();
        fields.clear();
        head = new DataRow();
        recNo = 0;
        fetchNo = 0;
    }

    public int state() {
        return state;
    }

    public DataSet setState(int state) {
        this.state = state;
        return this;
    }

    public boolean isOk() {
        return state > 0;
    }

    public boolean isFail() {
        return !isOk();
    }

    /** When the data set failed, hands its message to onFail; returns isFail(). */
    public boolean isFail(java.util.function.Consumer<String> onFail) {
        if (isFail())
            onFail.accept(message());
        return isFail();
    }

    public DataSet setOk() {
        this.state = 1;
        return this;
    }

    public DataSet setError() {
        this.state = 0;
        return this;
    }

    public String message() {
        return message;
    }

    public DataSet setMessage(String message) {
        this.message = message == null ? "" : message;
        return this;
    }

    /** Works out each field's data type from the first value its records hold (string when none). */
    public DataSet buildMeta() {
        for (FieldMeta field : fields) {
            Object value = records.stream().map(row -> row.getValue(field.code())).filter(v -> v != null)
                    .findFirst().orElse(null);
            field.setDataType(value instanceof FastDate ? "date"
                    : value instanceof Datetime ? "datetime"
                    : value instanceof Boolean ? "boolean" : value instanceof Number ? "number" : "string");
        }
        return this;
    }

    /** On: json() also lists the fields of the records with their names and data types, under "meta". */
    public DataSet setMeta(boolean meta) {
        this.meta = meta;
        return this;
    }

    /** {"state":1,"message":"","head":{...},"body":[{...},...]}, and "meta":[{"code","name","type"},...] when on */
    public String json() {
        StringBuilder sb = new StringBuilder();
        sb.append("{\"state\":").append(state).append(",\"message\":");
        try {
            sb.append(DataRow.MAPPER.writeValueAsString(message));
        } catch (Exception e) {
            throw new RuntimeException(e.getMessage(), e);
        }
        sb.append(",\"head\":").append(head.json()).append(",\"body\":[");
        for (int i = 0; i < records.size(); i++) {
            if (i > 0)
                sb.append(",");
            sb.append(records.get(i).json());
        }
        sb.append("]");
        if (meta) {
            List<Map<String, String>> items = new ArrayList<>();
            for (FieldMeta field : fields) {
                Map<String, String> item = new LinkedHashMap<>();
                item.put("code", field.code());
                item.put("name", field.name());
                item.put("type", field.dataType() == null ? "string" : field.dataType());
                items.add(item);
            }
            try {
                sb.append(",\"meta\":").append(DataRow.MAPPER.writeValueAsString(items));
            } catch (Exception e) {
                throw new RuntimeException(e.getMessage(), e);
            }
        }
        return sb.append("}").toString();
    }

    public DataSet setJson(String json) {
        clear();
        if (json == null || json.isBlank())
            return this;
        try {
            Map<String, Object> map = DataRow.MAPPER.readValue(json,
                    new TypeReference<LinkedHashMap<String, Object>>() {
                    });
            if (map.get("state") instanceof Number n)
                state = n.intValue();
            if (map.get("message") != null)
                message = map.get("message").toString();
            if (map.get("head") != null)
                head.setJson(DataRow.MAPPER.writeValueAsString(map.get("head")));
            if (map.get("body") instanceof List<?> body) {
                for (Object item : body) {
                    append();
                    current().setJson(DataRow.MAPPER.writeValueAsString(item));
                    current().setState(DataRowState.None);
                }
            }
            first();
        } catch (Exception e) {
            throw new RuntimeException(e.getMessage(), e);
        }
        return this;
    }

    @Override
    public String toString() {
        return json();
    }
}
