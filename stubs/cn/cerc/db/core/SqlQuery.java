// Stand-in for the host framework's SQL data set: a DataSet filled by running its SQL command;
// the server-specific subclass runs it and writes posted rows back.
package cn.cerc.db.core;

public abstract class SqlQuery extends DataSet {
    private final IHandle handle;
    private final SqlText sql = new SqlText();

    public SqlQuery(IHandle handle) {
        this.handle = handle;
        sql.owner = this;
    }

    public IHandle handle() {
        return handle;
    }

    public SqlText sql() {
        return sql;
    }

    /** Appends the text as written to the command. */
    public SqlText add(String text) {
        return sql.add(text);
    }

    /** Appends String.format(format, args) to the command. */
    public SqlText add(String format, Object... args) {
        return sql.add(format, args);
    }

    /** Appends the command's text and its parameters. */
    public SqlText add(SqlText text) {
        return sql.addParams(text.text(), text.params());
    }

    /** A where clause added to the command by its build(). */
    public SqlWhere addWhere() {
        return new SqlWhere(sql);
    }

    /** A where clause whose one-argument conditions take their values from the row. */
    public SqlWhere addWhere(DataRow dataRow) {
        return new SqlWhere(sql).setDataRow(dataRow);
    }

    /** The command. */
    public SqlText sqlText() {
        return sql;
    }

    public String getCorpNo() {
        return handle.getCorpNo();
    }

    public SqlQuery setMaximum(int maximum) {
        sql.setMaximum(maximum);
        return this;
    }

    /** Runs the command and holds the rows read, the cursor on the first one. */
    public abstract SqlQuery open();

    @Override
    public SqlQuery setReadonly(boolean readonly) {
        super.setReadonly(readonly);
        return this;
    }

    /** Opens, then refuses append and edit; a row deleted is dropped from memory only. */
    public SqlQuery openReadonly() {
        open();
        setReadonly(true);
        return this;
    }

    /** Clears the rows, the fields and the command. */
    @Override
    public void clear() {
        super.clear();
        setReadonly(false);
        sql.clear();
    }
}
