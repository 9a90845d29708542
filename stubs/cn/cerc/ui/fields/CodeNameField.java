// Stand-in for the host's UI component library: a code with its name beside it (e.g. a user code
// and the user's name); in a form the code is typed or picked, the name is shown read-only.
package cn.cerc.ui.fields;

import cn.cerc.db.core.DataRow;
import cn.cerc.ui.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;
import jakarta.servlet.http.HttpServletRequest;

public class CodeNameField extends AbstractField {
    private String nameField;

    public CodeNameField(UIComponent owner, String name, String field) {
        super(owner, name, field);
        this.nameField = field + "_name";
    }

    /** The field that holds the name (default: the code field + "_name"). */
    public String getNameField() {
        return nameField;
    }

    public CodeNameField setNameField(String nameField) {
        this.nameField = nameField;
        return this;
    }

    @Override
    public String getText(DataRow row) {
        if (getValue() != null)
            return getValue();
        String code = row.getString(getField());
        String name = row.getString(nameField);
        return name.isEmpty() ? code : code + " " + name;
    }

    @Override
    protected void outputInput(HtmlWriter html, DataRow current) {
        super.outputInput(html, current);
        String name = HtmlWriter.escape(nameField);
        html.print(" <input type=\"text\" id=\"%s\" name=\"%s\" value=\"%s\" readonly>", name, name,
                HtmlWriter.escape(current.getString(nameField)));
    }

    @Override
    public void readValue(HttpServletRequest request, DataRow current, boolean submitted) {
        super.readValue(request, current, submitted);
        String param = request.getParameter(nameField);
        if (param != null)
            current.setValue(nameField, param);
    }
}
