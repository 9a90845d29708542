package site.diteng.common.admin.other.exception;

/**
 * The work does not take documents of that type.
 */
public class TBNotSupportException extends Exception {
    private static final long serialVersionUID = 1L;

    /**
     * This is a checked exception, unlike the DataException ones beside it, so callers must catch
     * or declare it.
     */
    public TBNotSupportException(String tb) {
        super(String.format("不支持的单别 %s！", tb));
    }
}
