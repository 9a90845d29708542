// Stand-in for the host framework's report column (its Excel and PDF outputs share them): a
// caption, a relative width, an alignment and the text it shows for a record.
package cn.cerc.mis.excel.output;

import cn.cerc.db.core.DataRow;

public abstract class Column {
    private final String code;
    private final String name;
    private final int width;
    private String align;

    public Column(String code, String name, int width) {
        this.code = code;
        this.name = name;
        this.width = width;
    }

    /** The field shown. */
    public String getCode() {
        return code;
    }

    /** The caption. */
    public String getName() {
        return name;
    }

    /** The width, relative to the other columns'. */
    public int getWidth() {
        return width;
    }

    /** "left", "right" or "center" (null: the output's default). */
    public String getAlign() {
        return align;
    }

    public Column setAlign(String align) {
        this.align = align;
        return this;
    }

    /** The text the column shows for the record. */
    public abstract String getText(DataRow record);
}
