// Stand-in for the host's UI component library: a column of a grid (VuiGrid): its title, width and
// what a cell shows for a record.
package cn.cerc.ui.ssr.grid;

import cn.cerc.db.core.DataRow;
import cn.cerc.ui.core.HtmlWriter;
import cn.cerc.ui.ssr.core.AlginEnum;
import cn.cerc.ui.ssr.core.SsrBlock;

public abstract class VuiGridColumn extends SsrBlock {
    private final String title;
    private final String field;
    private final int width;
    private AlginEnum align;

    protected VuiGridColumn(String title, String field, int width) {
        this.title = title;
        this.field = field;
        this.width = width;
    }

    public String getTitle() {
        return title;
    }

    public String getField() {
        return field;
    }

    public int getWidth() {
        return width;
    }

    public VuiGridColumn align(AlginEnum align) {
        this.align = align;
        return this;
    }

    public AlginEnum getAlign() {
        return align;
    }

    /** Writes the cell of the record (recNo from 1). */
    public abstract void output(HtmlWriter html, DataRow row, int recNo);
}
