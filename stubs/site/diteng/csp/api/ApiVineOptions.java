// Stand-in for the remote cloud server's corp options API: saves into the local vineoptions table.
package site.diteng.csp.api;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlClient;
import cn.cerc.db.mysql.MysqlServer;

public class ApiVineOptions {

    /** Stores the option (CorpNo_, Code_, Name_, Value_): updates the corp's row of that code, or inserts it. */
    public void saveOption(IHandle handle, DataRow option) {
        String corpNo = option.getString("CorpNo_");
        String code = option.getString("Code_");
        String name = option.getString("Name_");
        String value = option.getString("Value_");
        try (MysqlClient client = handle.getSession().getProperty("sqlSession", MysqlServer.class).getClient()) {
            Connection conn = client.getConnection();
            boolean exists;
            try (PreparedStatement ps = conn.prepareStatement(
                    "select Code_ from vineoptions where CorpNo_=? and Code_=?")) {
                ps.setString(1, corpNo);
                ps.setString(2, code);
                try (ResultSet rs = ps.executeQuery()) {
                    exists = rs.next();
                }
            }
            if (exists) {
                try (PreparedStatement ps = conn.prepareStatement(
                        "update vineoptions set Name_=?,Value_=? where CorpNo_=? and Code_=?")) {
                    ps.setString(1, name);
                    ps.setString(2, value);
                    ps.setString(3, corpNo);
                    ps.setString(4, code);
                    ps.executeUpdate();
                }
            } else {
                try (PreparedStatement ps = conn.prepareStatement(
                        "insert into vineoptions (CorpNo_,Code_,Name_,Value_) values (?,?,?,?)")) {
                    ps.setString(1, corpNo);
                    ps.setString(2, code);
                    ps.setString(3, name);
                    ps.setString(4, value);
                    ps.executeUpdate();
                }
            }
        } catch (SQLException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }
}
