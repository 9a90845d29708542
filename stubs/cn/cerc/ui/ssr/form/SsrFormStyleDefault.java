// Stand-in for the host's UI component library: makes the blocks of a search form.
package cn.cerc.ui.ssr.form;

public class SsrFormStyleDefault {

    /** A search box with its submit button. */
    public FormSearchTextButtonField getSearchTextButton() {
        return new FormSearchTextButtonField();
    }

    /** A text block (a drop-down once options are added). */
    public FormStringField getString(String title, String field) {
        return new FormStringField(title, field);
    }
}
