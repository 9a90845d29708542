package site.diteng.common.admin.other.exception;

import cn.cerc.db.core.DataException;

/**
 * A business rule refused the work; the message says why.
 */
public class WorkingException extends DataException {
    private static final long serialVersionUID = 1L;

    /**
     * The message is used as it is, so a "%" in it is not read as a format.
     */
    public WorkingException(String message) {
        super(message);
    }

    /** The message made of a format and its arguments. */
    public WorkingException(String format, Object... args) {
        // Fewer arguments than the format's placeholders make String.format throw here.
        super(String.format(format, args));
    }
}
