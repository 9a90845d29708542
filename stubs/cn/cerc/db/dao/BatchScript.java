// Stand-in for the host framework's batch of SQL statements: each add() is one statement, run in
// order on the session's connection by exec().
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

    public BatchScript(IHandle handle) {
        this.handle = handle;
    }

    /** Adds a statement as written. */
    public BatchScript add(String sql) {
        items.add(sql);
        return this;
    }

    /** Adds String.format(format, args) as a statement. */
    public BatchScript add(String format, Object... args) {
        items.add(args.length == 0 ? format : String.format(format, args));
        return this;
    }

    /** Ends the statement; each add() is a statement of its own already. */
    public BatchScript addSemicolon() {
        return this;
    }

    public BatchScript clean() {
        items.clear();
        return this;
    }

    /** Runs the statements in order. */
    public BatchScript exec() {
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
