/*
 * Launches MainActivity from the launcher intent, advances the main looper 1.5 seconds and prints
 * the checked tab, the URL loaded by the root's third child and the latest dialog's title and
 * message. The 1.5 seconds passes the delay that MainActivityTest covers with one second, so the
 * privacy dialog is already showing when it is read.
 */
package com.xiaomi.aischedule.main;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.RadioButton;

import com.just.agentweb.WebParentLayout;
import com.xiaomi.aischedule.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

/**
 * The app's start (README): launches MainActivity as the launcher does, waits past the privacy
 * delay and prints what the screen shows. Not a test; the plain test command does not run it.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenExample {
    @Test
    public void launch() {
        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        // Idling also runs the checked tab's page load, so the printed URL is set.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));

        for (int id : new int[]{R.id.tv_tab_today, R.id.tv_tab_schedule, R.id.tv_tab_my}) {
            RadioButton tab = activity.findViewById(id);
            if (tab.isChecked()) {
                System.out.println("Checked tab: " + tab.getText());
            }
        }
        // Assumes the root's third child is a WebParentLayout; if the layout changes, the cast
        // throws.
        WebParentLayout page = (WebParentLayout) ((ViewGroup) activity.findViewById(R.id.root)).getChildAt(2);
        System.out.println("Its WebView loaded: " + shadowOf(page.getWebView()).getLastLoadedUrl());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // getLatestAlertDialog is null if no dialog appeared, and this line would then fail.
        System.out.println("Dialog shown: " + shadowOf(dialog).getTitle() + " - " + shadowOf(dialog).getMessage());
    }
}
