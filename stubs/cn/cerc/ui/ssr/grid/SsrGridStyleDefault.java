// Stand-in for the host's UI component library: makes the columns of a grid (VuiGrid): record
// number, text, number and check box.
package cn.cerc.ui.ssr.grid;

import java.util.List;
import java.util.function.Supplier;

import cn.cerc.db.core.DataRow;
import cn.cerc.ui.core.HtmlWriter;
import cn.cerc.ui.ssr.core.AlginEnum;

public class SsrGridStyleDefault {

    public GridIt getIt() {
        return new GridIt();
    }

    public GridString getString(String title, String field, int width) {
        return new GridString(title, field, width);
    }

    public GridNumber getNumber(String title, String field, int width) {
        return new GridNumber(title, field, width);
    }

    /** A check box named after the field. */
    public GridBoolean getBoolean(String title, String field, int width) {
        return new GridBoolean(title, field, width);
    }

    /** The record's number (from 1). */
    public static class GridIt extends VuiGridColumn {
        public GridIt() {
            super("序", "It_", 2);
        }

        @Override
        public void output(HtmlWriter html, DataRow row, int recNo) {
            html.print(String.valueOf(recNo));
        }
    }

    /** The field's value, linked to the address the supplier gives when set. */
    public static class GridString extends VuiGridColumn {
        private Supplier<String> url;

        public GridString(String title, String field, int width) {
            super(title, field, width);
        }

        public GridString url(Supplier<String> url) {
            this.url = url;
            return this;
        }

        @Override
        public GridString align(AlginEnum align) {
            super.align(align);
            return this;
        }

        protected String text(DataRow row) {
            return row.getString(getField());
        }

        @Override
        public void output(HtmlWriter html, DataRow row, int recNo) {
            if (url != null)
                html.print("<a href=\"%s\">", HtmlWriter.escape(url.get())).text(text(row)).print("</a>");
            else
                html.text(text(row));
        }
    }

    /** A number; with a list the number is the index of the caption shown. */
    public static class GridNumber extends GridString {
        private List<String> list;

        public GridNumber(String title, String field, int width) {
            super(title, field, width);
        }

        public GridNumber toList(Enum<?>[] values) {
            this.list = java.util.Arrays.stream(values).map(Enum::name).toList();
            return this;
        }

        @Override
        protected String text(DataRow row) {
            String value = row.getString(getField());
            if (list != null && !value.isEmpty()) {
                int index = row.getInt(getField());
                if (index >= 0 && index < list.size())
                    return list.get(index);
            }
            return value;
        }
    }

    /** A check box named after the field, sending the value the supplier gives. */
    public static class GridBoolean extends VuiGridColumn {
        private Supplier<String> value;
        private boolean readonly = true;
        private boolean allowCheckedAll;

        public GridBoolean(String title, String field, int width) {
            super(title, field, width);
        }

        public GridBoolean value(Supplier<String> value) {
            this.value = value;
            return this;
        }

        /** The title holds a box that checks every record's box. */
        public GridBoolean allowCheckedAll(boolean allowCheckedAll) {
            this.allowCheckedAll = allowCheckedAll;
            return this;
        }

        public boolean isAllowCheckedAll() {
            return allowCheckedAll;
        }

        public GridBoolean readonly(boolean readonly) {
            this.readonly = readonly;
            return this;
        }

        @Override
        public void output(HtmlWriter html, DataRow row, int recNo) {
            String text = value != null ? value.get() : row.getString(getField());
            html.print("<input type=\"checkbox\" name=\"%s\" value=\"%s\"%s>", HtmlWriter.escape(getField()),
                    HtmlWriter.escape(text), readonly ? " disabled" : "");
        }
    }
}
