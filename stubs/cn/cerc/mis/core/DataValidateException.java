// Stand-in for the host framework's refusal of a service's input.
package cn.cerc.mis.core;

import cn.cerc.db.core.DataException;

public class DataValidateException extends DataException {
    private static final long serialVersionUID = 1L;

    public DataValidateException(String message) {
        super(message);
    }

    /** Refuses with the message when the condition holds. */
    public static void stopRun(String message, boolean condition) throws DataValidateException {
        if (condition)
            throw new DataValidateException(message);
    }

    /** Refuses with the message when the value equals the refused one. */
    public static void stopRun(String message, Object value, Object refused) throws DataValidateException {
        stopRun(message, java.util.Objects.equals(value, refused));
    }
}
