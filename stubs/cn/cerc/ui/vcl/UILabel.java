// Stand-in for the host's UI component library: the label of an input (its text is HTML).
package cn.cerc.ui.vcl;

import cn.cerc.ui.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

public class UILabel extends UIComponent {
    private String text = "";
    private String forId;

    public UILabel(UIComponent owner) {
        super(owner);
    }

    public UILabel setText(String text) {
        this.text = text;
        return this;
    }

    /** The id of the input it labels. */
    public UILabel setFor(String forId) {
        this.forId = forId;
        return this;
    }

    @Override
    public void output(HtmlWriter html) {
        html.print("<label");
        if (forId != null)
            html.print(" for=\"%s\"", HtmlWriter.escape(forId));
        html.print(">").print(text).print("</label>");
    }
}
