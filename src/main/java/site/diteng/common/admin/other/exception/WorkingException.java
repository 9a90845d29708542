package site.diteng.common.admin.other.exception;

/**
 * A business rule refused the work; the message says why.
 */
public class WorkingException extends Exception {
    private static final long serialVersionUID = 1L;

    public WorkingException(String message) {
        super(message);
    }
}
