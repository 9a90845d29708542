/*
 * Writes a fixed placeholder notice, a single div of class nodata, which stands in for an empty
 * list.
 */
package site.diteng.common.my.forms.ui;

import cn.cerc.ui.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

/**
 * The notice of an empty list.
 */
public class UINoData extends UIComponent {

    public UINoData(UIComponent owner) {
        super(owner);
    }

    @Override
    public void output(HtmlWriter html) {
        html.println("<div class=\"nodata\">暂无数据</div>");
    }
}
