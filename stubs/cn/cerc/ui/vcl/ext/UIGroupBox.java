// Stand-in for the host's UI component library: a box grouping its children.
package cn.cerc.ui.vcl.ext;

import cn.cerc.ui.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

public class UIGroupBox extends UIComponent {
    private String cssClass;

    public UIGroupBox(UIComponent owner) {
        super(owner);
    }

    public UIGroupBox setCssClass(String cssClass) {
        this.cssClass = cssClass;
        return this;
    }

    @Override
    public void output(HtmlWriter html) {
        html.print(cssClass == null ? "<fieldset>" : "<fieldset class=\"" + HtmlWriter.escape(cssClass) + "\">");
        super.output(html);
        html.println("</fieldset>");
    }
}
