/*
 * Builds a user-agent style string from the device model, the app version name and code, the build
 * incremental, the device name, the OS release and the SDK level. The string is cached in a static
 * field so it is assembled once per process.
 */
package app.device;

import android.os.Build;

import com.blankj.utilcode.util.AppUtils;
import com.blankj.utilcode.util.Utils;

public class VoiceAssistUtils {
    private static final String TAG = "CommonUtils";

    private static String voiceAssistUserAgent;

    /**
     * After the first call the cached string is returned unchanged, even if the values it was
     * built from differ later. The Flavors/ and appChannel/ tags are written with no value after
     * them.
     */
    public static String getVoiceAssistUserAgent() {
        if (voiceAssistUserAgent != null) {
            return voiceAssistUserAgent;
        }

        String packageName = Utils.getApp().getPackageName();

        voiceAssistUserAgent = new StringBuilder(128)
                .append(Build.MODEL)
                .append("; MIAI/")
                .append(AppUtils.getAppVersionName(packageName)) // App版本
                .append(" Build/")
                .append(AppUtils.getAppVersionCode(packageName)) // App版本号
                .append(" Channel/")
                .append(Build.VERSION.INCREMENTAL)
                .append(" Device/")
                .append(Build.DEVICE) // 设备型号
                .append(" OS/")
                .append(Build.VERSION.RELEASE) // 系统版本号
                .append(" SDK/")
                .append(Build.VERSION.SDK_INT) // 系统 API Level
                .append(" Flavors/")
                .append(" DeviceType/android")
                .append(" appChannel/")
                .toString();

        return voiceAssistUserAgent;
    }
}
