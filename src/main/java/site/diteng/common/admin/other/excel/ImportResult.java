package site.diteng.common.admin.other.excel;

/**
 * The outcome of importing one row: done (with the record it made and a message) or failed.
 */
public record ImportResult(boolean ok, long uid, String message) {

    public static ImportResult succeed(long uid, String message) {
        return new ImportResult(true, uid, message);
    }

    public static ImportResult fail(String message) {
        // A failed row made no record, so its uid is 0.
        return new ImportResult(false, 0, message);
    }
}
