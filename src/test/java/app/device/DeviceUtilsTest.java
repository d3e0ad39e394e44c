/*
 * Checks DeviceUtils' device id, authorization header, channel and clearData under Robolectric.
 * Each test starts from cleared default preferences and a freshly initialised MiAccountApi, whose
 * token state getCurrentAuthorization reads.
 */
package app.device;

import static org.junit.Assert.*;

import android.app.Application;

import account.MiAccountApi;
import com.blankj.utilcode.util.SPUtils;
import com.blankj.utilcode.util.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class DeviceUtilsTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Utils.init(app);
        SPUtils.getInstance().clear(true);
        MiAccountApi.getInstance().init("client", "secret");
    }

    @Test
    public void deviceIdIsAnMd5KeptInPreferences() {
        String id = DeviceUtils.getDeviceId();
        // 32 upper-case hex characters, the length of an MD5 digest.
        assertTrue(id.matches("[0-9A-F]{32}"));
        assertEquals(id, SPUtils.getInstance().getString("key_device_id"));
        // A second call returns the stored id rather than a new one.
        assertEquals(id, DeviceUtils.getDeviceId());
    }

    @Test
    public void authorizationIsAnonymousWithoutTokenAndOauthWithOne() {
        assertEquals("Anonymous device_id:" + DeviceUtils.getDeviceId(),
                DeviceUtils.getCurrentAuthorization(app));
        // The token is written straight into preferences and init reloads it, which switches the
        // header to the OAuth form.
        SPUtils.getInstance().put("login_key_access_token", "token");
        SPUtils.getInstance().put("login_key_last_refresh_time", 1L);
        MiAccountApi.getInstance().init("client", "secret");
        assertEquals("OAuth app_id:YOUR_OAUTH_APP_ID,access_token:token",
                DeviceUtils.getCurrentAuthorization(app));
    }

    @Test
    public void channelComesFromManifestMetaData() {
        assertEquals("default", DeviceUtils.getChannel(app));
    }

    @Test
    public void clearDataRunsPmClearOffTheCallingThread() throws InterruptedException {
        DeviceUtils.clearData("com.example");
        // clearData works on another thread, so the test polls up to 250 × 20 ms = 5 seconds for
        // its log line; under Robolectric the process launch fails and logs this exception.
        for (int i = 0; i < 250 && ShadowLog.getLogsForTag(DeviceUtils.TAG).isEmpty(); i++) {
            Thread.sleep(20);
        }
        assertTrue(ShadowLog.getLogsForTag(DeviceUtils.TAG).get(0).msg.startsWith("execRuntimeProcess exception"));
    }
}
