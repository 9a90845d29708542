// Stand-in for the host's UI component library: an image.
package cn.cerc.ui.vcl;

import cn.cerc.ui.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

public class UIImage extends UIComponent {
    private String src = "";

    public UIImage(UIComponent owner) {
        super(owner);
    }

    public UIImage setSrc(String src) {
        this.src = src;
        return this;
    }

    @Override
    public void output(HtmlWriter html) {
        html.print("<img src=\"%s\">", HtmlWriter.escape(src));
    }
}
