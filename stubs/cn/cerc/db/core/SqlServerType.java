// Stand-in for the host framework's kind of SQL server a statement is written for.
package cn.cerc.db.core;

public enum SqlServerType {
    Mysql
}
