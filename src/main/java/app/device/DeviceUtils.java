/*
 * Derives identity values for the device and app: a stored hashed device ID, the install channel
 * and the current authorization string, plus checks on which package is running. getDeviceId tries
 * the WLAN MAC file, then the Ethernet MAC file, then the Bluetooth adapter, and finally a random
 * UUID. The hardware sources are filtered through isValidMacAddress. The MD5 of the first usable
 * value is saved in shared preferences, so later calls return it without probing hardware. The
 * channel is cached in a static field once a non-empty value is found, and clearData hands a
 * package-clear shell command to a worker thread.
 */
package app.device;

import app.ext.channel.reader.ChannelUtils;
import account.MiAccountApi;
import app.voice.auth.AuthorizationHelper;
import com.blankj.utilcode.util.CloseUtils;
import com.blankj.utilcode.util.EncryptUtils;
import com.blankj.utilcode.util.SPUtils;
import com.blankj.utilcode.util.Utils;
import app.platform.base.util.ThreadUtils;
import app.sdk.common.util.log.LogUtils;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.text.TextUtils;

import kotlin.text.StringsKt;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.io.FileReader;
import java.io.IOException;
import java.util.UUID;

public final class DeviceUtils {
    @NotNull
    public static final String TAG = "DeviceUtils";
    @NotNull
    private static final String KEY_DEVICE_ID = "key_device_id";
    private static final String PACKAGE_VOICE_ASSIST = "com.miui.voiceassist";
    private static final String PACKAGE_XIAOAI_LITE = "com.xiaomi.xiaoailite";
    @Nullable
    private static String sChannel;
    @NotNull
    public static final DeviceUtils INSTANCE = new DeviceUtils();

    private DeviceUtils() {

    }

    /**
     * 清除数据
     */
    public static final void clearData(@NotNull final String packageName) {
        // The command runs off the calling thread. An IOException from exec is only logged, and
        // the spawned process is neither awaited nor checked for its exit status.
        ThreadUtils.postOnWorkThread(() -> {
            String command = "pm clear " + packageName;

            try {
                Runtime.getRuntime().exec(command);
            } catch (IOException e) {
                LogUtils.w(TAG, "execRuntimeProcess exception: " + e);
            }

        });
    }

    /**
     * Returns the adapter's address only if it passes isValidMacAddress; a missing adapter, a
     * rejected address or any exception from getAddress each give null.
     */
    private String getBluetoothMacAddress() {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        String bluetoothMac = null;
        if (bluetoothAdapter != null) {
            try {
                bluetoothMac = bluetoothAdapter.getAddress();
                if (isValidMacAddress(bluetoothMac)) {
                    return bluetoothMac;
                }
            } catch (Exception e) {
                LogUtils.w(TAG, "getBluetoothMacAddress failed " + e);
            }
        }
        return null;
    }

    private static String getEthernetMacAddress() {
        return readMacAddress("/sys/class/net/eth0/address");
    }

    private static String getWlanMacAddress() {
        return readMacAddress("/sys/class/net/wlan0/address");
    }

    /**
     * A colon-form MAC is six hex pairs plus five colons, which is 17 chars, so one read must
     * return exactly 17. A shorter read, a missing file or a rejected value gives null, and
     * finally closes the reader on every path.
     */
    private static String readMacAddress(String macFile) {
        FileReader fstream = null;
        try {
            fstream = new FileReader(macFile);

            char[] buffer = new char[17];
            if (fstream.read(buffer) == 17) {
                // Upper-casing makes the result the same whether the file writes the hex digits in
                // lower or upper case.
                String value = new String(buffer).toUpperCase();
                if (isValidMacAddress(value)) {
                    return value;
                }
            }
        } catch (Exception e) {
            LogUtils.w(TAG, "getMacAddress failed " + e);
        } finally {
            CloseUtils.closeIO(fstream);
        }

        return null;
    }

    private static boolean isValidMacAddress(String macAddress) {
        if (macAddress == null) {
            return false;
        }

        // Trimming first means whitespace-only input counts as empty; for example "  " becomes ""
        // and is rejected.
        String strippedMac = StringsKt.trim(macAddress).toString();
        switch (strippedMac) {
            case "":
            case "00:00:00:00:00:00":
            case "02:00:00:00:00:00":
            case "ff:ff:ff:ff:ff:ff":
            case "FF:FF:FF:FF:FF:FF":
                return false;
            default:
                return true;
        }
    }

    @NotNull
    public static String getChannel(@NotNull Context context) {
        if (sChannel == null) {
            String channelName = ChannelUtils.getChannel(context);
            // An empty name is not cached, so the next call asks ChannelUtils again.
            if (TextUtils.isEmpty(channelName)) {
                return "";
            } else {
                sChannel = channelName;
            }
        }
        return sChannel;
    }

    @Nullable
    public static String getCurrentAuthorization(@NotNull Context context) {
        String accessToken = MiAccountApi.getInstance().getAccessToken();

        // With no account access token, an anonymous authorization is returned; otherwise an OAuth
        // authorization is built from the app id and the token.
        if (TextUtils.isEmpty(accessToken)) {
            return AuthorizationHelper.INSTANCE.getAnonymousAuthorization(context);
        } else {
            return AuthorizationHelper.INSTANCE.getOauthAuthorization(
                    "YOUR_OAUTH_APP_ID",
                    accessToken
            );
        }
    }

    @Nullable
    public static String getDeviceId() {
        SPUtils prefs = SPUtils.getInstance();
        String hashedId = prefs.getString(KEY_DEVICE_ID);
        // Hardware is probed only when nothing is stored. For example, if wlan0 yields no valid
        // address but eth0 does, the eth0 address is the value that gets hashed.
        if (TextUtils.isEmpty(hashedId)) {
            String deviceId = getWlanMacAddress();
            if (TextUtils.isEmpty(deviceId)) {
                deviceId = getEthernetMacAddress();
                if (TextUtils.isEmpty(deviceId)) {
                    deviceId = DeviceUtils.INSTANCE.getBluetoothMacAddress();
                    if (TextUtils.isEmpty(deviceId)) {
                        // With the random fallback, the ID survives only through preferences; once
                        // they are cleared, a different ID results.
                        deviceId = UUID.randomUUID().toString();
                    }
                }
            }
            hashedId = EncryptUtils.encryptMD5ToString(deviceId);
            // An empty hash is not stored, so the next call repeats the whole derivation.
            if (!TextUtils.isEmpty(hashedId)) {
                prefs.put(KEY_DEVICE_ID, hashedId);
            }
        }
        LogUtils.d(TAG, "did = " + hashedId);
        return hashedId;
    }

    /**
     * Whether the running app is the voice assistant.
     */
    public static boolean isVoiceAssist() {
        return PACKAGE_VOICE_ASSIST.equals(Utils.getApp().getPackageName());
    }

    /**
     * Whether the running app is the lite assistant (PACKAGE_XIAOAI_LITE).
     */
    public static boolean isXiaoAiLite() {
        return PACKAGE_XIAOAI_LITE.equals(Utils.getApp().getPackageName());
    }

}
