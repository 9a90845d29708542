// Stand-in for the host's UI component library: a link (address, query parameters, caption and
// target window).
package cn.cerc.ui.core;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

public class UrlRecord {
    /** Window a link opens in (the HTML target names). */
    public enum Target {
        _blank,
        _self,
        _parent,
        _top
    }

    private final Map<String, String> params = new LinkedHashMap<>();
    private String site;
    private String name;
    private String target;
    private String id;

    private String hintMsg;

    /** A builder of the address, its parameters added with put(). */
    public static Builder builder(String site) {
        return new Builder(new UrlRecord().setSite(site));
    }

    /** Builds a record: the address with its query parameters. */
    public static class Builder {
        private final UrlRecord record;

        private Builder(UrlRecord record) {
            this.record = record;
        }

        public Builder put(String key, String value) {
            record.putParam(key, value);
            return this;
        }

        public UrlRecord build() {
            return record;
        }
    }

    public String getSite() {
        return site;
    }

    public UrlRecord setSite(String site) {
        this.site = site;
        return this;
    }

    /** The address from a String.format pattern. */
    public UrlRecord setSite(String format, Object... args) {
        this.site = format == null ? null : String.format(format, args);
        return this;
    }

    public String getName() {
        return name;
    }

    public UrlRecord setName(String name) {
        this.name = name;
        return this;
    }

    public String getId() {
        return id;
    }

    /** The id of the link (for the page script). */
    public UrlRecord setId(String id) {
        this.id = id;
        return this;
    }

    /** The caption (of a button). */
    public UrlRecord setCaption(String caption) {
        return setName(caption);
    }

    /** The address (of a button). */
    public UrlRecord setUrl(String url) {
        return setSite(url);
    }

    public String getTarget() {
        return target;
    }

    public UrlRecord setTarget(String target) {
        this.target = target;
        return this;
    }

    public String getHintMsg() {
        return hintMsg;
    }

    /** A question the user confirms before the link is followed. */
    public UrlRecord setHintMsg(String hintMsg) {
        this.hintMsg = hintMsg;
        return this;
    }

    /** Adds a query parameter (sent URL-encoded as UTF-8). */
    public UrlRecord putParam(String key, String value) {
        params.put(key, value);
        return this;
    }

    /** The address with its query parameters: site?k1=v1&amp;k2=v2. */
    public String getUrl() {
        StringBuilder sb = new StringBuilder(site == null ? "" : site);
        String sep = sb.indexOf("?") >= 0 ? "&" : "?";
        for (Map.Entry<String, String> param : params.entrySet()) {
            sb.append(sep).append(encode(param.getKey())).append('=').append(encode(param.getValue()));
            sep = "&";
        }
        return sb.toString();
    }

    private static String encode(String text) {
        return text == null ? "" : URLEncoder.encode(text, StandardCharsets.UTF_8);
    }
}
