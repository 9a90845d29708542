// Stand-in for the host's UI component library: a grid line under a record's first line: in the
// phone layout its fields side by side or as table cells, in the table a row of its own.
package cn.cerc.ui.grid.lines;

import java.util.List;

import cn.cerc.db.core.DataRow;
import cn.cerc.ui.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.fields.AbstractField;

public class ChildGridLine extends AbstractGridLine {

    public ChildGridLine(UIComponent owner) {
        super(owner);
    }

    @Override
    public void output(HtmlWriter html, DataRow row, int recNo) {
        if (isTable())
            html.print("<table class=\"line\"><tr>");
        else
            html.print(getExpender() == null ? "<div class=\"line\">" : "<div class=\"line expend\">");
        for (AbstractField field : getFields()) {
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

    /** Writes the line as a table row of the grid (id tr&lt;recNo&gt;_&lt;index&gt;; closed while it has an expender). */
    public void outputRow(HtmlWriter html, DataRow row, int recNo, int index) {
        html.print("<tr id=\"tr%d_%d\"%s%s>", recNo, index, getExpender() == null ? "" : " class=\"expend\"",
                isVisible() ? "" : " style=\"display:none\"");
        List<AbstractField> fields = getFields();
        for (int i = 0; i < fields.size(); i++) {
            AbstractField field = fields.get(i);
            int span = getCell(i).getColSpan();
            html.print(field.showsValue() ? "<td data-field=\"%s\"%s>" : "<td%2$s>", HtmlWriter.escape(field.getField()),
                    span > 1 ? String.format(" colspan=\"%d\"", span) : "");
            if (field.getName() != null && !field.getName().isEmpty())
                html.text(field.getName()).print("：");
            field.outputCell(html, row, recNo);
            html.print("</td>");
        }
        html.println("</tr>");
    }
}
