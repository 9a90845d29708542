// Stand-in for the host framework's row state: whether a row is new, changed or to be removed.
package cn.cerc.db.core;

public enum DataRowState {
    None, Insert, Update, Delete
}
