// Stand-in for the host framework's SQL data set: runs its SQL on the session's database
// connection, holds the rows read, and writes posted and deleted rows back to the table named
// after "from" (found by UID_ when the table has it, else by its primary key); an insert leaves the
// auto-increment column to the database.
package cn.cerc.db.mysql;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Time;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.FieldMeta;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Session;
import cn.cerc.db.core.SqlOperator;
import cn.cerc.db.core.SqlQuery;

public class MysqlQuery extends SqlQuery {

    /** A query of the same session as the other. */
    public MysqlQuery(SqlQuery query) {
        this(query.handle());
    }

    public MysqlQuery(IHandle handle) {
        super(handle);
    }

    public MysqlServer server() {
        return handle().getSession().getProperty(Session.SQL_SESSION, MysqlServer.class);
    }

    @Override
    public MysqlQuery setMaximum(int maximum) {
        super.setMaximum(maximum);
        return this;
    }

    @Override
    public MysqlQuery open() {
        records().clear();
        fields().clear();
        setRecNo(0);
        String command = sql().command();
        List<Object> params = sql().params();
        Connection conn = server().getConnection();
        try {
            if (params.isEmpty()) {
                try (Statement st = conn.createStatement()) {
                    if (st.execute(command))
                        read(st.getResultSet());
                }
            } else {
                try (PreparedStatement ps = conn.prepareStatement(command)) {
                    SqlOperator.setParams(ps, params);
                    if (ps.execute())
                        read(ps.getResultSet());
                }
            }
        } catch (SQLException e) {
            throw new RuntimeException(e.getMessage() + " [" + command + "]", e);
        }
        first();
        return this;
    }

    @Override
    public MysqlQuery openReadonly() {
        super.openReadonly();
        return this;
    }

    private void read(ResultSet rs) throws SQLException {
        try (rs) {
            ResultSetMetaData meta = rs.getMetaData();
            int count = meta.getColumnCount();
            for (int i = 1; i <= count; i++)
                fields().add(meta.getColumnLabel(i), FieldMeta.FieldKind.Storage);
            while (rs.next()) {
                DataRow row = new DataRow(this);
                for (int i = 1; i <= count; i++)
                    row.setValue(meta.getColumnLabel(i), convert(rs.getObject(i)));
                records().add(row);
            }
        }
    }

    /** decimal -> Double, small and big integers -> Integer / Long, time -> "HH:mm:ss". */
    private static Object convert(Object value) {
        if (value instanceof BigDecimal b)
            return b.doubleValue();
        if (value instanceof BigInteger b)
            return b.longValue();
        if (value instanceof Short || value instanceof Byte)
            return ((Number) value).intValue();
        if (value instanceof Float f)
            return f.doubleValue();
        if (value instanceof Time t)
            return t.toString();
        return value;
    }

    private String table() {
        String table = sql().tableName();
        if (table == null)
            throw new IllegalStateException("no table after \"from\" to write to: " + sql().text());
        return table;
    }

    /** The columns that find the row: UID_ when the table and row have it, else the primary key. */
    private Map<String, Object> keysOf(MysqlServer.TableInfo info, DataRow row) {
        Map<String, Object> keys = new LinkedHashMap<>();
        if (info.hasColumn("UID_") && row.exists("UID_") && row.getOldValue("UID_") != null) {
            keys.put("UID_", row.getOldValue("UID_"));
            return keys;
        }
        List<String> missing = new ArrayList<>();
        for (String key : info.primaryKeys()) {
            if (row.exists(key))
                keys.put(key, row.getOldValue(key));
            else
                missing.add(key);
        }
        if (keys.isEmpty() || !missing.isEmpty())
            throw new IllegalStateException(String.format("%s: the row lacks the key %s to be written back",
                    info.table(), missing.isEmpty() ? info.primaryKeys() : missing));
        return keys;
    }

    @Override
    protected void insertStorage(DataRow row) {
        MysqlServer server = server();
        MysqlServer.TableInfo info = server.tableInfo(table());
        Map<String, Object> values = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : row.items().entrySet())
            if (entry.getValue() != null && info.hasColumn(entry.getKey())
                    && !entry.getKey().equals(info.autoIncrement()))
                values.put(entry.getKey(), entry.getValue());
        Object key = SqlOperator.insert(server.getConnection(), info.table(), values, info.autoIncrement() != null);
        if (key != null)
            row.setValue(info.autoIncrement(), key);
    }

    @Override
    protected void updateStorage(DataRow row) {
        MysqlServer server = server();
        MysqlServer.TableInfo info = server.tableInfo(table());
        Map<String, Object> values = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : row.items().entrySet()) {
            String field = entry.getKey();
            if (info.hasColumn(field) && !same(row.getOldValue(field), entry.getValue()))
                values.put(field, entry.getValue());
        }
        if (values.isEmpty())
            return;
        Map<String, Object> keys = keysOf(info, row);
        if (SqlOperator.update(server.getConnection(), info.table(), values, keys) == 0)
            throw new IllegalStateException(String.format("%s: no row found by %s to update", info.table(), keys));
    }

    @Override
    protected void deleteStorage(DataRow row) {
        MysqlServer server = server();
        MysqlServer.TableInfo info = server.tableInfo(table());
        Map<String, Object> keys = keysOf(info, row);
        if (SqlOperator.delete(server.getConnection(), info.table(), keys) == 0)
            throw new IllegalStateException(String.format("%s: no row found by %s to delete", info.table(), keys));
    }

    private static boolean same(Object a, Object b) {
        if (a == null || b == null)
            return a == b;
        if (a instanceof Number x && b instanceof Number y)
            return x.doubleValue() == y.doubleValue();
        if (a instanceof Boolean x && b instanceof Number y)
            return (x ? 1 : 0) == y.doubleValue();
        if (a instanceof Number x && b instanceof Boolean y)
            return x.doubleValue() == (y ? 1 : 0);
        return a.equals(b) || a.toString().equals(b.toString());
    }
}
