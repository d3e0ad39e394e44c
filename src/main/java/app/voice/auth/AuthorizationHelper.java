/*
 * Builds the text of the Authorization header. Use the anonymous form before sign-in and the OAuth
 * form once an access token exists.
 */
package app.voice.auth;

import app.device.DeviceUtils;

import android.content.Context;

/**
 * Builds Authorization header values: "Anonymous device_id:<id>" without a token and
 * "OAuth app_id:<appId>,access_token:<token>" with one.
 */
public final class AuthorizationHelper {
    public static final AuthorizationHelper INSTANCE = new AuthorizationHelper();

    private AuthorizationHelper() {
    }

    public String getAnonymousAuthorization(Context context) {
        // The device id comes from DeviceUtils; the Context argument is not read here.
        return "Anonymous device_id:" + DeviceUtils.getDeviceId();
    }

    public String getOauthAuthorization(String appId, String accessToken) {
        // For appId "123" and token "abc" this returns "OAuth app_id:123,access_token:abc".
        // Neither value is escaped.
        return "OAuth app_id:" + appId + ",access_token:" + accessToken;
    }
}
