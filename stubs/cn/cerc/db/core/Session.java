// Stand-in for the host framework's session: sign-in is a stand-in, so the session is the corp and
// user named in the settings; property "sqlSession" is this session's database connection.
package cn.cerc.db.core;

import java.util.HashMap;
import java.util.Map;

import cn.cerc.db.mysql.MysqlServer;

public class Session implements ISession {
    public static final String SQL_SESSION = "sqlSession";
    private final Map<String, Object> properties = new HashMap<>();
    private final String corpNo;
    private final String userCode;
    private final String userName;

    public Session() {
        this.corpNo = ServerConfig.getProperty("session.corpNo", "000000");
        this.userCode = ServerConfig.getProperty("session.userCode", "admin");
        this.userName = ServerConfig.getProperty("session.userName", this.userCode);
    }

    @Override
    public String getCorpNo() {
        return corpNo;
    }

    @Override
    public String getUserCode() {
        return userCode;
    }

    @Override
    public String getUserName() {
        return userName;
    }

    /** The named property; "sqlSession" opens this session's MysqlServer on first use. */
    @Override
    public synchronized Object getProperty(String key) {
        if (SQL_SESSION.equals(key) && !properties.containsKey(key))
            properties.put(key, new MysqlServer());
        return properties.get(key);
    }

    @Override
    public synchronized void setProperty(String key, Object value) {
        properties.put(key, value);
    }

    /** Closes this session's database connection, when one was opened. */
    @Override
    public synchronized void close() {
        Object server = properties.remove(SQL_SESSION);
        if (server instanceof MysqlServer mysql)
            mysql.close();
    }
}
