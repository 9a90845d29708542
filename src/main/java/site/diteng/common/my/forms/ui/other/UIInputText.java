package site.diteng.common.my.forms.ui.other;

import cn.cerc.ui.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

/**
 * A text input, placed by setOwner; its id is also its name.
 */
public class UIInputText extends UIComponent {

    public UIInputText() {
        super(null);
    }

    @Override
    public void output(HtmlWriter html) {
        html.print("<input type=\"text\" id=\"%s\" name=\"%s\">", HtmlWriter.escape(getId()), HtmlWriter.escape(getId()));
    }
}
