// Stand-in for the host's UI component library: an image.
package cn.cerc.ui.vcl;

import cn.cerc.ui.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

public class UIImage extends UIComponent {
    private String src = "";
    private String width;
    private String height;

    public UIImage() {
        this(null);
    }

    public UIImage(UIComponent owner) {
        super(owner);
    }

    public UIImage setSrc(String src) {
        this.src = src;
        return this;
    }

    public UIImage setWidth(String width) {
        this.width = width;
        return this;
    }

    public UIImage setHeight(String height) {
        this.height = height;
        return this;
    }

    @Override
    public void output(HtmlWriter html) {
        html.print("<img src=\"%s\"", HtmlWriter.escape(src));
        if (width != null)
            html.print(" width=\"%s\"", HtmlWriter.escape(width));
        if (height != null)
            html.print(" height=\"%s\"", HtmlWriter.escape(height));
        html.print(">");
    }
}
