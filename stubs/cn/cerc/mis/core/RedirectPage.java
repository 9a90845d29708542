// Stand-in for the host framework's redirect: sends the browser to a form URL (relative ones are
// under /forms/), with the parameters put on it added to the query string.
package cn.cerc.mis.core;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

public class RedirectPage implements IPage {
    private final IForm form;
    private final String url;
    private final Map<String, String> params = new LinkedHashMap<>();

    public RedirectPage(IForm form, String url) {
        this.form = form;
        this.url = url;
    }

    @Override
    public IForm getForm() {
        return form;
    }

    public RedirectPage put(String key, String value) {
        params.put(key, value);
        return this;
    }

    /** The target: relative URLs resolve under /forms/, then the parameters follow. */
    private String getUrl() {
        StringBuilder sb = new StringBuilder();
        if (url.startsWith("/") || url.matches("^[a-zA-Z][a-zA-Z0-9+.-]*:.*"))
            sb.append(url);
        else
            sb.append("/forms/").append(url);
        char sep = url.contains("?") ? '&' : '?';
        for (Map.Entry<String, String> param : params.entrySet()) {
            sb.append(sep).append(URLEncoder.encode(param.getKey(), StandardCharsets.UTF_8)).append('=');
            if (param.getValue() != null)
                sb.append(URLEncoder.encode(param.getValue(), StandardCharsets.UTF_8));
            sep = '&';
        }
        return sb.toString();
    }

    @Override
    public String execute() throws IOException {
        form.getResponse().sendRedirect(getUrl());
        return null;
    }
}
