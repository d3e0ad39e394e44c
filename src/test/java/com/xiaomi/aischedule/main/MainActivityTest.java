/*
 * Checks MainActivity's three web tabs, its privacy dialog, the page load error and retry path,
 * and its handling of deep links. launch builds the activity from the launcher intent with
 * optional data. webViews collects the WebView of each WebParentLayout child of the root, in child
 * order, which follows the order in which tabs were first opened. The privacy dialog is posted
 * with a delay, so tests advance the main looper one second before reading it. Preferences are
 * cleared before each test so the privacy agreement starts unset.
 */
package com.xiaomi.aischedule.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RadioButton;
import android.widget.TextView;

import base.app.schedule.AppConfig;

import com.blankj.utilcode.util.SPUtils;
import com.just.agentweb.WebParentLayout;
import com.xiaomi.aischedule.R;
import com.xiaomi.xiaoailite.widgets.web.WebActivity;

import lib.app.base.ui.web.WebBuilderFactory;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Each tab's page is this base URL plus its route name.
     */
    private final String pages = AppConfig.instance.getHOST() + "/h5/precache/ai-schedule/#/";

    @Before
    public void setUp() {
        SPUtils.getInstance().clear();
    }

    private ActivityController<MainActivity> launch(Uri data) {
        // A null data gives a plain launch, just as the launcher starts it.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()).setData(data);
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    private static List<WebView> webViews(MainActivity activity) {
        ViewGroup root = activity.findViewById(R.id.root);
        List<WebView> webViews = new ArrayList<>();
        for (int i = 0; i < root.getChildCount(); i++) {
            if (root.getChildAt(i) instanceof WebParentLayout) {
                webViews.add(((WebParentLayout) root.getChildAt(i)).getWebView());
            }
        }
        return webViews;
    }

    private static AlertDialog privacyDialogAfterOneSecond() {
        // Runs every main-looper task due within the next second, including the delayed dialog;
        // the latest dialog is null if none was shown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void tabsCreateTheirWebViewOnceAndShowOnlyTheCheckedOne() {
        MainActivity activity = launch(null).get();
        RadioButton today = activity.findViewById(R.id.tv_tab_today);
        RadioButton schedule = activity.findViewById(R.id.tv_tab_schedule);
        assertTrue(today.isChecked());
        // Only today's WebView exists after launch, so the schedule tab's view is created on its
        // first click and lands at index 1.
        WebView todayView = webViews(activity).get(0);
        assertEquals(pages + "today_lesson", shadowOf(todayView).getLastLoadedUrl());

        schedule.performClick();
        assertTrue(schedule.isChecked());
        assertFalse(today.isChecked());
        WebView scheduleView = webViews(activity).get(1);
        assertEquals(pages + "home", shadowOf(scheduleView).getLastLoadedUrl());
        // Tabs are hidden through their WebParentLayout, not the WebView itself.
        assertEquals(View.GONE, ((View) todayView.getParent()).getVisibility());
        assertEquals(View.VISIBLE, ((View) scheduleView.getParent()).getVisibility());

        today.performClick();
        ((RadioButton) activity.findViewById(R.id.tv_tab_my)).performClick();
        List<WebView> all = webViews(activity);
        assertEquals(3, all.size());
        // Revisiting today reuses its view, and opening the third tab adds exactly one more, so
        // each tab builds its WebView once.
        assertSame(todayView, all.get(0));
        assertEquals(pages + "set_schedule", shadowOf(all.get(2)).getLastLoadedUrl());
    }

    @Test
    public void agreeingToPrivacyIsRememberedAndDecliningCloses() {
        launch(null);
        AlertDialog privacy = privacyDialogAfterOneSecond();
        assertEquals(app.getString(R.string.privacy_title), shadowOf(privacy).getTitle().toString());
        privacy.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Agreeing stores the flag under AppConfig's privacy key.
        assertTrue(SPUtils.getInstance().getBoolean(AppConfig.instance.getKEY_PRIVACY_PROTECTION_AGREED()));
        launch(null);
        // With the flag set, the second launch shows no new dialog, so the latest one is still the
        // first.
        assertSame(privacy, privacyDialogAfterOneSecond());

        SPUtils.getInstance().clear();
        MainActivity declined = launch(null).get();
        privacyDialogAfterOneSecond().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Declining finishes the activity.
        assertTrue(declined.isFinishing());
    }

    @Test
    public void loadErrorShowsRetryThatReloadsWhenConnectedAndToastsWhenNot() {
        MainActivity activity = launch(null).get();
        WebView webView = webViews(activity).get(0);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // A URL with a non-web scheme is consumed without starting any activity.
        assertTrue(client.shouldOverrideUrlLoading(webView, "tbopen://item?id=1"));
        assertNull(shadowOf(app).getNextStartedActivity());

        // Error code -2 is WebViewClient.ERROR_HOST_LOOKUP; the page gets the tab background
        // colour and the retry button appears.
        client.onReceivedError(webView, -2, "net::ERR_NAME_NOT_RESOLVED", pages + "today_lesson");
        assertEquals(app.getColor(R.color.main_tab_background_color), shadowOf(webView).getBackgroundColor());
        View retry = ((View) webView.getParent()).findViewById(R.id.btnRetryMainSkill);
        assertEquals(View.VISIBLE, retry.getVisibility());
        retry.performClick();
        assertEquals(1, shadowOf(webView).getReloadInvocations());
        // With a connection, retry reloads once and sets the cache mode to LOAD_DEFAULT.
        assertEquals(WebSettings.LOAD_DEFAULT, webView.getSettings().getCacheMode());

        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network reads as offline, so the next retry does not reload (the count
        // stays 1) and shows the unstable-network toast instead.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        retry.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, shadowOf(webView).getReloadInvocations());
        TextView toast = ShadowToast.getLatestToast().getView().findViewById(android.R.id.message);
        assertEquals(app.getString(R.string.network_unstabitily), toast.getText().toString());
    }

    @Test
    public void deepLinkOpensHttpInWebActivityAndBackMovesTheTaskBack() {
        ActivityController<MainActivity> controller = launch(Uri.parse("https://example.com/news?id=3"));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), started.getComponent().getClassName());
        // The URL is not in the intent itself: an int extra indexes a builder kept by
        // WebBuilderFactory.
        assertEquals("https://example.com/news?id=3",
                WebBuilderFactory.getWebBuilder(started.getIntExtra("key_web_builder", -1)).getUrl());

        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("http://example.com/a")));
        assertEquals("http://example.com/a", WebBuilderFactory.getWebBuilder(
                shadowOf(app).getNextStartedActivity().getIntExtra("key_web_builder", -1)).getUrl());
        // A market: link and an intent without data both start nothing.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=x")));
        controller.newIntent(new Intent());
        assertNull(shadowOf(app).getNextStartedActivity());

        controller.get().onBackPressed();
        // Back moves the task to the background instead of finishing the activity.
        assertTrue(shadowOf(controller.get()).isTaskMovedToBack());
        assertFalse(controller.get().isFinishing());
    }
}
