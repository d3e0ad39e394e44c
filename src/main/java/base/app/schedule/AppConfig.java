/*
 * A singleton for app-wide settings. The host is read from a string resource through the utility
 * library's Application, so Utils.init must have run first; ScheduleApplication.onCreate does
 * that.
 */
package base.app.schedule;

import com.blankj.utilcode.util.Utils;
import com.xiaomi.aischedule.R;

/**
 * The app's settings: the course server's host (res/values/config.xml) and preference keys.
 */
public final class AppConfig {
    public static final AppConfig instance = new AppConfig();

    private static final String KEY_PRIVACY_PROTECTION_AGREED = "key_privacy_protection_agreed";

    private AppConfig() {
    }

    public String getHOST() {
        // Read from resources on every call, not cached here.
        return Utils.getApp().getString(R.string.schedule_host);
    }

    public String getKEY_PRIVACY_PROTECTION_AGREED() {
        return KEY_PRIVACY_PROTECTION_AGREED;
    }
}
