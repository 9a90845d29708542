// Stand-in for the host's handling of a multipart post: as a container configured for uploads, the
// form fields of the post are also request parameters; the body can still be read whole, once per
// reader, by the upload readers.
package cn.cerc.mis.core;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.fileupload2.core.FileItemInput;
import org.apache.commons.fileupload2.core.FileItemInputIterator;
import org.apache.commons.fileupload2.jakarta.servlet6.JakartaServletFileUpload;

import jakarta.servlet.ReadListener;
import jakarta.servlet.ServletInputStream;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletRequestWrapper;

class MultipartRequest extends HttpServletRequestWrapper {
    private final byte[] body;
    private Map<String, List<String>> fields;

    MultipartRequest(HttpServletRequest request) throws IOException {
        super(request);
        this.body = request.getInputStream().readAllBytes();
    }

    @Override
    public ServletInputStream getInputStream() {
        ByteArrayInputStream in = new ByteArrayInputStream(body);
        return new ServletInputStream() {
            @Override
            public int read() {
                return in.read();
            }

            @Override
            public int read(byte[] b, int off, int len) {
                return in.read(b, off, len);
            }

            @Override
            public boolean isFinished() {
                return in.available() == 0;
            }

            @Override
            public boolean isReady() {
                return true;
            }

            // The listener is ignored and never called, whereas the servlet contract has the
            // container call a registered ReadListener as data becomes available and when all of
            // it has been read.
            @Override
            public void setReadListener(ReadListener listener) {
            }
        };
    }

    /** The form fields of the post, read from the body once. */
    private Map<String, List<String>> fields() {
        if (fields == null) {
            fields = new LinkedHashMap<>();
            try {
                FileItemInputIterator items = new JakartaServletFileUpload<>().getItemIterator(this);
                while (items.hasNext()) {
                    FileItemInput item = items.next();
                    try (InputStream in = item.getInputStream()) {
                        if (item.isFormField())
                            fields.computeIfAbsent(item.getFieldName(), k -> new ArrayList<>())
                                    .add(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                    }
                }
            } catch (IOException e) {
                throw new RuntimeException(e.getMessage(), e);
            }
        }
        return fields;
    }

    @Override
    public String getParameter(String name) {
        String value = super.getParameter(name);
        if (value != null)
            return value;
        List<String> values = fields().get(name);
        return values == null ? null : values.get(0);
    }

    @Override
    public String[] getParameterValues(String name) {
        String[] values = super.getParameterValues(name);
        if (values != null)
            return values;
        List<String> list = fields().get(name);
        return list == null ? null : list.toArray(new String[0]);
    }

    @Override
    public Map<String, String[]> getParameterMap() {
        Map<String, String[]> map = new LinkedHashMap<>(super.getParameterMap());
        fields().forEach((name, values) -> map.putIfAbsent(name, values.toArray(new String[0])));
        return map;
    }

    @Override
    public Enumeration<String> getParameterNames() {
        return Collections.enumeration(getParameterMap().keySet());
    }
}
