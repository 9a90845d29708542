package site.diteng.common.admin.entity;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import site.diteng.common.admin.utils.JdbcTools;

/**
 * How long a history log row is kept; append writes a row for the handle's corp and user.
 */
public enum HistoryLevel {
    Month3,
    Year1,
    Forever;

    /** The months a row is kept; 0 for ever. */
    public int getMonth() {
        return switch (this) {
        case Month3 -> 3;
        case Year1 -> 12;
        case Forever -> 0;
        };
    }

    public void append(IHandle handle, String text) {
        // Level_ stores the constant's name, so renaming a constant changes what new rows carry
        // and stops matching rows already written.
        JdbcTools.execute(handle,
                "insert into historylog (CorpNo_,UserCode_,Level_,Log_,AppDate_) values (?,?,?,?,?)",
                handle.getCorpNo(), handle.getUserCode(), this.name(), text, new Datetime());
    }
}
