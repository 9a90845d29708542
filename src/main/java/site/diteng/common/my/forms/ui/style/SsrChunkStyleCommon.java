package site.diteng.common.my.forms.ui.style;

import java.util.function.Supplier;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.ui.core.HtmlWriter;
import cn.cerc.ui.ssr.block.VuiBlockItem;
import site.diteng.common.my.forms.ui.TBNoField;

/**
 * Items of the phone lines of the program's own: a product by name and specification, a user by
 * name, and values the screen works out itself.
 */
public class SsrChunkStyleCommon {

    /** The product of the field by name (Desc_) and specification (Spec_). */
    public DescSpecItem getDescSpecField(DataSet dataSet, String field) {
        return new DescSpecItem("品名规格");
    }

    /** The product of the field by name and specification, under the title. */
    public DescSpecItem getDescSpecField(DataSet dataSet, String title, String field, String partField) {
        DescSpecItem item = new DescSpecItem(title);
        item.hideTitle(title.isEmpty());
        return item;
    }

    /** The document number linked to the address the supplier gives, with its status. */
    public TitledItem getTBNo(DataSet dataSet, String title, String tbNoField, String statusField, Supplier<String> url) {
        return new TitledItem(title, row -> String.format("<a href=\"%s\">%s</a> %s", HtmlWriter.escape(url.get()),
                HtmlWriter.escape(row.getString(tbNoField)), HtmlWriter.escape(TBNoField.statusName(row.getInt(statusField)))))
                .hideTitle(title.isEmpty());
    }

    /** The HTML the supplier gives for the current record. */
    public TitledItem getCustomRowString(String title, String field, Supplier<String> html) {
        return new TitledItem(title, row -> html.get());
    }

    /** The text the supplier gives for the current record. */
    public TitledItem getCustomString(String title, String field, Supplier<String> text) {
        return new TitledItem(title, row -> HtmlWriter.escape(text.get()));
    }

    /** The product class of the record: Class1_, Class2_ and Class3_ joined by "->". */
    public TitledItem getPartClassField() {
        return new TitledItem("商品类别", row -> {
            StringBuilder sb = new StringBuilder(HtmlWriter.escape(row.getString("Class1_")));
            for (String level : new String[] { "Class2_", "Class3_" })
                if (row.hasValue(level))
                    sb.append("-&gt;").append(HtmlWriter.escape(row.getString(level)));
            return sb.toString();
        });
    }

    /** The user's name, else the code. */
    public TitledItem getUserField(String title, String codeField, String nameField) {
        return new TitledItem(title, row -> HtmlWriter
                .escape(row.hasValue(nameField) ? row.getString(nameField) : row.getString(codeField)));
    }

    public interface RowHtml {
        String html(DataRow row);
    }

    /** A product by name and specification, from the fields set (Desc_ and Spec_ unless set). */
    public static class DescSpecItem extends TitledItem {
        private final String[] fields = { "Desc_", "Spec_" };

        public DescSpecItem(String title) {
            super(title, null);
        }

        public DescSpecItem descField(String descField) {
            fields[0] = descField;
            return this;
        }

        public DescSpecItem specField(String specField) {
            fields[1] = specField;
            return this;
        }

        @Override
        protected String html(DataRow row) {
            String spec = row.getString(fields[1]);
            return HtmlWriter.escape(row.getString(fields[0])) + (spec.isEmpty() ? "" : " " + HtmlWriter.escape(spec));
        }
    }

    /** A titled item written as the HTML made for the record. */
    public static class TitledItem extends VuiBlockItem {
        private final String title;
        private final RowHtml content;
        private boolean hideTitle;

        public TitledItem(String title, RowHtml content) {
            this.title = title;
            this.content = content;
        }

        public TitledItem hideTitle() {
            this.hideTitle = true;
            return this;
        }

        public TitledItem hideTitle(boolean hideTitle) {
            this.hideTitle = hideTitle;
            return this;
        }

        /** The item as a line of its own. */
        public TitledItem row() {
            return this;
        }

        /** The HTML of the record. */
        protected String html(DataRow row) {
            return content.html(row);
        }

        @Override
        public void output(HtmlWriter html, DataRow row, int recNo, boolean strict) {
            if (!hideTitle)
                html.text(title).print("：");
            html.print(html(row));
        }
    }
}
