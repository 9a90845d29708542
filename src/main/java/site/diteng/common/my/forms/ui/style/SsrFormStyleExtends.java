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
        return new CustomSearchButton(block);
    }

    public static class CustomSearchButton extends VuiFormField {
        private final VuiFormField block;

        public CustomSearchButton(VuiFormField block) {
            super(block.getTitle(), block.getField());
            this.block = block;
        }

        @Override
        public List<String> getFields() {
            return block.getFields();
        }

        @Override
        public void output(HtmlWriter html, VuiForm form) {
            block.output(html, form);
            html.print(" <button type=\"submit\" name=\"%s\" value=\"1\">查询</button>", HtmlWriter.escape(form.submitName()));
        }
    }
}
