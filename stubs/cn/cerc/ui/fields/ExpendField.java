// Stand-in for the host's UI component library: the grid column that expands a record's hidden
// lines (those set with setExpender; in a table, the rows of the grid's expander): a link captioned with its name.
package cn.cerc.ui.fields;

import cn.cerc.db.core.DataRow;
import cn.cerc.ui.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

public class ExpendField extends AbstractField {

    public ExpendField(UIComponent owner) {
        this(owner, "展开", "_expend_", 2);
    }

    public ExpendField(UIComponent owner, String name, String field, int width) {
        super(owner, name, field, width);
        setAlign("center");
    }

    @Override
    public void outputCell(HtmlWriter html, DataRow row, int recNo) {
        // a phone record opens as a whole; in a table, the link opens its record's expander rows
        html.print("<a href=\"javascript:void(0)\" onclick=\"var r = this.closest('.record'); if (r) r.classList.toggle('open');"
                + " else for (r = this.closest('tr').nextElementSibling; r && r.id.indexOf('_') > 0; r = r.nextElementSibling)"
                + " if (r.classList.contains('expend')) r.classList.toggle('open');\">")
                .text(getName()).print("</a>");
    }
}
