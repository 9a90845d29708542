// Stand-in for the host's UI component library: makes the blocks of a search form.
package cn.cerc.ui.ssr.form;

public class SsrFormStyleDefault {

    /** The form's submit button. */
    public FormSubmitButton getSubmitButton() {
        return new FormSubmitButton();
    }

    /** A search box with its submit button. */
    public FormSearchTextButtonField getSearchTextButton() {
        return new FormSearchTextButtonField();
    }

    /** A code with its name, picked with the dialog. */
    public FormCodeNameField getCodeName(String title, String field, String... dialog) {
        FormCodeNameField result = new FormCodeNameField(title, field);
        result.dialog(dialog);
        return result;
    }

    public FormHiddenField getHiddenField(String title, String field) {
        return new FormHiddenField(title, field);
    }

    /** A range of dates: from and to. */
    public FormDateRangeField getDateRange(String title, String fromField, String toField) {
        return new FormDateRangeField(title, fromField, toField);
    }

    /** A date block (yyyy-MM-dd). */
    public FormStringField getDate(String title, String field) {
        return new FormStringField(title, field);
    }

    /** A yes/no block: a check box sending "true". */
    public FormBooleanField getBoolean(String title, String field) {
        return new FormBooleanField(title, field);
    }

    /** A text block (a drop-down once options are added). */
    public FormStringField getString(String title, String field) {
        return new FormStringField(title, field);
    }

    /** A number block. */
    public FormStringField getNumber(String title, String field) {
        return new FormStringField(title, field).pattern("-?[0-9.]*");
    }

    /** A date-time block; setKind tells a date from a year-month. */
    public FormDatetimeField getDatetime(String title, String field) {
        return new FormDatetimeField(title, field);
    }
}
