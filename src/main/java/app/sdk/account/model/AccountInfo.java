/*
 * Holds a user's profile fields, which never change, and a token, which can be replaced. Whether
 * the user counts as signed in is decided only by the token, never by the profile fields.
 */
package app.sdk.account.model;

import android.text.TextUtils;

/**
 * A signed-in account: profile fields and its OAuth token, which may be absent.
 */
public class AccountInfo {
    private final String username;
    private final String userId;
    private final String icon;
    /**
     * Not final, so a refreshed token can be swapped in without rebuilding the profile.
     */
    private TokenInfo tokenInfo;

    private AccountInfo(String username, String userId, String icon, TokenInfo tokenInfo) {
        this.username = username;
        this.userId = userId;
        this.icon = icon;
        this.tokenInfo = tokenInfo;
    }

    public static AccountInfo create(String username, String userId, String icon, TokenInfo tokenInfo) {
        return new AccountInfo(username, userId, icon, tokenInfo);
    }

    /**
     * An account with no fields and no token, so it is not signed in.
     */
    public static AccountInfo createEmpty() {
        return new AccountInfo(null, null, null, null);
    }

    public String getUsername() {
        return username;
    }

    public String getUserId() {
        return userId;
    }

    public String getIcon() {
        return icon;
    }

    public TokenInfo getTokenInfo() {
        return tokenInfo;
    }

    /**
     * Passing null signs the account out: getAccessToken then returns "" and isLogin returns
     * false.
     */
    public void setTokenInfo(TokenInfo tokenInfo) {
        this.tokenInfo = tokenInfo;
    }

    /**
     * "" when there is no token.
     */
    public String getAccessToken() {
        // With a TokenInfo whose access token is null, this returns null rather than "".
        return tokenInfo == null ? "" : tokenInfo.getAccessToken();
    }

    /**
     * Signed in means an access token is present.
     */
    public boolean isLogin() {
        // TextUtils.isEmpty treats both null and "" as empty, so a missing TokenInfo and a
        // TokenInfo without an access token both give false.
        return !TextUtils.isEmpty(getAccessToken());
    }
}
