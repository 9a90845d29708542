package site.diteng.common.my.forms.ui.parts;

import cn.cerc.mis.core.IForm;
import cn.cerc.ui.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.vcl.UIForm;
import jakarta.servlet.http.HttpServletRequest;
import site.diteng.common.my.forms.ui.UICustomPage;

/**
 * An edit form: its fields, one per line, are inputs holding the values of current(); it posts to
 * its action (the page's submitForm(id, opera) adds the "opera" parameter).
 */
public class UIFormVertical extends UIForm {
    private final IForm form;

    public UIFormVertical(UIComponent owner, IForm form) {
        super(owner);
        this.form = form;
    }

    /** A form in a page's content (the page's form gives the request). */
    public UIFormVertical(UIComponent owner) {
        this(owner, UICustomPage.formOf(owner));
    }

    /**
     * Reads the request's parameters of the form's fields into current(); fields not sent keep
     * their value, except unchecked boxes of a submit (parameter "opera" present), which become
     * false.
     */
    public UIFormVertical readAll() {
        HttpServletRequest request = form.getRequest();
        // A browser sends no parameter for an unchecked box, so only on a submit (marked by
        // "opera") can a missing box be read as false. On a plain load, current() keeps its
        // values.
        boolean submitted = request.getParameter("opera") != null;
        // Only field children read the request; other components are left as they are.
        for (UIComponent child : getComponents())
            if (child instanceof AbstractField field)
                field.readValue(request, current(), submitted);
        return this;
    }

    @Override
    public void output(HtmlWriter html) {
        // outputBegin opens the form and the closing tag comes after every child. Fields are
        // written with current()'s values, other children as themselves.
        outputBegin(html);
        for (UIComponent child : getComponents()) {
            if (child instanceof AbstractField field)
                field.outputField(html, current());
            else
                child.output(html);
        }
        html.println("</form>");
    }
}
