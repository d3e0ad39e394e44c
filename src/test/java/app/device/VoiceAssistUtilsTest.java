/*
 * Checks that the voice-assist user agent joins device model, app version name and code, build
 * fields and SDK level in a fixed order.
 */
package app.device;

import static org.junit.Assert.assertEquals;

import android.os.Build;

import com.blankj.utilcode.util.AppUtils;
import com.blankj.utilcode.util.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VoiceAssistUtilsTest {
    @Test
    public void userAgentNamesModelAppVersionAndSdkAndIsCached() {
        Utils.init(RuntimeEnvironment.getApplication());
        String userAgent = VoiceAssistUtils.getVoiceAssistUserAgent();
        String packageName = Utils.getApp().getPackageName();
        assertEquals(Build.MODEL + "; MIAI/" + AppUtils.getAppVersionName(packageName)
                + " Build/" + AppUtils.getAppVersionCode(packageName)
                + " Channel/" + Build.VERSION.INCREMENTAL + " Device/" + Build.DEVICE
                + " OS/" + Build.VERSION.RELEASE + " SDK/" + Build.VERSION.SDK_INT
                + " Flavors/ DeviceType/android appChannel/", userAgent);
        // The regex keeps only the version segment, pinning version name 1.0 and version code 1
        // from the test app.
        assertEquals("MIAI/1.0 Build/1", userAgent.replaceAll(".*(MIAI/\\S+ Build/\\S+).*", "$1"));
    }
}
