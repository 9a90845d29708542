// Stand-in for the host framework's error of a lookup that found nothing, or found what must not exist.
package cn.cerc.mis.core;

import cn.cerc.db.core.DataException;

public class DataQueryException extends DataException {
    private static final long serialVersionUID = 1L;

    public DataQueryException(String message) {
        super(message);
    }

    /** The message String.format(format, args). */
    public DataQueryException(String format, Object... args) {
        super(String.format(format, args));
    }
}
