// Stand-in for the host framework's database client: gives the session's shared connection; closing
// the client does not close that connection.
package cn.cerc.db.mysql;

import java.sql.Connection;

public class MysqlClient implements AutoCloseable {
    private final MysqlServer server;

    public MysqlClient(MysqlServer server) {
        this.server = server;
    }

    public Connection getConnection() {
        return server.getConnection();
    }

    /** Releases the client; the connection stays open for the session's other queries. */
    @Override
    public void close() {
    }
}
