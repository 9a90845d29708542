// Stand-in for the host framework's JSON answer: the values put on it, written as one JSON object.
package cn.cerc.mis.core;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import com.fasterxml.jackson.databind.ObjectMapper;

public class JsonPage implements IPage {
    private static final ObjectMapper MAPPER = new ObjectMapper();
    private final IForm form;
    private final Map<String, Object> items = new LinkedHashMap<>();

    public JsonPage(IForm form) {
        this.form = form;
    }

    @Override
    public IForm getForm() {
        return form;
    }

    public JsonPage put(String key, Object value) {
        items.put(key, value);
        return this;
    }

    @Override
    public String execute() throws IOException {
        form.getResponse().setContentType("application/json;charset=UTF-8");
        form.getResponse().getWriter().print(MAPPER.writeValueAsString(items));
        return null;
    }
}
