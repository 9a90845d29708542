// Stand-in for the host framework's row writer: inserts, updates and deletes rows of a table with
// generated SQL that passes every value as a parameter.
package cn.cerc.db.core;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SqlOperator {
    private String table;

    /** The rows go to MySQL over the connection given to insert, so neither the handle nor the type is kept. */
    public SqlOperator(IHandle handle, SqlServerType serverType) {
    }

    public SqlOperator setTable(String table) {
        this.table = table;
        return this;
    }

    /**
     * Inserts the row's storage fields (those with a value; not the auto-increment one) into the
     * table; the generated key goes back into the auto-increment field.
     */
    public boolean insert(Connection connection, DataRow row) {
        if (table == null || table.isEmpty())
            throw new IllegalStateException("SqlOperator: table is not set");
        Map<String, Object> values = new LinkedHashMap<>();
        String autoField = null;
        for (FieldMeta meta : row.fields()) {
            if (!meta.storage())
                continue;
            if (meta.autoincrement()) {
                autoField = meta.code();
                continue;
            }
            if (row.getValue(meta.code()) != null)
                values.put(meta.code(), row.getValue(meta.code()));
        }
        Object key = insert(connection, table, values, autoField != null);
        if (autoField != null && key != null)
            row.setValue(autoField, key);
        return true;
    }

    /** insert into table (columns) values (?...); returns the generated key when asked, else null. */
    public static Object insert(Connection connection, String table, Map<String, Object> values,
            boolean generatedKey) {
        if (values.isEmpty())
            throw new IllegalArgumentException("insert into " + table + ": no values");
        StringBuilder names = new StringBuilder();
        StringBuilder marks = new StringBuilder();
        for (String column : values.keySet()) {
            if (names.length() > 0) {
                names.append(",");
                marks.append(",");
            }
            names.append("`").append(column).append("`");
            marks.append("?");
        }
        String sql = String.format("insert into `%s` (%s) values (%s)", table, names, marks);
        try (PreparedStatement ps = generatedKey ? connection.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)
                : connection.prepareStatement(sql)) {
            setParams(ps, new ArrayList<>(values.values()));
            ps.executeUpdate();
            if (generatedKey) {
                try (ResultSet rs = ps.getGeneratedKeys()) {
                    if (rs.next())
                        return rs.getLong(1);
                }
            }
            return null;
        } catch (SQLException e) {
            throw new RuntimeException(e.getMessage() + " [" + sql + "]", e);
        }
    }

    /** update table set column=?... where key=?...; returns the count of rows changed. */
    public static int update(Connection connection, String table, Map<String, Object> values,
            Map<String, Object> keys) {
        if (values.isEmpty())
            return 0;
        List<Object> params = new ArrayList<>();
        StringBuilder sets = new StringBuilder();
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            if (sets.length() > 0)
                sets.append(",");
            sets.append("`").append(entry.getKey()).append("`=?");
            params.add(entry.getValue());
        }
        String sql = String.format("update `%s` set %s where %s", table, sets, keyClause(keys, params));
        return execute(connection, sql, params);
    }

    /** delete from table where key=?...; returns the count of rows removed. */
    public static int delete(Connection connection, String table, Map<String, Object> keys) {
        List<Object> params = new ArrayList<>();
        String sql = String.format("delete from `%s` where %s", table, keyClause(keys, params));
        return execute(connection, sql, params);
    }

    private static String keyClause(Map<String, Object> keys, List<Object> params) {
        if (keys.isEmpty())
            throw new IllegalArgumentException("no key to find the row by");
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, Object> entry : keys.entrySet()) {
            if (sb.length() > 0)
                sb.append(" and ");
            if (entry.getValue() == null) {
                sb.append("`").append(entry.getKey()).append("` is null");
            } else {
                sb.append("`").append(entry.getKey()).append("`=?");
                params.add(entry.getValue());
            }
        }
        return sb.toString();
    }

    private static int execute(Connection connection, String sql, List<Object> params) {
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            setParams(ps, params);
            return ps.executeUpdate();
        } catch (SQLException e) {
            throw new RuntimeException(e.getMessage() + " [" + sql + "]", e);
        }
    }

    /** Sets the parameters: a FastDate as a date, a Datetime as a timestamp, an enum as its ordinal. */
    public static void setParams(PreparedStatement ps, List<Object> params) throws SQLException {
        for (int i = 0; i < params.size(); i++)
            ps.setObject(i + 1, toJdbc(params.get(i)));
    }

    public static Object toJdbc(Object value) {
        if (value instanceof FastDate f)
            return java.sql.Date.valueOf(f.asLocalDateTime().toLocalDate());
        if (value instanceof Datetime d)
            return Timestamp.valueOf(d.asLocalDateTime());
        if (value instanceof Enum<?> e)
            return e.ordinal();
        return value;
    }
}
