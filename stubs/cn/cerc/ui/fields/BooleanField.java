// Stand-in for the host's UI component library: a yes/no field, a check box in a form (sent as
// "1" when checked).
package cn.cerc.ui.fields;

import cn.cerc.db.core.DataRow;
import cn.cerc.ui.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;
import jakarta.servlet.http.HttpServletRequest;

public class BooleanField extends AbstractField {

    public BooleanField(UIComponent owner, String name, String field) {
        super(owner, name, field);
    }

    public BooleanField(UIComponent owner, String name, String field, int width) {
        super(owner, name, field, width);
        setAlign("center");
    }

    @Override
    public String getText(DataRow row) {
        if (getValue() != null)
            return getValue();
        return row.getBoolean(getField()) ? "是" : "否";
    }

    @Override
    protected void outputInput(HtmlWriter html, DataRow current) {
        String field = HtmlWriter.escape(getField());
        html.print("<input type=\"checkbox\" id=\"%s\" name=\"%s\" value=\"1\"", field, field);
        boolean checked = current.getBoolean(getField());
        if (checked)
            html.print(" checked");
        if (isReadonly(false)) {
            // a disabled box can't be changed and is not sent: a hidden input keeps its value
            html.print(" disabled>");
            if (checked)
                html.print("<input type=\"hidden\" name=\"%s\" value=\"1\">", field);
            return;
        }
        html.print(">");
    }

    @Override
    public void readValue(HttpServletRequest request, DataRow current, boolean submitted) {
        String param = request.getParameter(getField());
        if (param != null)
            current.setValue(getField(), "1".equals(param) || "true".equalsIgnoreCase(param)
                    || "on".equalsIgnoreCase(param));
        else if (submitted && !isReadonly(false))
            current.setValue(getField(), false);
    }
}
