package site.diteng.common.my.forms.ui.parts;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.ISession;
import java.util.ArrayList;
import java.util.List;

import cn.cerc.ui.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.core.UrlRecord;

/**
 * Top of a page: the path of links leading to it (left menus) and its title; a handle of the
 * page's session.
 */
public class UIHeader extends UIComponent implements IHandle {
    /**
     * The links are kept in the order added and written left to right before the title.
     */
    private final List<UrlRecord> leftMenus = new ArrayList<>();
    private String pageTitle;
    /**
     * Kept only for IHandle; output never reads it.
     */
    private ISession session;

    @Override
    public ISession getSession() {
        return session;
    }

    @Override
    public void setSession(ISession session) {
        this.session = session;
    }

    public UIHeader(UIComponent owner) {
        super(owner);
    }

    /** Adds a link to the path before the title. */
    public UIHeader addLeftMenu(String url, String caption) {
        leftMenus.add(new UrlRecord().setSite(url).setName(caption));
        return this;
    }

    public String getPageTitle() {
        return pageTitle;
    }

    public UIHeader setPageTitle(String pageTitle) {
        this.pageTitle = pageTitle;
        return this;
    }

    @Override
    public void output(HtmlWriter html) {
        html.print("<header><nav>");
        for (UrlRecord menu : leftMenus) {
            // The URL is escaped for the attribute and the caption goes through text(). Every
            // link, the last one too, is followed by " > ", so the title reads as the path's end.
            html.print("<a href=\"%s\">", HtmlWriter.escape(menu.getUrl())).text(menu.getName()).print("</a> &gt; ");
        }
        html.print("</nav><h1>").text(pageTitle).println("</h1></header>");
    }
}
