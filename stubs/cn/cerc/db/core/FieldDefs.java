// Stand-in for the host framework's field list of a DataSet or DataRow, in the order added.
package cn.cerc.db.core;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FieldDefs implements Iterable<FieldMeta> {
    private final Map<String, FieldMeta> items = new LinkedHashMap<>();

    public FieldMeta add(String code) {
        return add(code, FieldMeta.FieldKind.Memory);
    }

    public FieldMeta add(String code, FieldMeta.FieldKind kind) {
        FieldMeta meta = items.get(code);
        if (meta == null) {
            meta = new FieldMeta(code, kind);
            items.put(code, meta);
        }
        return meta;
    }

    public FieldDefs add(String... codes) {
        for (String code : codes)
            add(code);
        return this;
    }

    public boolean exists(String code) {
        return items.containsKey(code);
    }

    public FieldMeta get(String code) {
        return items.get(code);
    }

    public FieldMeta get(int index) {
        return new ArrayList<>(items.values()).get(index);
    }

    public List<String> names() {
        return new ArrayList<>(items.keySet());
    }

    public int size() {
        return items.size();
    }

    public void delete(String code) {
        items.remove(code);
    }

    public void clear() {
        items.clear();
    }

    @Override
    public Iterator<FieldMeta> iterator() {
        return items.values().iterator();
    }
}
