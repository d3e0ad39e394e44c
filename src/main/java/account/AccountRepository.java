/*
 * Talks to the account service to sign in, refresh tokens, load the profile and sign out. login
 * blocks its thread: it starts the account-add flow through MiAccountManager and waits on a latch
 * for its callback. It then takes a service token for the oauth2.0 sid, fetches an authorization
 * code with the client id, and posts code, secret, user id and service token to get a TokenInfo.
 * refreshTokenInfo trades a refresh token for a new TokenInfo and maps failures to
 * AccountException codes.
 */
package account;

import app.sdk.account.model.AccountInfo;
import app.sdk.account.model.AccountException;
import app.sdk.account.model.TokenInfo;
import app.sdk.common.util.log.LogUtils;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.xiaomi.accountsdk.account.data.XiaomiUserCoreInfo;
import com.xiaomi.passport.accountmanager.MiAccountManager;
import com.xiaomi.passport.data.XMPassportInfo;
import com.xiaomi.passport.servicetoken.ServiceTokenFuture;
import com.xiaomi.passport.servicetoken.ServiceTokenResult;
import com.xiaomi.passport.utils.AccountHelper;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;

public final class AccountRepository {
    private static final String TAG = "AccountRepository";

    // 授权登录Id
    private static final String SERVICE_ID = "ai-service";
    /**
     * Sid used to request the service token and in the code and token requests; it also prefixes
     * the cookie name in exchangeIssuedToken.
     */
    private static final String SID_OAUTH2 = "oauth2.0";

    // 授权回调地址，固定为该地址
    private static final String REDIRECT_URI = "https://xiaoai.mi.com/";

    /**
     * The id goes into all three requests as given, the secret into the two token requests,
     * URL-encoded each time.
     */
    private final String clientId;
    private final String clientSecret;

    public AccountRepository(String clientId, String clientSecret) {
        this.clientId = clientId;
        this.clientSecret = clientSecret;
    }

    private static String urlEncode(String url) {
        String ret;
        try {
            ret = URLEncoder.encode(url, "utf8");
        } catch (Exception e) {
            LogUtils.w(TAG, "encodeUrl failed", e);
            // Any failure, including a null input that URLEncoder rejects, yields an empty string,
            // so the request still goes out with that parameter blank; a null auth code from
            // fetchAuthCode ends up here that way.
            ret = "";
        }
        return ret;
    }

    /**
     * Returns null when there is no context, getXiaomiAccount finds no account, or no future is
     * returned; otherwise whatever future.get() yields.
     */
    private static ServiceTokenResult getServiceTokenResult(
            Context context, MiAccountManager accountManager, String sid) {
        if (context == null) {
            return null;
        }

        Account account = accountManager.getXiaomiAccount();
        if (account == null) {
            return null;
        }

        ServiceTokenFuture future = accountManager.getServiceToken(context, sid);
        if (future == null) {
            return null;
        }

        return future.get();
    }

    /**
     * A response must carry a non-empty access_token. Missing numeric fields become 0 through
     * optLong. The local time in seconds is recorded as the refresh time, so expiry counts from
     * receipt: expires_in 3600 received at 1000 lasts until 4600, less the caller's buffer.
     */
    private static TokenInfo jsonToTokenInfo(JSONObject json) {
        String accessToken = json.optString("access_token");
        if (TextUtils.isEmpty(accessToken)) {
            LogUtils.d(TAG, "jsonToTokenInfo get access_token empty");
            return null;
        } else {
            String openId = json.optString("openId");
            String refreshToken = json.optString("refresh_token");
            long expiresIn = json.optLong("expires_in");
            long currentTimeSeconds = System.currentTimeMillis() / 1000;
            return TokenInfo.create(accessToken, refreshToken, openId, expiresIn, currentTimeSeconds);
        }
    }

    private String fetchAuthCode() {
        String authCodeRequestUrl = String.format("https://account.xiaomi.com/oauth2/user-credentials/scopes?client_id=%s&sid=%s", clientId, SID_OAUTH2);
        String authCodeResult = NetworkHelper.requestFromNetwork(authCodeRequestUrl, null, null, "GET");
        JSONObject authCodeJson = parseJson(authCodeResult);
        // Null for a null or unparsable response, and an empty string when the JSON has no code
        // field, because optString defaults to empty.
        return authCodeJson != null ? authCodeJson.optString("code") : null;
    }

    private TokenInfo exchangeIssuedToken(String authCode, @NonNull ServiceTokenResult result) {
        String encodeClientSecret = urlEncode(clientSecret);
        String encodeAuthCode = urlEncode(authCode);
        String userId = result.userId;
        String tokenRequestUrl = "https://account.xiaomi.com/oauth2/user-credentials/issued-token";
        // Form body of the password grant: the user id comes from the service token result and
        // pairs with the cookie built below.
        String bodyTxt = String.format("grant_type=password&client_id=%s&client_secret=%s&sid=%s&code=%s&user_id=%s",
                clientId, encodeClientSecret, SID_OAUTH2, encodeAuthCode, userId);
        HashMap<String, String> headerMap = new HashMap<>(1);
        // The name joins the sid and a suffix, giving oauth2.0_serviceToken=<token> followed by
        // path and domain attributes.
        String cookie = String.format("%s_%s=%s; path=/; domain=.xiaomi.com;", SID_OAUTH2, "serviceToken", result.serviceToken);
        headerMap.put("Cookie", cookie);
        String tokenResult = NetworkHelper.requestFromNetwork(tokenRequestUrl, headerMap, bodyTxt, "POST");
        JSONObject tokenJson = parseJson(tokenResult);
        return tokenJson != null ? jsonToTokenInfo(tokenJson) : null;
    }

    private static JSONObject parseJson(String jsonString) {
        try {
            // Any parse failure, including a null or empty string, is logged and turned into null,
            // so callers test for null instead of catching.
            return new JSONObject(jsonString);
        } catch (Exception ex) {
            LogUtils.w(TAG, "jsonToTokenInfo failed " + ex, ex);
        }
        return null;
    }

    public TokenInfo login(Activity activity) {
        Context applicationContext = activity.getApplicationContext();
        MiAccountManager accountManager = MiAccountManager.get(applicationContext);
        accountManager.setUseLocal();

        CountDownLatch loginFinished = new CountDownLatch(1);
        Bundle bundle = new Bundle();
        bundle.putString("default_auth_provider", "ID_PSW_AUTH_PROVIDER");
        // The callback releases the latch in every branch, including exceptions, so await returns
        // whether sign-in succeeded, was cancelled or failed; success is judged afterwards by
        // whether a service token can be obtained.
        accountManager.addAccount("com.xiaomi", SERVICE_ID, null, bundle, activity, future -> {
            try {
                if (future.getResult().getBoolean(AccountManager.KEY_BOOLEAN_RESULT)) {
                    loginFinished.countDown();
                } else {
                    if (future.getResult().getInt(AccountManager.KEY_ERROR_CODE) == AccountManager.ERROR_CODE_CANCELED) {
                        loginFinished.countDown();
                    } else {
                        loginFinished.countDown();
                    }
                }
            } catch (Exception e) {
                loginFinished.countDown();
            }
        }, null);

        // Blocks the calling thread; MiAccountApi calls login on an io scheduler thread. An
        // interrupt is only logged and the flow carries on.
        try {
            loginFinished.await();
        } catch (Exception e) {
            LogUtils.e(TAG, "controller.await exception e = " + e);
        }
        ServiceTokenResult tokenResult = getServiceTokenResult(applicationContext, accountManager, SID_OAUTH2);
        if (tokenResult == null) {
            return null;
        }
        String authCode = fetchAuthCode();
        return exchangeIssuedToken(authCode, tokenResult);
    }

    public void logout(Context context) {
        if (context == null) {
            return;
        }
        // Returns at once; the callback only surfaces and logs an exception from the removal.
        MiAccountManager.get(context).removeXiaomiAccount(future -> {
            try {
                future.getResult();
            } catch (Exception e) {
                LogUtils.d(TAG, "ssoLogout e = " + e);
            }
        }, null);
    }

    public AccountInfo fetchAccountInfo(Context context, TokenInfo tokenInfo) {
        XMPassportInfo xmPassportInfo = XMPassportInfo.build(context, "passportapi");
        if (xmPassportInfo != null) {
            List<XiaomiUserCoreInfo.Flag> list = new ArrayList<>(1);
            list.add(XiaomiUserCoreInfo.Flag.BASE_INFO);
            // Any exception from the request, or from reading a null result, returns null, which
            // doLogin reports as a failed login.
            try {

                XiaomiUserCoreInfo info = AccountHelper.getXiaomiUserCoreInfo(xmPassportInfo, "passportapi", list);
                LogUtils.d(TAG, "info = " + info);
                return AccountInfo.create(info.userName, info.userId, info.avatarAddress, tokenInfo);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        } else {
            return null;
        }
    }

    public TokenInfo refreshTokenInfo(String oldRefreshToken, long lastRefreshTime) throws AccountException {
        LogUtils.d(TAG, "requestRefreshTokenInfo : lastRefreshTime = " + lastRefreshTime);

        String encodeUrl = urlEncode(REDIRECT_URI);
        String tokenUrl = "https://account.xiaomi.com/oauth2/auth/token";
        String bodyTxt = String.format("pt=0&grant_type=refresh_token&client_id=%s&client_secret=%s&redirect_uri=%s&refresh_token=%s",
                clientId, urlEncode(clientSecret), encodeUrl, urlEncode(oldRefreshToken));
        String resultTokenInfo = NetworkHelper.requestFromNetwork(tokenUrl, null, bodyTxt, "GET");
        // Checks run in order: empty response, unparsable JSON, then a nonzero error field; each
        // throws an AccountException with its own code.
        if (TextUtils.isEmpty(resultTokenInfo)) {
            throw AccountException.create(
                    -100002002, "[RefreshToken failed] empty network result: request data ： ");
        }

        JSONObject json = parseJson(resultTokenInfo);
        if (null == json) {
            throw AccountException.create(
                    -100000002, "[RefreshToken failed] json parse error");
        }

        // A missing error field counts as 0 and passes; error 96008 or 96009 maps to -100002003,
        // which MiAccountApi answers by logging out, and any other nonzero value to -100002001.
        int error = json.optInt("error", 0);
        if (error != 0) {
            switch (error) {
                case 96008:
                case 96009:
                    throw AccountException.create(-100002003, "[RefreshToken failed] errorCode: " + error);
                default:
                    throw AccountException.create(-100002001, "[RefreshToken failed] errorCode: " + error);
            }
        }
        // Still null when the response has no access_token; doRefreshToken turns that into
        // -100002001.
        return jsonToTokenInfo(json);
    }

}
