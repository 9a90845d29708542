// Stand-in for the host's UI component library: a table of a DataSet's records, one column per
// field added to it; with lines added (phone layout) each record is a block of those lines.
package cn.cerc.ui.grid;

import java.util.ArrayList;
import java.util.List;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.ui.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.grid.lines.AbstractGridLine;
import cn.cerc.ui.grid.lines.ChildGridLine;

public class DataGrid extends UIComponent {
    private final List<AbstractGridLine> lines = new ArrayList<>();
    private DataSet dataSet;

    public DataGrid(UIComponent owner) {
        super(owner);
    }

    public DataGrid setDataSet(DataSet dataSet) {
        this.dataSet = dataSet;
        return this;
    }

    /** The fields (columns) in the order they were added. */
    public List<AbstractField> getFields() {
        List<AbstractField> fields = new ArrayList<>();
        for (UIComponent child : getComponents())
            if (child instanceof AbstractField field && !field.isHidden())
                fields.add(field);
        return fields;
    }

    /** Adds a line of the phone layout; once lines exist each record is shown as its lines. */
    public AbstractGridLine addLine() {
        AbstractGridLine line = new ChildGridLine();
        lines.add(line);
        return line;
    }

    @Override
    public void output(HtmlWriter html) {
        if (dataSet == null)
            throw new IllegalStateException("DataGrid has no DataSet");
        if (!lines.isEmpty()) {
            html.println("<div class=\"dbgrid\">");
            for (int recNo = 1; recNo <= dataSet.size(); recNo++) {
                dataSet.setRecNo(recNo);
                html.println("<div class=\"record\">");
                for (AbstractGridLine line : lines)
                    line.output(html, dataSet.current(), recNo);
                html.println("</div>");
            }
            html.println("</div>");
            return;
        }
        List<AbstractField> fields = getFields();
        int total = fields.stream().mapToInt(AbstractField::getWidth).sum();
        html.println("<table class=\"dbgrid\">");
        html.print("<tr>");
        for (AbstractField field : fields) {
            html.print("<th");
            if (total > 0 && field.getWidth() > 0)
                html.print(" style=\"width:%d%%\"", field.getWidth() * 100 / total);
            html.print(">").text(field.getName()).print("</th>");
        }
        html.println("</tr>");
        for (int recNo = 1; recNo <= dataSet.size(); recNo++) {
            dataSet.setRecNo(recNo);
            DataRow row = dataSet.current();
            html.print("<tr>");
            for (AbstractField field : fields) {
                html.print("<td data-field=\"%s\"", HtmlWriter.escape(field.getField()));
                if (field.getAlign() != null)
                    html.print(" style=\"text-align:%s\"", HtmlWriter.escape(field.getAlign()));
                html.print(">");
                field.outputCell(html, row, recNo);
                html.print("</td>");
            }
            html.println("</tr>");
        }
        html.println("</table>");
    }
}
