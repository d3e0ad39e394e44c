/*
 * A checked exception that carries a numeric error code next to its message.
 */
package app.sdk.account.model;

/**
 * An account failure with its error code.
 */
public class AccountException extends Exception {
    private final int errorCode;

    private AccountException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    /**
     * Callers read getErrorCode to tell failures apart instead of parsing the message.
     */
    public static AccountException create(int errorCode, String message) {
        return new AccountException(errorCode, message);
    }

    public int getErrorCode() {
        return errorCode;
    }
}
