package site.diteng.common.my.forms.ui.parts;

import cn.cerc.ui.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.vcl.UIForm;

/**
 * A form the page keeps hidden until its script opens it as a dialog.
 */
public class UIDialogForm extends UIForm {

    public UIDialogForm(UIComponent owner) {
        super(owner);
    }

    @Override
    public void output(HtmlWriter html) {
        // This wrapper is what is hidden, and super.output writes the form inside it, so the
        // script shows the div, not the form.
        html.print("<div class=\"dialog\" style=\"display:none\">");
        super.output(html);
        html.print("</div>");
    }
}
