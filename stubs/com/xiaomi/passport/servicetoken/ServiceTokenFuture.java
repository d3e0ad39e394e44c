// Stand-in for the sign-in SDK's ServiceTokenFuture: an already completed result.
package com.xiaomi.passport.servicetoken;

/**
 * get returns the constructor's result immediately.
 */
public class ServiceTokenFuture {
    private final ServiceTokenResult result;

    public ServiceTokenFuture(ServiceTokenResult result) {
        this.result = result;
    }

    public ServiceTokenResult get() {
        return result;
    }
}
