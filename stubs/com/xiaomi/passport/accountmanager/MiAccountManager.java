// Stand-in for the sign-in SDK's MiAccountManager, over Android's AccountManager: the
// signed-in account is the system account of type "com.xiaomi".
package com.xiaomi.passport.accountmanager;

import com.xiaomi.passport.servicetoken.ServiceTokenFuture;
import com.xiaomi.passport.servicetoken.ServiceTokenResult;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

import java.util.concurrent.TimeUnit;

/**
 * Sign-in over the system account: no UI, a present account counts as signed in.
 */
public class MiAccountManager {
    /**
     * Every call looks up the first system account of type com.xiaomi afresh through
     * getXiaomiAccount, so nothing is cached between calls. addAccount, getServiceToken and
     * removeXiaomiAccount work out their answers from that account synchronously. done wraps each
     * result in a future that is already finished and runs any callback on the calling thread
     * before returning.
     */
    private static final String ACCOUNT_TYPE = "com.xiaomi";
    private final AccountManager accountManager;

    private MiAccountManager(Context context) {
        accountManager = AccountManager.get(context);
    }

    public static MiAccountManager get(Context context) {
        return new MiAccountManager(context);
    }

    /**
     * Nothing to choose here: the system account is always local.
     */
    public void setUseLocal() {
    }

    /**
     * Succeeds when the system account exists and answers cancelled when it does not.
     */
    public AccountManagerFuture<Bundle> addAccount(String accountType, String authTokenType,
            String[] features, Bundle options, Activity activity,
            AccountManagerCallback<Bundle> callback, Handler handler) {
        Bundle result = new Bundle();
        if (getXiaomiAccount() != null) {
            result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, true);
        } else {
            result.putInt(AccountManager.KEY_ERROR_CODE, AccountManager.ERROR_CODE_CANCELED);
        }
        return done(result, callback);
    }

    public Account getXiaomiAccount() {
        Account[] accounts = accountManager.getAccountsByType(ACCOUNT_TYPE);
        return accounts.length == 0 ? null : accounts[0];
    }

    /**
     * The user id is the account name and the service token the account's auth token for sid.
     * The future holds null when there is no account.
     */
    public ServiceTokenFuture getServiceToken(Context context, String sid) {
        Account account = getXiaomiAccount();
        return new ServiceTokenFuture(account == null ? null
                : new ServiceTokenResult(account.name, accountManager.peekAuthToken(account, sid)));
    }

    public AccountManagerFuture<Boolean> removeXiaomiAccount(AccountManagerCallback<Boolean> callback,
            Handler handler) {
        Account account = getXiaomiAccount();
        return done(account != null && accountManager.removeAccountExplicitly(account), callback);
    }

    /**
     * Calls back at once: the app passes no handler.
     */
    private static <V> AccountManagerFuture<V> done(V result, AccountManagerCallback<V> callback) {
        AccountManagerFuture<V> future = new DoneFuture<>(result);
        if (callback != null) {
            callback.run(future);
        }
        return future;
    }

    private static final class DoneFuture<V> implements AccountManagerFuture<V> {
        private final V result;

        DoneFuture(V result) {
            this.result = result;
        }

        @Override
        public boolean cancel(boolean mayInterruptIfRunning) {
            return false;
        }

        @Override
        public boolean isCancelled() {
            return false;
        }

        @Override
        public boolean isDone() {
            return true;
        }

        @Override
        public V getResult() {
            return result;
        }

        @Override
        public V getResult(long timeout, TimeUnit unit) {
            return result;
        }
    }
}
