// Stand-in for the host framework's field description: a column of a DataSet or DataRow.
package cn.cerc.db.core;

public class FieldMeta {
    public enum FieldKind {
        Memory, Storage, Calculated
    }

    private final String code;
    private String name;
    private FieldKind kind;
    private boolean identification;
    private boolean autoincrement;
    private String dataType;

    private cn.cerc.db.editor.OnGetText onGetText;

    public FieldMeta(String code) {
        this(code, FieldKind.Memory);
    }

    public FieldMeta(String code, FieldKind kind) {
        this.code = code;
        this.kind = kind;
    }

    public String code() {
        return code;
    }

    public String name() {
        return name == null ? code : name;
    }

    public FieldMeta setName(String name) {
        this.name = name;
        return this;
    }

    /** The text the field shows for a row is made by the editor. */
    public FieldMeta onGetText(cn.cerc.db.editor.OnGetText onGetText) {
        this.onGetText = onGetText;
        return this;
    }

    /** The text the field shows for the row: its editor's, else its value's. */
    public String getText(DataRow row) {
        if (onGetText != null)
            return onGetText.getText(new DataCell(row, code));
        return row.getString(code);
    }

    public FieldKind kind() {
        return kind;
    }

    public boolean storage() {
        return kind == FieldKind.Storage;
    }

    public boolean identification() {
        return identification;
    }

    public FieldMeta setIdentification(boolean value) {
        this.identification = value;
        return this;
    }

    public boolean autoincrement() {
        return autoincrement;
    }

    public FieldMeta setAutoincrement(boolean value) {
        this.autoincrement = value;
        return this;
    }

    /** The kind of the field's values (DataSet.buildMeta): string, number, boolean, date or datetime. */
    public String dataType() {
        return dataType;
    }

    public FieldMeta setDataType(String dataType) {
        this.dataType = dataType;
        return this;
    }
}
