package site.diteng.common.admin.other.exception;

import java.util.ArrayList;
import java.util.List;

import cn.cerc.db.core.DataException;

/**
 * The faults found in a check, gathered; checkErrors refuses with all of them.
 */
public class ErrorListException extends DataException {
    private static final long serialVersionUID = 1L;
    private final List<String> errors = new ArrayList<>();

    public ErrorListException() {
        // The message is built in getMessage from the gathered faults, not from this argument.
        super("");
    }

    public void add(String error) {
        errors.add(error);
    }

    /** Throws this when a fault was added. */
    public void checkErrors() throws ErrorListException {
        // The same instance is thrown, so faults added after it is caught still show in its
        // message.
        if (!errors.isEmpty())
            throw this;
    }

    @Override
    public String getMessage() {
        // One fault per line.
        return String.join("\n", errors);
    }
}
