// Stand-in for the host framework's entity cache: each key is read from the table once and kept.
package cn.cerc.mis.ado;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

import cn.cerc.db.core.IHandle;

public class BatchCache<T extends CustomEntity> {
    private final IHandle handle;
    private final Class<T> clazz;
    private final Map<String, Optional<T>> items = new HashMap<>();

    public BatchCache(IHandle handle, Class<T> clazz) {
        this.handle = handle;
        this.clazz = clazz;
    }

    /** The entity whose lookup key holds the values (after CorpNo_, from the handle). */
    public Optional<T> get(String... keys) {
        return items.computeIfAbsent(String.join("\u0001", keys),
                k -> EntityQuery.findOne(handle, clazz, keys));
    }

    /** The getter's value of the entity found by the key; the key itself when there is none. */
    public String getOrDefault(Function<T, String> getter, String key) {
        return get(key).map(getter).orElse(key);
    }
}
