// Stand-in for the host's UI component library: the phone layout of a DataSet: a list of its
// records, each written as the chunk's blocks (lines).
package cn.cerc.ui.ssr.block;

import cn.cerc.ui.grid.DataGrid;
import cn.cerc.db.core.DataSet;
import cn.cerc.ui.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

public class VuiChunk extends UIComponent {
    private final SsrBlockStyleDefault defaultStyle = new SsrBlockStyleDefault();
    private DataSet dataSet;
    private boolean strict = true;
    private DataGrid.Pages pages = new DataGrid.Pages();

    public VuiChunk(UIComponent owner) {
        super(owner);
    }

    public VuiChunk dataSet(DataSet dataSet) {
        this.dataSet = dataSet;
        return this;
    }

    public DataSet dataSet() {
        return dataSet;
    }

    /** When strict, every field a block shows must be in the records. */
    public VuiChunk strict(boolean strict) {
        this.strict = strict;
        return this;
    }

    /** How many records the chunk shows. */
    public VuiChunk setPage(DataGrid.Pages pages) {
        this.pages = pages;
        return this;
    }

    public SsrBlockStyleDefault defaultStyle() {
        return defaultStyle;
    }

    /** Writes each record as the blocks; the DataSet's cursor is on the record being written. */
    @Override
    public void output(HtmlWriter html) {
        if (dataSet == null)
            throw new IllegalStateException("VuiChunk has no DataSet");
        html.println("<div class=\"chunk\">");
        for (int recNo = 1; recNo <= Math.min(dataSet.size(), pages.getPageSize()); recNo++) {
            dataSet.setRecNo(recNo);
            html.println("<div class=\"record\">");
            for (UIComponent child : getComponents())
                if (child instanceof VuiBlock block)
                    block.output(html, dataSet.current(), recNo, strict);
            html.println("</div>");
        }
        html.println("</div>");
    }
}
