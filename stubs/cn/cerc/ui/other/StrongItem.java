// Stand-in for the host's UI component library: a named total shown in bold.
package cn.cerc.ui.other;

import cn.cerc.db.core.Utils;
import cn.cerc.ui.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

public class StrongItem extends UIComponent {
    private String name = "";
    private Object value;

    public StrongItem(UIComponent owner) {
        super(owner);
    }

    public StrongItem setName(String name) {
        this.name = name;
        return this;
    }

    public StrongItem setValue(Object value) {
        this.value = value;
        return this;
    }

    @Override
    public StrongItem setId(String id) {
        super.setId(id);
        return this;
    }

    @Override
    public void output(HtmlWriter html) {
        Object shown = value instanceof Double d ? Utils.formatFloat("0.####", d) : value;
        html.print("<div>").text(name).print("：<strong");
        if (getId() != null)
            html.print(" id=\"%s\"", HtmlWriter.escape(getId()));
        html.print(">").text(shown).println("</strong></div>");
    }
}
