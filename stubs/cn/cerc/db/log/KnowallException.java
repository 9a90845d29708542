// Stand-in for the host framework's logged exception: carries the named values that a log entry
// shows beside its message.
package cn.cerc.db.log;

import java.util.LinkedHashMap;
import java.util.Map;

public class KnowallException extends RuntimeException {
    private final Map<String, Object> data = new LinkedHashMap<>();

    public KnowallException add(String key, Object value) {
        data.put(key, value);
        return this;
    }

    @Override
    public String getMessage() {
        return data.toString();
    }
}
