// Stand-in for the host framework's database server of a session: one JDBC connection to the database,
// opened on first use from the mysql.* settings and shared by every query of the session.
package cn.cerc.db.mysql;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import cn.cerc.db.core.ServerConfig;

public class MysqlServer implements AutoCloseable {
    private Connection connection;
    private final Map<String, TableInfo> tables = new HashMap<>();

    /** A table's columns (any case), primary key and auto-increment column (or null). */
    public record TableInfo(String table, Set<String> columns, List<String> primaryKeys, String autoIncrement) {
        public boolean hasColumn(String column) {
            return columns.contains(column);
        }
    }

    static {
        try {
            // registers the driver with DriverManager also when the class path is not the system one
            Class.forName("org.mariadb.jdbc.Driver");
        } catch (ClassNotFoundException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    public static String getUrl() {
        return String.format("jdbc:mariadb://%s/%s", ServerConfig.getProperty("mysql.site", "127.0.0.1:3306"),
                ServerConfig.getProperty("mysql.database", "stock"));
    }

    public synchronized Connection getConnection() {
        try {
            if (connection == null || connection.isClosed())
                connection = DriverManager.getConnection(getUrl(), ServerConfig.getProperty("mysql.username"),
                        ServerConfig.getProperty("mysql.password"));
            return connection;
        } catch (SQLException e) {
            throw new RuntimeException("cannot connect to " + getUrl() + ": " + e.getMessage(), e);
        }
    }

    /** A client over the shared connection; closing it leaves the connection open. */
    public MysqlClient getClient() {
        return new MysqlClient(this);
    }

    /** The table's columns and keys, read once per session with "show columns". */
    public synchronized TableInfo tableInfo(String table) {
        TableInfo info = tables.get(table);
        if (info != null)
            return info;
        Set<String> columns = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        List<String> keys = new ArrayList<>();
        String auto = null;
        try (Statement st = getConnection().createStatement();
                ResultSet rs = st.executeQuery("show columns from `" + table.replace("`", "") + "`")) {
            while (rs.next()) {
                String field = rs.getString("Field");
                columns.add(field);
                if ("PRI".equalsIgnoreCase(rs.getString("Key")))
                    keys.add(field);
                String extra = rs.getString("Extra");
                if (extra != null && extra.toLowerCase().contains("auto_increment"))
                    auto = field;
            }
        } catch (SQLException e) {
            throw new RuntimeException("cannot read the columns of " + table + ": " + e.getMessage(), e);
        }
        info = new TableInfo(table, columns, keys, auto);
        tables.put(table, info);
        return info;
    }

    @Override
    public synchronized void close() {
        try {
            if (connection != null && !connection.isClosed())
                connection.close();
        } catch (SQLException e) {
            throw new RuntimeException(e.getMessage(), e);
        } finally {
            connection = null;
        }
    }
}
