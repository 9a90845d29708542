/*
 * Frames whatever the base class's output writes in a section whose h3 heading is the caption,
 * escaped as text.
 */
package site.diteng.common.my.forms.ui.parts;

import cn.cerc.ui.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

/**
 * A section of lines (totals, records) under a caption.
 */
public class UISheetLine extends UIComponent {
    /**
     * Empty by default, so an uncaptioned section still writes an empty heading.
     */
    private String caption = "";

    public UISheetLine(UIComponent owner) {
        super(owner);
    }

    public UISheetLine setCaption(String caption) {
        this.caption = caption;
        return this;
    }

    @Override
    public void output(HtmlWriter html) {
        html.print("<section><h3>").text(caption).println("</h3>");
        super.output(html);
        html.println("</section>");
    }
}
