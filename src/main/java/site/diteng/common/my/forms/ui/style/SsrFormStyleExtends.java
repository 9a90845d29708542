package site.diteng.common.my.forms.ui.style;

import java.util.List;

import cn.cerc.ui.core.HtmlWriter;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.ssr.form.VuiFormField;

/**
 * Search form blocks of the program's own: a block with the search button beside it.
 */
public class SsrFormStyleExtends {

    /** The block, then the form's submit button. */
    public VuiFormField getCustomSearchButton(VuiFormField block) {
        return new CustomSearchButton(block, null);
    }

    /** The block, an input of the most records to show (its field), then the submit button. */
    public VuiFormField getCustomSearchButton(VuiFormField block, String maxRecordField) {
        return new CustomSearchButton(block, maxRecordField);
    }

    public static class CustomSearchButton extends VuiFormField {
        private final VuiFormField block;
        private final String maxRecordField;

        public CustomSearchButton(VuiFormField block, String maxRecordField) {
            // The block's title and field are passed on so the form takes this item for that
            // block.
            super(block.getTitle(), block.getField());
            this.block = block;
            this.maxRecordField = maxRecordField;
        }

        @Override
        public List<String> getFields() {
            // Without a max-records field the block's own list is returned unchanged.
            if (maxRecordField == null)
                return block.getFields();
            // A copy, because adding to the block's own list would change the block.
            List<String> fields = new java.util.ArrayList<>(block.getFields());
            fields.add(maxRecordField);
            return fields;
        }

        @Override
        public void output(HtmlWriter html, VuiForm form) {
            // Order on the line: the block, then the max-records input, then the button.
            block.output(html, form);
            if (maxRecordField != null)
                html.print(" <input type=\"number\" name=\"%s\" value=\"%s\">", HtmlWriter.escape(maxRecordField),
                        HtmlWriter.escape(form.dataRow().getString(maxRecordField)));
            // The button sends the form's submit name with value 1, so the request carries the
            // form's submit parameter.
            html.print(" <button type=\"submit\" name=\"%s\" value=\"1\">查询</button>", HtmlWriter.escape(form.submitName()));
        }
    }
}
