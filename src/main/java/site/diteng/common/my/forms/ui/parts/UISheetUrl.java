/*
 * Collects links in the order they are added and writes them as a list of anchors under the
 * caption; while the list is empty nothing at all is written, caption included. Both add methods
 * return the record held in the list, so fields set on it afterwards still show when output runs.
 */
package site.diteng.common.my.forms.ui.parts;

import java.util.ArrayList;
import java.util.List;

import cn.cerc.ui.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.core.UrlRecord;

/**
 * Toolbar section of links to related pages.
 */
public class UISheetUrl extends UIComponent {
    private final List<UrlRecord> urls = new ArrayList<>();
    private String caption = "相关操作";
    private String cssClass;

    public UISheetUrl(UIToolbar owner) {
        super(owner);
    }

    public UISheetUrl setCaption(String caption) {
        this.caption = caption;
        return this;
    }

    public UISheetUrl setCssClass(String cssClass) {
        this.cssClass = cssClass;
        return this;
    }

    /** Adds the link; returns it. */
    public UrlRecord addUrl(UrlRecord url) {
        urls.add(url);
        return url;
    }

    /** Adds an empty link to fill in (site, name, params). */
    public UrlRecord addUrl() {
        UrlRecord url = new UrlRecord();
        urls.add(url);
        return url;
    }

    @Override
    public void output(HtmlWriter html) {
        if (urls.isEmpty())
            return;
        // Without a CSS class the section gets no class attribute; a class that is set is escaped,
        // since it lands inside an attribute.
        html.print(cssClass == null ? "<section>" : String.format("<section class=\"%s\">", HtmlWriter.escape(cssClass)));
        html.print("<h3>").text(caption).print("</h3><ul>");
        for (UrlRecord url : urls) {
            html.print("<li><a href=\"%s\"", HtmlWriter.escape(url.getUrl()));
            // The id, target and confirmation handler are each added only when set, so a bare
            // record gives just href and name.
            if (url.getId() != null)
                html.print(" id=\"%s\"", HtmlWriter.escape(url.getId()));
            if (url.getTarget() != null)
                html.print(" target=\"%s\"", HtmlWriter.escape(url.getTarget()));
            if (url.getHintMsg() != null)
                html.print(" onclick=\"return confirm('%s')\"", HtmlWriter.escape(url.getHintMsg()));
            html.print(">").text(url.getName()).print("</a></li>");
        }
        html.println("</ul></section>");
    }
}
