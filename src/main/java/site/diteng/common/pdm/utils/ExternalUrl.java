package site.diteng.common.pdm.utils;

/**
 * A link to a page outside the program (a product's readme on a web shop).
 */
public class ExternalUrl {
    private final String url;

    /**
     * url must not be null, since getUrl reads it on every call.
     */
    public ExternalUrl(String url) {
        this.url = url;
    }

    /** The address; one given without a scheme is taken as https. */
    public String getUrl() {
        return url.contains("://") ? url : "https://" + url;
    }
}
