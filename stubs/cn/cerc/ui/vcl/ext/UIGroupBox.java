// Stand-in for the host's UI component library: a box grouping its children.
package cn.cerc.ui.vcl.ext;

import cn.cerc.ui.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

public class UIGroupBox extends UIComponent {

    public UIGroupBox(UIComponent owner) {
        super(owner);
    }

    @Override
    public void output(HtmlWriter html) {
        html.print("<fieldset>");
        super.output(html);
        html.println("</fieldset>");
    }
}
