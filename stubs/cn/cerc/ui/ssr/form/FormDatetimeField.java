// Stand-in for the host's UI component library: a date-time block of a search form (a text input
// with the hint and pattern of its kind).
package cn.cerc.ui.ssr.form;

public class FormDatetimeField extends FormStringField {
    private DatetimeKindEnum kind = DatetimeKindEnum.Date;

    public FormDatetimeField(String title, String field) {
        super(title, field);
    }

    public FormDatetimeField setKind(DatetimeKindEnum kind) {
        this.kind = kind;
        return this;
    }

    public DatetimeKindEnum getKind() {
        return kind;
    }
}
