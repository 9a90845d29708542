// Stand-in for the host framework's transaction on the session's connection: commit() commits,
// close() without commit rolls back; a transaction opened inside another joins the outer one
// (its commit and close leave the work to the outer one).
package cn.cerc.db.mysql;

import java.sql.Connection;
import java.sql.SQLException;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Session;

public class Transaction implements AutoCloseable {
    private final Connection connection;
    private final boolean outer;
    private boolean committed = false;

    public Transaction(IHandle handle) {
        MysqlServer server = handle.getSession().getProperty(Session.SQL_SESSION, MysqlServer.class);
        this.connection = server.getConnection();
        try {
            this.outer = connection.getAutoCommit();
            if (outer)
                connection.setAutoCommit(false);
        } catch (SQLException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    /** Commits the work when this is the outermost transaction; true when it committed. */
    public boolean commit() {
        if (!outer || committed)
            return false;
        try {
            connection.commit();
            committed = true;
            return true;
        } catch (SQLException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    /** Rolls back what was not committed (outermost only) and gives the connection back auto-commit. */
    @Override
    public void close() {
        if (!outer)
            return;
        try {
            if (!committed)
                connection.rollback();
        } catch (SQLException e) {
            throw new RuntimeException(e.getMessage(), e);
        } finally {
            try {
                connection.setAutoCommit(true);
            } catch (SQLException e) {
                throw new RuntimeException(e.getMessage(), e);
            }
        }
    }
}
