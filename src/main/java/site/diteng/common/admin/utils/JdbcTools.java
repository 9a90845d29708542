package site.diteng.common.admin.utils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Optional;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlOperator;
import cn.cerc.db.mysql.MysqlClient;
import cn.cerc.db.mysql.MysqlServer;

/**
 * Parameterized SQL on the handle's own connection (the one its transactions use).
 */
public class JdbcTools {

    /** The first column of the first row, or empty when there is no row or the value is null. */
    public static Optional<Object> queryValue(IHandle handle, String sql, Object... params) {
        // The client is taken from the session's "sqlSession" server for each call and closed by
        // try-with-resources.
        try (MysqlClient client = handle.getSession().getProperty("sqlSession", MysqlServer.class).getClient()) {
            Connection conn = client.getConnection();
            try (PreparedStatement ps = conn.prepareStatement(sql)) {
                // Parameters are bound, never joined into the SQL text.
                SqlOperator.setParams(ps, Arrays.asList(params));
                try (ResultSet rs = ps.executeQuery()) {
                    // Only the first row is read; any further rows are ignored.
                    if (!rs.next())
                        return Optional.empty();
                    return Optional.ofNullable(rs.getObject(1));
                }
            }
        } catch (SQLException e) {
            // SQLException is rethrown unchecked, so callers declare nothing but must still expect
            // the failure.
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    public static String queryString(IHandle handle, String sql, Object... params) {
        // No row and a null value both give "", never null.
        return queryValue(handle, sql, params).map(Object::toString).orElse("");
    }

    public static double queryDouble(IHandle handle, String sql, Object... params) {
        // No row and a null value both give 0.
        return queryValue(handle, sql, params).map(JdbcTools::toDouble).orElse(0d);
    }

    /** True when the value is true or a non-zero number; false when there is none. */
    public static boolean queryBoolean(IHandle handle, String sql, Object... params) {
        return queryDouble(handle, sql, params) != 0;
    }

    private static double toDouble(Object value) {
        if (value instanceof Number number)
            return number.doubleValue();
        if (value instanceof Boolean flag)
            return flag ? 1 : 0;
        // Any other type is parsed as text; text that is not a number throws
        // NumberFormatException.
        return Double.parseDouble(value.toString());
    }

    /** Runs an insert, update or delete; returns the number of rows changed. */
    public static int execute(IHandle handle, String sql, Object... params) {
        try (MysqlClient client = handle.getSession().getProperty("sqlSession", MysqlServer.class).getClient()) {
            Connection conn = client.getConnection();
            try (PreparedStatement ps = conn.prepareStatement(sql)) {
                SqlOperator.setParams(ps, Arrays.asList(params));
                return ps.executeUpdate();
            }
        } catch (SQLException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }
}
