/*
 * A checked exception whose message says the given user code names no existing user.
 */
package site.diteng.common.admin.other.exception;

/**
 * No user of that code.
 */
public class UserNotFindException extends Exception {
    private static final long serialVersionUID = 1L;

    public UserNotFindException(String userCode) {
        super(String.format("用户 %s 不存在！", userCode));
    }
}
