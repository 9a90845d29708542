package site.diteng.common.my.forms.ui.config;

import org.springframework.stereotype.Component;

/**
 * Addresses of the images the screens show.
 */
@Component
public class ImageConfig {

    /** A confirmed document. */
    public String SURE_STATUS() {
        // The paths are relative, so they resolve against the address of the page that shows them.
        return "images/status-sure.svg";
    }

    /** The icon of a search. */
    public String SEARCH_ICON() {
        return "images/search.svg";
    }

    /** The icon of a picker. */
    public String SELECT_PIC() {
        return "images/select.svg";
    }

    /** The tick beside a scanned quantity. */
    public String tickBC() {
        return "images/tick.svg";
    }

    /** A line whose lots add up to its quantity. */
    public String jayun_ScanSuc() {
        // Shares its image with SURE_STATUS, so a matched line looks like a confirmed document.
        return "images/status-sure.svg";
    }

    /** A line whose lots do not add up to its quantity. */
    public String jayun_ScanFail() {
        return "images/scan-fail.svg";
    }

    /** A draft document. */
    public String DRAFT_STATUS() {
        return "images/status-draft.svg";
    }

    /** The icon of a link to a product's page on a web shop. */
    public String TAOBAO() {
        return "images/taobao.svg";
    }
}
