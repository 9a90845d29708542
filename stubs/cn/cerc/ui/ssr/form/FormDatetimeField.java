// Stand-in for the host's UI component library: a date-time block of a search form (a text input
// with the hint and pattern of its kind).
package cn.cerc.ui.ssr.form;

public class FormDatetimeField extends FormStringField {

    public FormDatetimeField(String title, String field) {
        super(title, field);
        setKind(DatetimeKindEnum.Date);
    }

    /** What the block asks for: its input takes the hint and pattern of the kind. */
    public FormDatetimeField setKind(DatetimeKindEnum kind) {
        if (kind == DatetimeKindEnum.YearMonth)
            placeholder("yyyyMM").pattern("\\d{6}");
        else
            placeholder("yyyy-MM-dd").pattern("\\d{4}-\\d{2}-\\d{2}");
        return this;
    }
}
