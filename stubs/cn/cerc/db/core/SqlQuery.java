// Stand-in for the host framework's SQL data set: a DataSet filled by running its SQL command;
// the server-specific subclass runs it and writes posted rows back.
package cn.cerc.db.core;

public abstract class SqlQuery extends DataSet {
    private final IHandle handle;
    private final SqlText sql = new SqlText(SqlServerType.Mysql);

    public SqlQuery(IHandle handle) {
        this.handle = handle;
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

    /** A where clause added to the command by its build(). */
    public SqlWhere addWhere() {
        return new SqlWhere(sql);
    }

    public SqlQuery setMaximum(int maximum) {
        sql.setMaximum(maximum);
        return this;
    }

    /** Runs the command and holds the rows read, the cursor on the first one. */
    public abstract SqlQuery open();

    /** Opens, then refuses append, edit and delete. */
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
