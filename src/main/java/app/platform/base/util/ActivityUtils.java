/*
 * Starts screens from whatever Context a caller has. A Context that is not an Activity, such as
 * the Application or a widget's context, has no task of its own, so its Intent gets
 * FLAG_ACTIVITY_NEW_TASK before the start.
 */
package app.platform.base.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

/**
 * Starts activities from any Context: outside an Activity the start gets a new task.
 */
public final class ActivityUtils {
    private ActivityUtils() {
    }

    public static void startActivity(Context context, Class<? extends Activity> activityClass) {
        // The Class overload builds an explicit Intent and goes through the flag check below.
        startActivity(context, new Intent(context, activityClass));
    }

    public static void startActivity(Context context, Intent intent) {
        // Android rejects a start from a non-Activity Context that lacks this flag.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    public static void startActivityForResult(Activity activity, Intent intent, int requestCode) {
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Returns null when the Context does not lead back to an Activity.
     */
    public static Activity getActivityByContext(Context context) {
        return com.blankj.utilcode.util.ActivityUtils.getActivityByContext(context);
    }
}
