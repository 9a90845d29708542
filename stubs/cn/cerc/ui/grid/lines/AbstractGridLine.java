// Stand-in for the host's UI component library: one line of a grid's phone layout, showing some
// of the grid's fields for each record.
package cn.cerc.ui.grid.lines;

import java.util.ArrayList;
import java.util.List;

import cn.cerc.db.core.DataRow;
import cn.cerc.ui.core.HtmlWriter;
import cn.cerc.ui.fields.AbstractField;

public abstract class AbstractGridLine {
    private final List<AbstractField> items = new ArrayList<>();
    private boolean table;

    /** Adds fields to the line; null fields are left out. */
    public AbstractGridLine addItem(AbstractField... fields) {
        for (AbstractField field : fields)
            if (field != null)
                items.add(field);
        return this;
    }

    public List<AbstractField> getItems() {
        return items;
    }

    public boolean isTable() {
        return table;
    }

    /** Shows the line's fields as table cells (title: value) instead of side by side. */
    public AbstractGridLine setTable(boolean table) {
        this.table = table;
        return this;
    }

    /** Writes the line for one record; recNo counts from 1. */
    public abstract void output(HtmlWriter html, DataRow row, int recNo);
}
