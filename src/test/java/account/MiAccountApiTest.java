/*
 * Tests MiAccountApi sign-in, logout and token refresh against the account server on a loopback
 * port, and AccountRepository's refresh error mapping against one-answer servers. setUp clears
 * default preferences, makes RxJava's io scheduler a trampoline so network work finishes on the
 * calling thread before the next assertion, starts the server and inits the api. The api is a
 * process-wide singleton, so tests call init again to check what it restores from preferences and
 * the system AccountManager. tearDown stops the server and resets the RxJava hooks so later tests
 * get real schedulers.
 */
package account;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.os.Looper;

import app.sdk.account.model.AccountEvent;
import app.sdk.account.model.AccountException;
import com.blankj.utilcode.util.SPUtils;
import com.blankj.utilcode.util.Utils;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;
import com.sun.net.httpserver.HttpServer;
import server.AccountServer;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MiAccountApiTest {
    private final MiAccountApi api = MiAccountApi.getInstance();
    private Application app;
    private Activity activity;
    private AccountServer server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Utils.init(app);
        SPUtils.getInstance().clear(true);
        // Without the trampoline, refreshToken and login would return before their requests
        // complete and the assertions would race them.
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> Schedulers.trampoline());
        server = AccountTestHelper.startServer();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        api.init("client", "secret");
    }

    @After
    public void tearDown() {
        server.stop();
        RxJavaPlugins.reset();
    }

    /**
     * The system account must exist before login, otherwise login fails with code 5 as
     * failedLoginGivesCode5 shows.
     */
    private AccountEvent signIn() {
        AccountTestHelper.addSystemAccount(app);
        return AccountTestHelper.login(activity);
    }

    @Test
    public void loginCachesAccountThatSurvivesInitAgain() {
        AccountEvent event = signIn();
        assertEquals(1, event.getCode());
        assertEquals("42", event.getAccountInfo().getUserId());
        // Re-initialising with the same credentials reloads the signed-in state from what login
        // stored.
        api.init("client", "secret");
        assertTrue(api.isLogin());
        assertEquals("Tom", api.getAccountInfo().getUsername());
        assertEquals("tom.png", api.getAccountInfo().getIcon());
        assertEquals(event.getAccountInfo().getAccessToken(), api.getAccessToken());
        // The server's token lifetime, 3600 seconds, is kept with the token.
        assertEquals(3600, api.getTokenInfo().getExpireTime());
    }

    @Test
    public void failedLoginGivesCode5() throws Exception {
        // No system account yet, so login fails.
        assertEquals(5, AccountTestHelper.login(activity).getCode());
        // The account now exists but every request gets an empty body, which still fails with 5.
        HttpServer empty = AccountTestHelper.answering("");
        assertEquals(5, signIn().getCode());
        empty.stop(0);
        activity.finish();
        // A finished activity also gives 5, and none of the three failures leaves a login behind.
        assertEquals(5, AccountTestHelper.login(activity).getCode());
        assertFalse(api.isLogin());
    }

    @Test
    public void logoutNotifiesListenersOnMainThread() {
        signIn();
        List<Integer> codes = new ArrayList<>();
        // Records -1 instead of the code when the listener runs off the main thread, so a wrong
        // thread shows up in the list.
        api.registerListener(e -> codes.add(Looper.myLooper() == Looper.getMainLooper() ? e.getCode() : -1));
        api.logout(app);
        // Logout posts its notification rather than calling listeners directly, so nothing arrives
        // until the main looper runs.
        assertTrue(codes.isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly one event, code 2, reached the listener on the main thread.
        assertEquals(List.of(2), codes);
        assertEquals(0, AccountManager.get(app).getAccountsByType("com.xiaomi").length);
        api.init("client", "secret");
        assertFalse(api.isLogin());
    }

    @Test
    public void refreshReplacesTokenWithin60SecondsOfExpiry() {
        String old = signIn().getAccountInfo().getAccessToken();
        long now = System.currentTimeMillis() / 1000;
        // With a 3600 s lifetime, a refresh time of now - 3600 + 90 leaves 90 s before expiry,
        // outside the 60 s window, so the token is kept.
        SPUtils.getInstance().put("login_key_last_refresh_time", now - 3600 + 90);
        api.init("client", "secret");
        api.refreshToken(app, true);
        assertEquals(old, api.getAccessToken());
        // Now only 30 s are left, inside the window, so the forced refresh replaces the token.
        SPUtils.getInstance().put("login_key_last_refresh_time", now - 3600 + 30);
        api.init("client", "secret");
        api.refreshToken(app, true);
        String fresh = api.getAccessToken();
        assertNotEquals(old, fresh);
        // The new token survives another init, so the refresh was persisted.
        api.init("client", "secret");
        assertEquals(fresh, api.getAccessToken());
    }

    @Test
    public void refreshErrorsMapAndSignOutOn96009() throws Exception {
        AccountRepository repository = new AccountRepository("client", "secret");
        // A null answer asks the account server, which rejects the token "unknown" with the same
        // code that error 96009 maps to.
        assertEquals(-100002003, refreshError(repository, null));
        assertEquals(-100002003, refreshError(repository, "{\"error\":96009}"));
        assertEquals(-100002001, refreshError(repository, "{\"error\":70016}"));
        assertEquals(-100002002, refreshError(repository, ""));
        assertEquals(-100000002, refreshError(repository, "not json"));
        // A body without an error field yields no token and no exception.
        assertEquals(0, refreshError(repository, "{}"));

        // Points requests back at the account server so signIn does not reach a server that
        // refreshError already stopped.
        AccountTestHelper.routeTo(server.getPort());
        signIn();
        HttpServer signedOut = AccountTestHelper.answering("{\"error\":96009}");
        // A 96009 answer to a refresh signs the user out and removes the system account.
        api.refreshToken(app, false);
        signedOut.stop(0);
        assertFalse(api.isLogin());
        assertEquals(0, AccountManager.get(app).getAccountsByType("com.xiaomi").length);
    }

    @Test
    public void refreshFormKeepsReservedCharacters() throws Exception {
        HttpServer answer = AccountTestHelper.answering("{}");
        // The secret "s+1&" and token "r+2&x=3" are form-encoded: + becomes %2B, & becomes %26 and
        // = becomes %3D, so they cannot split into extra fields.
        assertNull(new AccountRepository("client", "s+1&").refreshTokenInfo("r+2&x=3", 0));
        answer.stop(0);
        // client_secret sits between other fields, and refresh_token is the last field.
        assertTrue(AccountTestHelper.lastForm.contains("&client_secret=s%2B1%26&"));
        assertTrue(AccountTestHelper.lastForm.endsWith("&refresh_token=r%2B2%26x%3D3"));
    }

    /** The error code, or 0 for no token; a null answer asks the account server stand-in. */
    private int refreshError(AccountRepository repository, String answer) throws Exception {
        // A null answer starts no server, so the request goes to whatever port is currently
        // routed.
        HttpServer faulty = answer == null ? null : AccountTestHelper.answering(answer);
        try {
            assertNull(repository.refreshTokenInfo("unknown", 0));
            return 0;
        } catch (AccountException e) {
            return e.getErrorCode();
        } finally {
            if (faulty != null) {
                faulty.stop(0);
            }
            // Always restores routing to the account server, even after an exception, so the next
            // call and the rest of the test reach it.
            AccountTestHelper.routeTo(server.getPort());
        }
    }
}
