// Stand-in for the host's UI component library: a table of a DataSet's records, one column per
// block added to it, its width its share of the columns' widths.
package cn.cerc.ui.ssr.grid;

import java.util.ArrayList;
import java.util.List;

import cn.cerc.db.core.DataSet;
import cn.cerc.mis.core.IForm;
import cn.cerc.ui.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.core.ViewDisplay;

public class VuiGrid extends UIComponent {
    private final List<VuiGridColumn> columns = new ArrayList<>();
    private final SsrGridStyleDefault defaultStyle = new SsrGridStyleDefault();
    private DataSet dataSet;
    private String templateId;

    public VuiGrid(UIComponent owner) {
        super(owner);
    }

    public VuiGrid dataSet(DataSet dataSet) {
        this.dataSet = dataSet;
        return this;
    }

    public SsrGridStyleDefault defaultStyle() {
        return defaultStyle;
    }

    /** Identifies the grid in the page (its HTML id). */
    public VuiGrid templateId(String templateId) {
        this.templateId = templateId;
        return this;
    }

    /** Adds the column; returns it. */
    public <T extends VuiGridColumn> T addBlock(T column) {
        columns.add(column);
        return column;
    }

    /** Takes the user's settings of the grid from the form: none are kept, every column shows as set. */
    public VuiGrid loadConfig(IForm form) {
        return this;
    }

    @Override
    public void output(HtmlWriter html) {
        if (dataSet == null)
            throw new IllegalStateException("VuiGrid has no DataSet");
        List<VuiGridColumn> shown = columns.stream()
                .filter(column -> column.getDisplay() != ViewDisplay.默认隐藏.ordinal()).toList();
        html.print("<table class=\"dbgrid\"");
        if (templateId != null)
            html.print(" id=\"%s\"", HtmlWriter.escape(templateId));
        html.println(">");
        int total = shown.stream().mapToInt(VuiGridColumn::getWidth).sum();
        html.print("<tr>");
        for (VuiGridColumn column : shown) {
            if (total > 0 && column.getWidth() > 0)
                html.print("<th style=\"width:%d%%\">", column.getWidth() * 100 / total);
            else
                html.print("<th>");
            if (column instanceof SsrGridStyleDefault.GridBoolean box && box.isAllowCheckedAll())
                html.print("<input type=\"checkbox\" class=\"checkAll\" data-name=\"%s\"> ",
                        HtmlWriter.escape(column.getField()));
            html.text(column.getTitle()).print("</th>");
        }
        html.println("</tr>");
        for (int recNo = 1; recNo <= dataSet.size(); recNo++) {
            dataSet.setRecNo(recNo);
            html.print("<tr>");
            for (VuiGridColumn column : shown) {
                html.print(column.getAlign() == null ? "<td>" : "<td align=\"" + column.getAlign().name() + "\">");
                column.output(html, dataSet.current(), recNo);
                html.print("</td>");
            }
            html.println("</tr>");
        }
        html.println("</table>");
    }
}
