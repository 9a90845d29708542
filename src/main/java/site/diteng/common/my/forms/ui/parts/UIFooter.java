package site.diteng.common.my.forms.ui.parts;

import java.util.ArrayList;
import java.util.List;

import cn.cerc.ui.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.core.UrlRecord;

/**
 * Bottom of a page: its buttons, each a link (an address, or javascript: code such as
 * submitForm('form1','append')).
 */
public class UIFooter extends UIComponent {
    private final List<UrlRecord> buttons = new ArrayList<>();

    public UIFooter(UIComponent owner) {
        super(owner);
    }

    public UIFooter addButton(String caption, String url) {
        buttons.add(new UrlRecord().setSite(url).setName(caption));
        return this;
    }

    @Override
    public void output(HtmlWriter html) {
        html.print("<footer>");
        for (UrlRecord button : buttons)
            html.print("<a class=\"button\" href=\"%s\">", HtmlWriter.escape(button.getUrl())).text(button.getName())
                    .print("</a> ");
        html.println("</footer>");
    }
}
