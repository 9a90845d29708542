// Stand-in for the host's UI component library: a grid line under a record's first line.
package cn.cerc.ui.grid.lines;

import cn.cerc.db.core.DataRow;
import cn.cerc.ui.core.HtmlWriter;
import cn.cerc.ui.fields.AbstractField;

public class ChildGridLine extends AbstractGridLine {

    @Override
    public void output(HtmlWriter html, DataRow row, int recNo) {
        if (isTable())
            html.print("<table class=\"line\"><tr>");
        else
            html.print("<div class=\"line\">");
        for (AbstractField field : getItems()) {
            String cssClass = field.getCSSClass_phone();
            html.print(isTable() ? "<td" : "<span");
            if (cssClass != null)
                html.print(" class=\"%s\"", HtmlWriter.escape(cssClass));
            html.print(">");
            String title = field.getShortName() != null ? field.getShortName() : field.getName();
            if (title != null && !title.isEmpty())
                html.text(title).print("：");
            field.outputCell(html, row, recNo);
            html.print(isTable() ? "</td>" : "</span> ");
        }
        html.println(isTable() ? "</tr></table>" : "</div>");
    }
}
