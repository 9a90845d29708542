/*
 * Supplies a grid column that prints a product's name and, on a second line, its specification. By
 * default the column reads Desc_ and Spec_, and its chaining setters point it at other fields.
 */
package site.diteng.common.admin.forms.ui;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.ui.core.HtmlWriter;
import cn.cerc.ui.ssr.grid.VuiGridColumn;

/**
 * Grid columns of the program's own: a product by name and specification.
 */
public class SsrGridStyleCommon {

    /** The product of the field by name and, below it, specification. */
    public DescSpecColumn getDescSpecField(DataSet dataSet, String title, String field) {
        return new DescSpecColumn(title, field);
    }

    public static class DescSpecColumn extends VuiGridColumn {
        private String descField = "Desc_";
        private String specField = "Spec_";

        public DescSpecColumn(String title, String field) {
            // The width is fixed at 10 for every column of this kind.
            super(title, field, 10);
        }

        public DescSpecColumn setDescField(String descField) {
            this.descField = descField;
            return this;
        }

        public DescSpecColumn setSpecField(String specField) {
            this.specField = specField;
            return this;
        }

        @Override
        public void output(HtmlWriter html, DataRow row, int recNo) {
            html.text(row.getString(descField));
            // The break and spec line are written only when the spec is non-empty: Desc_ "Bolt"
            // with Spec_ "M6" prints "Bolt<br>M6", while an empty Spec_ prints "Bolt" alone.
            if (!row.getString(specField).isEmpty())
                html.print("<br>").text(row.getString(specField));
        }
    }
}
