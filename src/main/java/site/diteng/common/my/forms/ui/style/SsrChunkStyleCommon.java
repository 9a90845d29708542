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
    public TitledItem getDescSpecField(DataSet dataSet, String field) {
        // The content is null: descField is set, so output reads Desc_ and Spec_ and never calls
        // it.
        return new TitledItem("品名规格", null).descField("Desc_");
    }

    /** The product of the field by name and specification, under the title. */
    public TitledItem getDescSpecField(DataSet dataSet, String title, String field, String partField) {
        // An empty title hides the label. partField puts the product code before the name and
        // specification.
        return new TitledItem(title, null).descField("Desc_").partCode(partField).hideTitle(title.isEmpty());
    }

    /** The document number linked to the address the supplier gives, with its status. */
    public TitledItem getTBNo(DataSet dataSet, String title, String tbNoField, String statusField, Supplier<String> url) {
        // url.get() runs for each record written, so the supplier can read the current record
        // itself. Number, link and status name are all escaped; the status is shown as
        // TBNoField.statusName gives it for the number.
        return new TitledItem(title, row -> String.format("<a href=\"%s\">%s</a> %s", HtmlWriter.escape(url.get()),
                HtmlWriter.escape(row.getString(tbNoField)), HtmlWriter.escape(TBNoField.statusName(row.getInt(statusField)))))
                .hideTitle(title.isEmpty());
    }

    /** The HTML the supplier gives for the current record. */
    public TitledItem getCustomRowString(String title, String field, Supplier<String> html) {
        // Printed unescaped, so the supplier's markup shows. The record passed in is not read.
        return new TitledItem(title, row -> html.get());
    }

    /** The text the supplier gives for the current record. */
    public TitledItem getCustomString(String title, String field, Supplier<String> text) {
        // Escaped, so the supplier's text shows literally even if it holds < or &.
        return new TitledItem(title, row -> HtmlWriter.escape(text.get()));
    }

    /** The field's text under the title; nothing, title included, when the field is empty. */
    public TitledItem getVisibleString(String title, String field) {
        return new TitledItem(title, row -> HtmlWriter.escape(row.getString(field))) {
            @Override
            public void output(HtmlWriter html, DataRow row, int recNo, boolean strict) {
                // When the field has no value the title is skipped too, so the line vanishes
                // instead of showing an empty label.
                if (row.hasValue(field))
                    super.output(html, row, recNo, strict);
            }
        };
    }

    /** The product class of the record: Class1_, Class2_ and Class3_ joined by "->". */
    public TitledItem getPartClassField() {
        return new TitledItem("商品类别", row -> {
            // Class1_ is always written; a lower level is appended only when it has a value. E.g.
            // "A", "B", "" gives "A->B". The arrow is written as &gt; because the result is HTML.
            StringBuilder sb = new StringBuilder(HtmlWriter.escape(row.getString("Class1_")));
            for (String level : new String[] { "Class2_", "Class3_" })
                if (row.hasValue(level))
                    sb.append("-&gt;").append(HtmlWriter.escape(row.getString(level)));
            return sb.toString();
        });
    }

    /** The user's name, else the code. */
    public TitledItem getUserField(String title, String codeField, String nameField) {
        // The code is the fallback, so a user without a name still shows by code.
        return new TitledItem(title, row -> HtmlWriter
                .escape(row.hasValue(nameField) ? row.getString(nameField) : row.getString(codeField)));
    }

    /** The document number of the field, as TBLinkField shows it in a grid. */
    public TitledItem getTBLinkField(String title, String field) {
        return new TitledItem(title, row -> HtmlWriter.escape(row.getString(field)));
    }

    /**
     * Whatever it returns is printed unescaped, so it must already be HTML.
     */
    public interface RowHtml {
        String html(DataRow row);
    }

    /** A titled item written as the HTML made for the record. */
    public static class TitledItem extends VuiBlockItem {
        /**
         * Not final: title() may change it after construction.
         */
        private String title;
        private final RowHtml content;
        private boolean hideTitle;
        private String partField;
        private String descField;
        private String specField;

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

        public TitledItem title(String title) {
            this.title = title;
            return this;
        }

        /** The product code shown before the name comes from this field. */
        public TitledItem partCode(String partField) {
            this.partField = partField;
            return this;
        }

        /** The product's name comes from this field (instead of the item's own content). */
        public TitledItem descField(String descField) {
            this.descField = descField;
            return this;
        }

        /** The product's specification comes from this field. */
        public TitledItem specField(String specField) {
            this.specField = specField;
            return this;
        }

        /** The product's popularity bar beside it; no popularity figures are kept, so nothing more shows. */
        public TitledItem popularBar() {
            return this;
        }

        /** The item as a line of its own. */
        public TitledItem row() {
            return this;
        }

        @Override
        public void output(HtmlWriter html, DataRow row, int recNo, boolean strict) {
            if (!hideTitle)
                html.text(title).print("：");
            // With neither descField nor specField set, the item writes its content. With either
            // one set, it writes the product and ignores content.
            if (descField == null && specField == null) {
                // Items built with a null content always set descField, so content is never called
                // here for them.
                html.print(content.html(row));
                return;
            }
            if (partField != null)
                html.text(row.getString(partField)).print(" ");
            // An unset field falls back to Desc_ or Spec_, so setting only specField still takes
            // the name from Desc_.
            html.text(row.getString(descField == null ? "Desc_" : descField));
            String spec = row.getString(specField == null ? "Spec_" : specField);
            // No specification means no separating space. E.g. code P1, name Bolt, specification
            // M6 gives "P1 Bolt M6".
            if (!spec.isEmpty())
                html.print(" ").text(spec);
        }
    }
}
