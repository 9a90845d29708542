package site.diteng.common.my.forms.ui.config;

import org.springframework.stereotype.Component;

/**
 * Addresses of the images the screens show.
 */
@Component
public class ImageConfig {

    /** A confirmed document. */
    public String SURE_STATUS() {
        return "images/status-sure.png";
    }

    /** A draft document. */
    public String DRAFT_STATUS() {
        return "images/status-draft.png";
    }
}
