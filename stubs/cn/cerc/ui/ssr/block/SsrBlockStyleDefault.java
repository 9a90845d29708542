// Stand-in for the host's UI component library: makes the items of chunk lines (record number,
// titled values, action link).
package cn.cerc.ui.ssr.block;

import java.util.List;
import java.util.function.Supplier;

import cn.cerc.db.core.DataRow;
import cn.cerc.ui.core.HtmlWriter;

public class SsrBlockStyleDefault {

    /** The record's number (from 1). */
    public ItItem getIt() {
        return new ItItem();
    }

    public RowString getRowString(String title, String field) {
        return new RowString(title, field);
    }

    public RowString getString(String title, String field) {
        return new RowString(title, field);
    }

    public RowNumber getNumber(String title, String field) {
        return new RowNumber(title, field);
    }

    /** A yes/no value. */
    public RowBoolean getBoolean(String title, String field) {
        return new RowBoolean(title, field);
    }

    /** The record's number with a check box of that name holding the value the supplier gives. */
    public CheckboxIt getCheckboxIt(String name, Supplier<String> value) {
        return new CheckboxIt(name, value);
    }

    /** A yes/no value. */
    public RowBoolean getRowBoolean(String title, String field) {
        return new RowBoolean(title, field);
    }

    /** A number; with a list the number is the index of the caption shown. */
    public RowNumber getRowNumber(String title, String field) {
        return new RowNumber(title, field);
    }

    /** A link to the address the supplier gives for the current record. */
    public Opera getOpera(Supplier<String> url) {
        return new Opera(url);
    }

    public static class ItItem extends VuiBlockItem {
        @Override
        public void output(HtmlWriter html, DataRow row, int recNo, boolean strict) {
            html.print(String.valueOf(recNo));
        }
    }

    public static class CheckboxIt extends VuiBlockItem {
        private final String name;
        private final Supplier<String> value;

        public CheckboxIt(String name, Supplier<String> value) {
            this.name = name;
            this.value = value;
        }

        @Override
        public void output(HtmlWriter html, DataRow row, int recNo, boolean strict) {
            html.print("<input type=\"checkbox\" name=\"%s\" value=\"%s\"> %d", HtmlWriter.escape(name),
                    HtmlWriter.escape(value.get()), recNo);
        }
    }

    /** A titled value. */
    public static class RowString extends VuiBlockItem {
        private final String title;
        private final String field;
        private boolean hideTitle;
        private Supplier<String> url;

        public RowString(String title, String field) {
            this.title = title;
            this.field = field;
        }

        protected String field() {
            return field;
        }

        public RowString hideTitle(boolean hideTitle) {
            this.hideTitle = hideTitle;
            return this;
        }

        /** The value links to the address the supplier gives. */
        public RowString url(Supplier<String> url) {
            this.url = url;
            return this;
        }

        /** The value as shown (not escaped). */
        protected String text(DataRow row, boolean strict) {
            return valueOf(row, field, strict);
        }

        @Override
        public void output(HtmlWriter html, DataRow row, int recNo, boolean strict) {
            if (!hideTitle)
                html.text(title).print("：");
            if (url != null)
                html.print("<a href=\"%s\">", HtmlWriter.escape(url.get())).text(text(row, strict)).print("</a>");
            else
                html.text(text(row, strict));
        }
    }

    public static class RowBoolean extends RowString {

        public RowBoolean(String title, String field) {
            super(title, field);
        }

        @Override
        protected String text(DataRow row, boolean strict) {
            valueOf(row, field(), strict);
            return row.getBoolean(field()) ? "是" : "否";
        }
    }

    public static class RowNumber extends RowString {
        private List<String> list;

        public RowNumber(String title, String field) {
            super(title, field);
        }

        /** Shows list.get(value) instead of the number. */
        public RowNumber toList(List<String> list) {
            this.list = list;
            return this;
        }

        /** Shows the name of the enum constant of that ordinal. */
        public RowNumber toList(Enum<?>[] values) {
            return toList(java.util.Arrays.stream(values).map(Enum::name).toList());
        }

        @Override
        protected String text(DataRow row, boolean strict) {
            String value = valueOf(row, field(), strict);
            if (list != null && !value.isEmpty()) {
                int index = row.getInt(field());
                if (index >= 0 && index < list.size())
                    return list.get(index);
            }
            return value;
        }
    }

    /** An action link; caption "内容" unless set. */
    public static class Opera extends VuiBlockItem {
        private final Supplier<String> url;
        private String text = "内容";

        public Opera(Supplier<String> url) {
            this.url = url;
        }

        public Opera text(String text) {
            this.text = text;
            return this;
        }

        @Override
        public void output(HtmlWriter html, DataRow row, int recNo, boolean strict) {
            html.print("<a href=\"%s\">", HtmlWriter.escape(url.get())).text(text).print("</a>");
        }
    }
}
