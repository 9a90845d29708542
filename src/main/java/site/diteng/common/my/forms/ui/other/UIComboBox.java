package site.diteng.common.my.forms.ui.other;

import java.util.LinkedHashMap;
import java.util.Map;

import cn.cerc.ui.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

/**
 * A drop-down list of options; with the change script on, choosing an option calls the page's
 * script function of the box's id (e.g. comboBox2()).
 */
public class UIComboBox extends UIComponent {
    /**
     * Keeps the options in the order they were added. Adding a value again replaces its text but
     * keeps its first place.
     */
    private final Map<String, String> options = new LinkedHashMap<>();
    private boolean changeScript;

    public UIComboBox(UIComponent owner) {
        super(owner);
    }

    /** An option: its value and its text (HTML). */
    public UIComboBox add(String value, String text) {
        options.put(value, text);
        return this;
    }

    public UIComboBox setChangeScript(boolean changeScript) {
        this.changeScript = changeScript;
        return this;
    }

    @Override
    public void output(HtmlWriter html) {
        html.print("<select");
        // Without an id the box has no name, so its value is not sent and no change script is
        // written.
        if (getId() != null) {
            html.print(" id=\"%s\" name=\"%s\"", HtmlWriter.escape(getId()), HtmlWriter.escape(getId()));
            if (changeScript)
                html.print(" onchange=\"%s(this)\"", HtmlWriter.escape(getId()));
        }
        html.print(">");
        // Values are escaped, but texts are written as given, so a text may hold markup.
        options.forEach((value, text) -> html.print("<option value=\"%s\">%s</option>", HtmlWriter.escape(value), text));
        html.print("</select>");
    }
}
