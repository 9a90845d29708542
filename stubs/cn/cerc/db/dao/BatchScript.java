// Stand-in for the host framework's batch of SQL statements: add() appends a line to the current
// statement, addSemicolon() ends it; exec() runs the statements in order on the session's
// connection.
package cn.cerc.db.dao;

import java.sql.Statement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Session;
import cn.cerc.db.mysql.MysqlServer;

public class BatchScript {
    private final IHandle handle;
    private final List<String> items = new ArrayList<>();
    private final StringBuilder current = new StringBuilder();

    public BatchScript(IHandle handle) {
        this.handle = handle;
    }

    /** Adds a line to the current statement as written. */
    public BatchScript add(String sql) {
        current.append(sql).append('\n');
        return this;
    }

    /** Adds String.format(format, args) as a line of the current statement. */
    public BatchScript add(String format, Object... args) {
        return add(args.length == 0 ? format : String.format(format, args));
    }

    /** Ends the current statement. */
    public BatchScript addSemicolon() {
        if (!current.toString().isBlank())
            items.add(current.toString());
        current.setLength(0);
        return this;
    }

    public BatchScript clean() {
        items.clear();
        current.setLength(0);
        return this;
    }

    /** Runs the statements in order, the current one last. */
    public BatchScript exec() {
        addSemicolon();
        MysqlServer server = handle.getSession().getProperty(Session.SQL_SESSION, MysqlServer.class);
        try (Statement st = server.getConnection().createStatement()) {
            for (String sql : items)
                if (!sql.isBlank())
                    st.execute(sql);
        } catch (SQLException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
        return this;
    }
}
