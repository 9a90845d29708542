// Stand-in for the host's UI component library: one line of a grid: its fields (added to it as its
// components or with addItem) for each record; a line can be hidden for some records.
package cn.cerc.ui.grid.lines;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.ui.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.ExpendField;

public abstract class AbstractGridLine extends UIComponent {
    private final List<AbstractField> items = new ArrayList<>();
    private final Map<Integer, Cell> cells = new HashMap<>();
    private boolean table;
    private boolean visible = true;
    private DataSet dataSet;
    private ExpendField expender;

    /** A cell of the line: the field of that index, spanning colSpan columns. */
    public static class Cell {
        private int colSpan = 1;

        public int getColSpan() {
            return colSpan;
        }

        public Cell setColSpan(int colSpan) {
            this.colSpan = colSpan;
            return this;
        }
    }

    protected AbstractGridLine(UIComponent owner) {
        super(owner);
    }

    /** Adds fields to the line; null fields are left out. */
    public AbstractGridLine addItem(AbstractField... fields) {
        for (AbstractField field : fields)
            if (field != null)
                items.add(field);
        return this;
    }

    /** The fields of the line: those made on it, then those added. */
    public List<AbstractField> getFields() {
        List<AbstractField> fields = new ArrayList<>();
        for (UIComponent child : getComponents())
            if (child instanceof AbstractField field && !field.isHidden())
                fields.add(field);
        fields.addAll(items);
        return fields;
    }

    /** The cell of the field of that index (from 0). */
    public Cell getCell(int index) {
        return cells.computeIfAbsent(index, i -> new Cell());
    }

    public boolean isTable() {
        return table;
    }

    /** Shows the line's fields as table cells (title: value) instead of side by side. */
    public AbstractGridLine setTable(boolean table) {
        this.table = table;
        return this;
    }

    public boolean isVisible() {
        return visible;
    }

    public AbstractGridLine setVisible(boolean visible) {
        this.visible = visible;
        return this;
    }

    /** The grid's records, the cursor on the record being written. */
    public DataSet dataSet() {
        return dataSet;
    }

    public void setDataSet(DataSet dataSet) {
        this.dataSet = dataSet;
    }

    /** The line shows only when the record is expanded with that field. */
    public AbstractGridLine setExpender(ExpendField expender) {
        this.expender = expender;
        return this;
    }

    public ExpendField getExpender() {
        return expender;
    }

    /** Writes the line for one record; recNo counts from 1. */
    public abstract void output(HtmlWriter html, DataRow row, int recNo);
}
