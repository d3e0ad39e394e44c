// Stand-in for the sign-in SDK's ServiceTokenResult.
package com.xiaomi.passport.servicetoken;

/**
 * Immutable user id and token.
 */
public class ServiceTokenResult {
    public final String userId;
    public final String serviceToken;

    public ServiceTokenResult(String userId, String serviceToken) {
        this.userId = userId;
        this.serviceToken = serviceToken;
    }
}
