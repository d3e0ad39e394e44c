/*
 * An immutable event that carries a code and the account it concerns to the account observers.
 */
package app.sdk.account.model;

/**
 * An account change sent to observers: 1 signed in, 2 signed out, 5 sign-in failed.
 */
public class AccountEvent {
    private final int code;
    private final AccountInfo accountInfo;

    private AccountEvent(int code, AccountInfo accountInfo) {
        this.code = code;
        this.accountInfo = accountInfo;
    }

    /**
     * The only way to build one; the account may be null.
     */
    public static AccountEvent create(int code, AccountInfo accountInfo) {
        return new AccountEvent(code, accountInfo);
    }

    public int getCode() {
        return code;
    }

    public AccountInfo getAccountInfo() {
        return accountInfo;
    }
}
