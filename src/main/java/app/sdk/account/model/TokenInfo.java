/*
 * An immutable set of tokens from one OAuth2 grant or refresh, with the open id that came with it.
 */
package app.sdk.account.model;

/**
 * OAuth2 tokens. Times are in seconds: expireTime is the lifetime (expires_in) counted from
 * lastRefreshTime.
 */
public class TokenInfo {
    private final String accessToken;
    private final String refreshToken;
    private final String openId;
    /**
     * Holds the lifetime, not an absolute time. A token refreshed at 1000 with a lifetime of 7200
     * expires at 8200.
     */
    private final long expireTime;
    private final long lastRefreshTime;

    private TokenInfo(String accessToken, String refreshToken, String openId, long expireTime,
            long lastRefreshTime) {
        this.accessToken = accessToken;
        this.refreshToken = refreshToken;
        this.openId = openId;
        this.expireTime = expireTime;
        this.lastRefreshTime = lastRefreshTime;
    }

    /**
     * The lifetime is passed as expiresIn and stored unchanged as expireTime.
     */
    public static TokenInfo create(String accessToken, String refreshToken, String openId,
            long expiresIn, long lastRefreshTime) {
        return new TokenInfo(accessToken, refreshToken, openId, expiresIn, lastRefreshTime);
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public String getOpenId() {
        return openId;
    }

    public long getExpireTime() {
        return expireTime;
    }

    public long getLastRefreshTime() {
        return lastRefreshTime;
    }
}
