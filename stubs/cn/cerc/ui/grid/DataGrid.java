// Stand-in for the host's UI component library: a table of a DataSet's records, one column per
// field added to it (the master line), with further rows per record (getLine) that a hook may hide;
// with phone lines added (addLine) each record is a block of those lines.
package cn.cerc.ui.grid;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.ui.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.ExpendField;
import cn.cerc.ui.grid.lines.AbstractGridLine;
import cn.cerc.ui.grid.lines.ChildGridLine;

public class DataGrid extends UIComponent {
    private final List<AbstractGridLine> lines = new ArrayList<>();
    private final List<ChildGridLine> rows = new ArrayList<>();
    private final MasterLine master = new MasterLine();
    private ChildGridLine expender;
    private DataSet dataSet;
    private Consumer<AbstractGridLine> beforeOutput;
    private final Pages pages = new Pages();

    /** How many records the grid shows (all when no page size is set). */
    public static class Pages {
        private int pageSize = Integer.MAX_VALUE;

        public Pages setPageSize(int pageSize) {
            this.pageSize = pageSize;
            return this;
        }

        public int getPageSize() {
            return pageSize;
        }
    }

    /** The grid's own columns: a record's first row (id tr&lt;recNo&gt;). */
    private class MasterLine extends AbstractGridLine {
        MasterLine() {
            super(null);
        }

        @Override
        public List<AbstractField> getFields() {
            return DataGrid.this.getFields();
        }

        @Override
        public void output(HtmlWriter html, DataRow row, int recNo) {
            html.print("<tr id=\"tr%d\">", recNo);
            for (AbstractField field : getFields()) {
                html.print(field.showsValue() ? "<td data-field=\"%s\"" : "<td", HtmlWriter.escape(field.getField()));
                String style = withSticky(field, field.getAlign() == null ? "" : "text-align:" + field.getAlign());
                if (!style.isEmpty())
                    html.print(" style=\"%s\"", HtmlWriter.escape(style));
                html.print(">");
                field.outputCell(html, row, recNo);
                html.print("</td>");
            }
            html.println("</tr>");
        }
    }

    /** The style of the field's cells, with what keeps its column at its side when it has one. */
    private static String withSticky(AbstractField field, String style) {
        if (field.getStickyRow() == AbstractField.StickyRow.none)
            return style;
        String sticky = "position:sticky;" + field.getStickyRow().name() + ":0";
        return style.isEmpty() ? sticky : style + ";" + sticky;
    }

    public DataGrid(UIComponent owner) {
        super(owner);
    }

    public DataGrid setDataSet(DataSet dataSet) {
        this.dataSet = dataSet;
        return this;
    }

    public DataSet dataSet() {
        return dataSet;
    }

    public Pages getPages() {
        return pages;
    }

    /** The fields (columns) in the order they were added; hidden fields and those of width 0 are left out. */
    public List<AbstractField> getFields() {
        List<AbstractField> fields = new ArrayList<>();
        for (UIComponent child : getComponents())
            if (child instanceof AbstractField field && !field.isHidden() && field.getWidth() > 0)
                fields.add(field);
        return fields;
    }

    /** Adds a line of the phone layout; once lines exist each record is shown as its lines. */
    public PhoneLine addLine() {
        PhoneLine line = new PhoneLine(null);
        lines.add(line);
        return line;
    }

    public AbstractGridLine getMasterLine() {
        return master;
    }

    /** The row of that index (from 1) under each record's row, made when first asked for. */
    public AbstractGridLine getLine(int index) {
        while (rows.size() < index)
            rows.add(new ChildGridLine(null));
        return rows.get(index - 1);
    }

    /** The row of a record's details, under its other rows. */
    public UIComponent getExpender() {
        if (expender == null)
            expender = new ChildGridLine(null);
        return expender;
    }

    /** Runs before each further row of a record is written (it may hide the row). */
    public DataGrid setBeforeOutput(Consumer<AbstractGridLine> beforeOutput) {
        this.beforeOutput = beforeOutput;
        return this;
    }

    @Override
    public void output(HtmlWriter html) {
        if (dataSet == null)
            throw new IllegalStateException("DataGrid has no DataSet");
        if (!lines.isEmpty()) {
            html.println("<div class=\"dbgrid\">");
            for (int recNo = 1; recNo <= Math.min(dataSet.size(), pages.getPageSize()); recNo++) {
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
            String style = withSticky(field, total > 0 ? String.format("width:%d%%", field.getWidth() * 100 / total) : "");
            if (!style.isEmpty())
                html.print(" style=\"%s\"", style);
            html.print(">").text(field.getName()).print("</th>");
        }
        html.println("</tr>");
        List<ChildGridLine> more = new ArrayList<>(rows);
        if (expender != null) {
            more.add(expender);
            // the record's expand link (a column of the grid) opens and closes the expander's row
            fields.stream().filter(ExpendField.class::isInstance).findFirst()
                    .ifPresent(field -> expender.setExpender((ExpendField) field));
        }
        for (int recNo = 1; recNo <= Math.min(dataSet.size(), pages.getPageSize()); recNo++) {
            dataSet.setRecNo(recNo);
            DataRow row = dataSet.current();
            master.output(html, row, recNo);
            for (int i = 0; i < more.size(); i++) {
                ChildGridLine line = more.get(i);
                line.setDataSet(dataSet);
                line.setVisible(true);
                if (beforeOutput != null && line != expender)
                    beforeOutput.accept(line);
                line.outputRow(html, row, recNo, i + 1);
            }
        }
        html.println("</table>");
    }
}
