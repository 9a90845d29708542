package site.diteng.common.my.forms.ui;

import cn.cerc.db.core.DataRow;
import cn.cerc.ui.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

/**
 * The place (with its id) of a page's client-side report app: the page script named by the app
 * draws into it, with the values given (data-props, JSON).
 */
public class UIVersionReact extends UIComponent {
    private String app = "";
    /**
     * Starts as an empty row, so output never reads a null before addReact is called.
     */
    private DataRow props = new DataRow();

    public UIVersionReact(UIComponent owner, String id) {
        super(owner);
        setId(id);
    }

    /** The app (see AuiConfig) and the values it starts with. */
    public UIVersionReact addReact(String app, DataRow props) {
        this.app = app;
        this.props = props;
        return this;
    }

    @Override
    public void output(HtmlWriter html) {
        // All three attributes are escaped, because the quotes in the JSON would otherwise end
        // data-props early.
        html.println("<div id=\"%s\" data-react=\"%s\" data-props=\"%s\"></div>", HtmlWriter.escape(getId()),
                HtmlWriter.escape(app), HtmlWriter.escape(props.json()));
    }
}
