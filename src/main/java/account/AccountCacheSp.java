/*
 * Holds one signed-in account and its token in memory and persists each field under its own key in
 * the default SPUtils store. getAccountInfo loads from storage on first use, cacheAccountInfo and
 * replaceTokenInfo write memory and storage together, and removeAccountInfo clears both. The
 * stored last-refresh time marks whether a token was ever saved.
 */
package account;

import app.sdk.account.model.AccountInfo;
import app.sdk.account.model.TokenInfo;
import app.sdk.common.util.log.LogUtils;

import com.blankj.utilcode.util.SPUtils;

/**
 * Keeps the signed-in account in memory and mirrors it into SPUtils so it survives a
 * process restart. Once the field is set, the in-memory copy is what callers see.
 */
public class AccountCacheSp {
    private static final String TAG = "AccountCacheSPImpl";
    /**
     * Each key holds one field; removeAccountInfo deletes every one of them, so a new key needs a
     * matching remove there.
     */
    private static final String KEY_REFRESH_TOKEN = "login_key_refresh_token";
    private static final String KEY_ACCESS_TOKEN = "login_key_access_token";
    private static final String KEY_OPEN_ID = "login_key_open_id";
    private static final String KEY_MAC_KEY = "login_key_mac_key";
    private static final String KEY_MAC_ALGORITHM = "login_key_mac_algorithm";
    private static final String KEY_EXPIRES_TIME = "login_key_expires_time";
    private static final String KEY_LAST_REFRESH_TIME = "login_key_last_refresh_time";
    private static final String KEY_CACHED_USER_NAME = "login_key_cached_user_name";
    private static final String KEY_CACHED_USER_ID = "login_key_cached_user_id";
    private static final String KEY_CACHED_USER_IMG = "login_key_cached_user_img";
    /**
     * Null until the first load or cache; after removeAccountInfo it holds an empty account, so
     * getAccountInfo does not read storage again.
     */
    private AccountInfo accountInfo;

    private static AccountInfo readAccountInfo() {
        SPUtils prefs = SPUtils.getInstance();
        return AccountInfo.create(prefs.getString(KEY_CACHED_USER_NAME),
                prefs.getString(KEY_CACHED_USER_ID),
                prefs.getString(KEY_CACHED_USER_IMG),
                readTokenInfo());
    }

    private static TokenInfo readTokenInfo() {
        // -1 is the default for a missing key: writeTokenInfo always stores this time and
        // removeAccountInfo deletes it, so its absence means no token was saved.
        long lastRefreshTime = SPUtils.getInstance().getLong(KEY_LAST_REFRESH_TIME, -1);
        if (lastRefreshTime == -1) {
            LogUtils.e(TAG, "[getTokenInfoFromSp]: not save before, return null");
            return null;
        }

        SPUtils prefs = SPUtils.getInstance();
        String refreshToken = prefs.getString(KEY_REFRESH_TOKEN);
        String accessToken = prefs.getString(KEY_ACCESS_TOKEN);
        String openId = prefs.getString(KEY_OPEN_ID);
        String macKey = prefs.getString(KEY_MAC_KEY, null);
        String macAlgorithm = prefs.getString(KEY_MAC_ALGORITHM, null);
        long expiresIn = prefs.getLong(KEY_EXPIRES_TIME);
        // The time returned is when the token was written here, so one saved at 2000 with
        // expires-in 3600 reloads as lasting until 5600, less the caller's buffer.
        return TokenInfo.create(accessToken, refreshToken, openId, expiresIn, lastRefreshTime);
    }

    private static void writeAccountInfo(AccountInfo accountInfo) {
        SPUtils prefs = SPUtils.getInstance();
        prefs.put(KEY_CACHED_USER_NAME, accountInfo.getUsername());
        prefs.put(KEY_CACHED_USER_ID, accountInfo.getUserId());
        prefs.put(KEY_CACHED_USER_IMG, accountInfo.getIcon());
        writeTokenInfo(accountInfo.getTokenInfo());
    }

    private static void writeTokenInfo(TokenInfo tokenInfo) {
        SPUtils prefs = SPUtils.getInstance();
        prefs.put(KEY_ACCESS_TOKEN, tokenInfo.getAccessToken());
        prefs.put(KEY_REFRESH_TOKEN, tokenInfo.getRefreshToken());
        prefs.put(KEY_OPEN_ID, tokenInfo.getOpenId());
        prefs.put(KEY_EXPIRES_TIME, tokenInfo.getExpireTime());
        // Local seconds at write time, not the token's own refresh time, become the stored refresh
        // time that readTokenInfo returns.
        long currentTimeSeconds = System.currentTimeMillis() / 1000;
        prefs.put(KEY_LAST_REFRESH_TIME, currentTimeSeconds);
    }

    public void cacheAccountInfo(AccountInfo accountInfo) {
        // A null account is ignored, leaving memory and storage as they were.
        if (null == accountInfo) {
            return;
        }
        this.accountInfo = accountInfo;
        writeAccountInfo(accountInfo);
    }

    public AccountInfo getAccountInfo() {
        // Storage is read only while the field is null; once it holds an account, calls return it
        // without touching SPUtils.
        return null != accountInfo ? accountInfo :
                (accountInfo = readAccountInfo());
    }

    public void removeAccountInfo() {
        LogUtils.i(TAG, "[account][removeAccountInfo]");
        accountInfo = AccountInfo.createEmpty();

        SPUtils prefs = SPUtils.getInstance();
        // token info
        prefs.remove(KEY_ACCESS_TOKEN);
        prefs.remove(KEY_OPEN_ID);
        prefs.remove(KEY_REFRESH_TOKEN);
        prefs.remove(KEY_EXPIRES_TIME);
        prefs.remove(KEY_LAST_REFRESH_TIME);
        prefs.remove(KEY_MAC_ALGORITHM);
        prefs.remove(KEY_MAC_KEY);
        // user info
        prefs.remove(KEY_CACHED_USER_NAME);
        prefs.remove(KEY_CACHED_USER_ID);
        prefs.remove(KEY_CACHED_USER_IMG);
    }

    public void replaceTokenInfo(TokenInfo tokenInfo) {
        if (null == tokenInfo) {
            return;
        }
        // Changes the account object in place, so the field must already hold an account;
        // MiAccountApi gets here only after getTokenInfo has loaded it.
        accountInfo.setTokenInfo(tokenInfo);
        writeTokenInfo(tokenInfo);
    }
}
