/*
 * Handles the Uri an Activity was opened with. A web link is wrapped in a WebBuilder and stored in
 * WebBuilderFactory; the Intent carries only the id that WebActivity later uses to look the
 * builder up.
 */
package base.app.schedule.scheme;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.xiaomi.xiaoailite.widgets.web.WebActivity;

import lib.app.base.ui.web.WebBuilderFactory;
import lib.app.base.ui.web.builder.WebBuilder;

/**
 * Routes the links the app is opened with: an http or https link opens in WebActivity.
 */
public final class SchemeHandler {
    public static final SchemeHandler instance = new SchemeHandler();

    private SchemeHandler() {
    }

    public void handleExternalScheme(Uri uri, Activity activity) {
        // A null Uri is ignored.
        if (uri == null) {
            return;
        }
        String scheme = uri.getScheme();
        // Case is ignored, so "HTTPS" also counts; any other scheme does nothing.
        if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
            int builderId = WebBuilderFactory.putWebBuilder(new WebBuilder().setUrl(uri.toString()));
            // Started from the given Activity, so no new-task flag is needed.
            activity.startActivity(new Intent(activity, WebActivity.class).putExtra("key_web_builder", builderId));
        }
    }
}
