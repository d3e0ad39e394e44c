/*
 * Process-wide entry point tying AccountRepository, which does the network work, to
 * AccountCacheSp, which stores the account. init must run first with non-empty credentials, since
 * both fields stay null until then. login and refreshToken run their blocking work on an io
 * scheduler: login reports to the caller's observer, refreshToken writes the new token into the
 * cache. logout clears the cache and publishes an event to listeners added through
 * registerListener.
 */
package account;

import app.sdk.account.model.AccountEvent;
import app.sdk.account.model.AccountException;
import app.sdk.account.model.AccountInfo;
import app.sdk.account.model.TokenInfo;
import app.sdk.common.util.log.LogUtils;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleObserver;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.annotations.NonNull;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.PublishSubject;

public final class MiAccountApi {
    private static final String TAG = "MiAccountApi";
    /**
     * 过期判断预留的缓冲秒数
     */
    private static final long TOKEN_EXPIRE_BUFFER_SECONDS = 60;

    /**
     * PublishSubject keeps no history, so a listener sees only events pushed after it registers;
     * here only logout pushes events.
     */
    private final PublishSubject<AccountEvent> eventSubject = PublishSubject.create();

    /**
     * Null until init receives non-empty credentials; calling init again replaces both, and the
     * new cache reloads from storage on first read.
     */
    private AccountRepository repository;
    private AccountCacheSp cache;

    private MiAccountApi() {
    }

    private static void checkActivityValid(Activity activity) throws AccountException {
        if (!isActivityAlive(activity)) {
            throw AccountException.create(-100000000, "Activity empty or is finishing");
        }
    }

    /**
     * isDestroyed exists only from API 17, so on older releases only isFinishing is checked.
     */
    private static boolean isActivityAlive(Activity activity) {
        return activity != null && !activity.isFinishing() &&
                (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1 || !activity.isDestroyed());
    }

    private static boolean isTokenExpired(@NonNull TokenInfo tokenInfo) {
        long expireTime = tokenInfo.getExpireTime();
        long lastRefreshTime = tokenInfo.getLastRefreshTime();
        long currentTime = System.currentTimeMillis() / 1000;
        // All values are in seconds. Refreshed at 1000 with expires_in 3600, the token counts as
        // expired after 4540, the buffer before its end.
        boolean isExpired = lastRefreshTime + expireTime - TOKEN_EXPIRE_BUFFER_SECONDS < currentTime;
        LogUtils.d(TAG, "isTokenExpired expireTime: " + expireTime + ",lastRefreshTime : " + lastRefreshTime + ",currentTime: " + currentTime + ", isExpired: " + isExpired);
        return isExpired;
    }


    private void doLogin(Activity activity, SingleEmitter<AccountEvent> emitter) throws Exception {
        try {
            checkActivityValid(activity);

            // 1. 获取tokenInfo
            TokenInfo tokenInfo = repository.login(activity);
            if (tokenInfo == null) {
                throw AccountException.create(
                        -100000002, "login get tokenInfo empty");
            }

            // 2. 获取AccountInfo
            checkActivityValid(activity);
            // The Activity is checked again just above because sign-in can take long enough for it
            // to finish; the profile fetch uses it as context.
            AccountInfo accountInfo = repository.fetchAccountInfo(activity, tokenInfo);
            if (accountInfo == null) {
                throw AccountException.create(-100000004, "[getUserInfo] get empty account info  ");
            }

            // 3. 存储
            cache.cacheAccountInfo(accountInfo);

            // 4. 返回
            emitter.onSuccess(AccountEvent.create(1, accountInfo));
        } catch (Throwable e) {
            // Any Throwable becomes a success event of type 5 with no account, so login failures
            // reach the observer through onSuccess rather than onError.
            LogUtils.d(TAG, "login failed : " + e);
            emitter.onSuccess(AccountEvent.create(5, null));
        }
    }

    private void doRefreshToken(String refreshToken, TokenInfo tokenInfo, Context context, SingleEmitter<AccountEvent> emitter) throws Exception {
        try {
            TokenInfo newTokenInfo = repository.refreshTokenInfo(refreshToken, tokenInfo.getLastRefreshTime());
            if (newTokenInfo == null) {
                LogUtils.d(TAG, "newTokenInfo is null");
                throw AccountException.create(-100002001, "refreshTokenInfo get empty token");
            }
            cache.replaceTokenInfo(newTokenInfo);
        } catch (AccountException e) {
            // tryOnError does not throw if the observer is already disposed; the error reaches the
            // observer in refreshToken, which logs it.
            emitter.tryOnError(e);
            // -100002003 comes from error 96008 or 96009 in refreshTokenInfo; that case also signs
            // out and clears the local account.
            if (e.getErrorCode() == -100002003) {

                logout(context);
            }
        }
    }

    public static MiAccountApi getInstance() {
        return Holder.get();
    }

    public String getAccessToken() {
        AccountInfo accountInfo = getAccountInfo();
        return accountInfo == null ? "" : accountInfo.getAccessToken();
    }

    public AccountInfo getAccountInfo() {
        return cache.getAccountInfo();
    }

    public TokenInfo getTokenInfo() {
        AccountInfo accountInfo = getAccountInfo();
        return accountInfo == null ? null : accountInfo.getTokenInfo();
    }

    public void init(String clientId, String clientSecret) {
        // Empty credentials leave the instance uninitialized, or keep the earlier repository and
        // cache if init already ran.
        if (TextUtils.isEmpty(clientId) || TextUtils.isEmpty(clientSecret)) {
            return;
        }
        repository = new AccountRepository(clientId, clientSecret);
        cache = new AccountCacheSp();
    }

    public boolean isLogin() {
        AccountInfo accountInfo = getAccountInfo();
        return accountInfo != null && accountInfo.isLogin();
    }

    public void login(Activity activity, SingleObserver<AccountEvent> onResult) {
        LogUtils.d(TAG, "login");
        // subscribeOn moves the blocking login to an io thread; with no observeOn, onResult is
        // also called on that io thread.
        Single.<AccountEvent>create(emitter -> doLogin(activity, emitter)).subscribeOn(Schedulers.io()).subscribe(onResult);
    }

    public void logout(Context context) {
        // Does nothing before init. Remote sign-out runs asynchronously while the cache is cleared
        // at once, so the event carries the empty account set by removeAccountInfo.
        if (repository != null) {
            repository.logout(context);
            cache.removeAccountInfo();
            eventSubject.onNext(AccountEvent.create(2, getAccountInfo()));
        }
    }

    public void refreshToken(Context context, boolean needCheckLocalTime) {
        LogUtils.d(TAG, "refreshToken checkExpired = " + needCheckLocalTime);
        TokenInfo oldToken = getTokenInfo();
        if (oldToken == null) {
            return;
        }
        String oldRefreshToken = oldToken.getRefreshToken();
        if (TextUtils.isEmpty(oldRefreshToken)) {
            return;
        }
        // Without the local check a refresh is sent whenever a refresh token exists; with it, only
        // once isTokenExpired reports expiry.
        if (needCheckLocalTime && !isTokenExpired(oldToken)) {
            return;
        }
        Single.<AccountEvent>create(emitter -> doRefreshToken(oldRefreshToken, oldToken, context, emitter))
                .subscribeOn(Schedulers.io())
                .subscribe(new SingleObserver<AccountEvent>() {
                    @Override
                    public void onSubscribe(@NonNull Disposable d) {

                    }

                    @Override
                    public void onSuccess(@NonNull AccountEvent accountEvent) {

                    }

                    @Override
                    public void onError(Throwable e) {
                        LogUtils.d(TAG, "refreshToken failed : " + e);
                    }
                });
    }

    public Disposable registerListener(Consumer<AccountEvent> consumer) {
        // Events reach the consumer on the main thread; dispose the returned Disposable to stop
        // listening.
        return this.eventSubject.observeOn(AndroidSchedulers.mainThread())
                .subscribe(consumer);
    }

    public static class Holder {
        /**
         * The JVM initializes Holder on the first get call, so the single instance is created once
         * and lazily.
         */
        private static final MiAccountApi INSTANCE = new MiAccountApi();

        private Holder() {
        }

        public static MiAccountApi get() {
            return INSTANCE;
        }
    }
}
