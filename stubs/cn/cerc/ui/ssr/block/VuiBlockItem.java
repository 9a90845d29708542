// Stand-in for the host's UI component library: what a chunk line's slot shows for a record.
package cn.cerc.ui.ssr.block;

import cn.cerc.db.core.DataRow;
import cn.cerc.ui.core.HtmlWriter;

public abstract class VuiBlockItem {

    /** Writes the item for one record; recNo counts from 1. */
    public abstract void output(HtmlWriter html, DataRow row, int recNo, boolean strict);

    /** The field's value as text; in strict mode a field missing from the record is an error. */
    protected static String valueOf(DataRow row, String field, boolean strict) {
        if (strict && !row.exists(field))
            throw new IllegalStateException("chunk: field not in record: " + field);
        return row.getString(field);
    }
}
