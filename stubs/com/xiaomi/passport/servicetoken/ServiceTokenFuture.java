// Stand-in for the Xiaomi account SDK's ServiceTokenFuture: an already completed result.
package com.xiaomi.passport.servicetoken;

public class ServiceTokenFuture {
    private final ServiceTokenResult result;

    public ServiceTokenFuture(ServiceTokenResult result) {
        this.result = result;
    }

    public ServiceTokenResult get() {
        return result;
    }
}
