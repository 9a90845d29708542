// Stand-in for the host's UI component library: the JSON answer of an ajax call:
// {"result":..,"message":..,"data":..}.
package cn.cerc.ui.page;

import java.util.LinkedHashMap;
import java.util.Map;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

public class ResultMessage {
    private static final ObjectMapper MAPPER = new ObjectMapper();
    private boolean result;
    private String message;
    private Object data;

    public boolean isResult() {
        return result;
    }

    public ResultMessage setResult(boolean result) {
        this.result = result;
        return this;
    }

    public String getMessage() {
        return message;
    }

    public ResultMessage setMessage(String message) {
        this.message = message;
        return this;
    }

    public ResultMessage setData(Object data) {
        this.data = data;
        return this;
    }

    @Override
    public String toString() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("result", result);
        map.put("message", message);
        map.put("data", data);
        try {
            return MAPPER.writeValueAsString(map);
        } catch (JsonProcessingException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }
}
