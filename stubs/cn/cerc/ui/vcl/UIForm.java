// Stand-in for the host's UI component library: an HTML form posting its inputs (hidden values and
// child components) to its action.
package cn.cerc.ui.vcl;

import java.util.LinkedHashMap;
import java.util.Map;

import cn.cerc.db.core.DataRow;
import cn.cerc.ui.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

public class UIForm extends UIComponent {
    private final Map<String, String> hiddens = new LinkedHashMap<>();
    private String action;
    private String cssClass;
    private String enctype;
    private String method = "post";
    private final DataRow current = new DataRow();

    public UIForm(UIComponent owner) {
        super(owner);
    }

    /** The address the form posts to (a relative form name resolves under /forms/). */
    public UIForm setAction(String action) {
        this.action = action;
        return this;
    }

    /** The values the form's inputs show. */
    public DataRow current() {
        return current;
    }

    /** The inputs show the record's values (copied). */
    public UIForm setRecord(DataRow record) {
        current.clear();
        current.copyValues(record);
        return this;
    }

    /** multipart/form-data for a form that uploads files. */
    public UIForm setEnctype(String enctype) {
        this.enctype = enctype;
        return this;
    }

    public UIForm setMethod(String method) {
        this.method = method;
        return this;
    }

    public UIForm setCssClass(String cssClass) {
        this.cssClass = cssClass;
        return this;
    }

    /** Adds a hidden input sent with the form. */
    public UIForm addHidden(String name, String value) {
        hiddens.put(name, value);
        return this;
    }

    @Override
    public void output(HtmlWriter html) {
        outputBegin(html);
        super.output(html);
        html.println("</form>");
    }

    /** Writes the form's start tag and its hidden inputs. */
    protected void outputBegin(HtmlWriter html) {
        html.print("<form method=\"%s\"", HtmlWriter.escape(method));
        if (enctype != null)
            html.print(" enctype=\"%s\"", HtmlWriter.escape(enctype));
        if (getId() != null)
            html.print(" id=\"%s\"", HtmlWriter.escape(getId()));
        if (action != null)
            html.print(" action=\"%s\"", HtmlWriter.escape(action));
        if (cssClass != null)
            html.print(" class=\"%s\"", HtmlWriter.escape(cssClass));
        html.println(">");
        for (Map.Entry<String, String> hidden : hiddens.entrySet())
            html.println("<input type=\"hidden\" name=\"%s\" value=\"%s\">", HtmlWriter.escape(hidden.getKey()),
                    HtmlWriter.escape(hidden.getValue()));
    }
}
