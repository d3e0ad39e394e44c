/*
 * Robolectric checks of WebActivity, the screen that shows one page in a WebView under a toolbar.
 * Each start passes a WebBuilder through WebBuilderFactory.putWebBuilder under the
 * "key_web_builder" extra, with the progress indicator off. The tests then read the activity's
 * webView, toolbar and titleView fields directly. Page events are simulated by calling the
 * WebViewClient and WebChromeClient that the shadow WebView recorded, then idling the main looper
 * so posted UI updates have run before asserting. The paths covered are title handling, link
 * routing, file choosing, back-key history, downloads, toolbar colour and the main-frame error
 * view.
 */
package com.xiaomi.xiaoailite.widgets.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import base.app.lib.ui.web.error.ErrorViewConfig;
import lib.app.base.ui.web.WebBuilderFactory;
import lib.app.base.ui.web.builder.WebBuilder;

import com.xiaomi.widgets.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WebActivityTest {
    private static final String URL = "https://example.com/page";

    /**
     * Builds the activity all the way to resumed; the builder's indicator is always switched off
     * first.
     */
    private static WebActivity start(WebBuilder builder) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebActivity.class)
                .putExtra("key_web_builder", WebBuilderFactory.putWebBuilder(builder.enableIndicator(false)));
        return Robolectric.buildActivity(WebActivity.class, intent).setup().get();
    }

    private static WebActivity start(String url) {
        return start(new WebBuilder().setUrl(url));
    }

    /**
     * Runs everything posted to the main looper, such as title updates, before the next assertion.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A minimal FileChooserParams for one accept type: single-file mode, no capture, no title, no
     * hint and no intent of its own, so only the type steers the activity.
     */
    private static WebChromeClient.FileChooserParams accept(String type) {
        return new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[]{type}; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return null; }
        };
    }

    @Test
    public void showsThePageInTheContainerUnderTheToolbar() {
        WebActivity activity = start(new WebBuilder().setUrl(URL).setTitle("Help"));
        WebView webView = activity.webView;
        assertEquals(View.VISIBLE, activity.toolbar.getVisibility());
        assertEquals(Gravity.CENTER, ((Toolbar.LayoutParams) activity.titleView.getLayoutParams()).gravity);
        // The WebView sits in the frame AgentWeb wraps around it, so the container is its
        // grandparent.
        assertSame(activity.findViewById(R.id.container), webView.getParent().getParent());
        // The title view and the builder's title are kept on the WebView as tags under these ids.
        assertSame(activity.findViewById(R.id.toolbar_title), webView.getTag(R.id.widgets_webview_title_view));
        assertEquals("Help", webView.getTag(R.id.widgets_webview_title_string));
        assertEquals(URL, shadowOf(webView).getLastLoadedUrl());

        // A showTitlebar=0 query on the page URL hides the toolbar.
        assertEquals(View.GONE, start(URL + "?showTitlebar=0").toolbar.getVisibility());
        // Started with no builder extra, the activity finishes at once.
        assertTrue(Robolectric.buildActivity(WebActivity.class).setup().get().isFinishing());
    }

    @Test
    public void titleShowsLoadingThenThePageTitleUnlessTheBuilderGaveOne() {
        WebActivity activity = start(URL);
        WebView webView = activity.webView;
        // A page start is simulated by calling the recorded client directly.
        shadowOf(webView).getWebViewClient().onPageStarted(webView, URL, null);
        idle();
        String loading = activity.getString(R.string.widgets_progress_dialog_loading);
        // While a page loads, the title shows the loading string.
        assertEquals(loading, activity.titleView.getText().toString());
        WebChromeClient chrome = shadowOf(webView).getWebChromeClient();
        chrome.onReceivedTitle(webView, "example.com");
        idle();
        // "example.com", the host of URL, is not taken as a title, while "News" below does replace
        // the loading text.
        assertEquals(loading, activity.titleView.getText().toString());
        chrome.onReceivedTitle(webView, "News");
        idle();
        assertEquals("News", activity.titleView.getText().toString());

        WebActivity titled = start(new WebBuilder().setUrl(URL).setTitle("Help"));
        shadowOf(titled.webView).getWebChromeClient().onReceivedTitle(titled.webView, "News");
        idle();
        // A title set on the builder wins over titles the page reports.
        assertEquals("Help", titled.titleView.getText().toString());
    }

    @Test
    public void linksLoadInPlaceOrOpenScreens() {
        WebActivity activity = start(URL);
        WebView webView = activity.webView;
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // Ordinary web, file, about and javascript URLs return false, so the WebView loads them
        // itself and no activity starts.
        for (String url : new String[]{"http://a.b/", URL, "file:///x.html", "about:blank", "javascript:go()"}) {
            assertFalse(url, client.shouldOverrideUrlLoading(webView, url));
        }
        assertNull(shadowOf(activity).getNextStartedActivity());

        // A link in the app's own scheme is handled: it becomes an intent with the action checked
        // below, and the query parameter position is copied as a string extra.
        assertTrue(client.shouldOverrideUrlLoading(webView, "xiaomi://xiaoai/setting?position=2"));
        Intent setting = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.xiaomi.xiaoailite.Setting", setting.getAction());
        assertEquals("2", setting.getStringExtra("position"));

        // Other schemes open as a browsable intent with no fixed component, so the system picks
        // the app that handles the link.
        assertTrue(client.shouldOverrideUrlLoading(webView, "market://details?id=x"));
        Intent market = shadowOf(activity).getNextStartedActivity();
        assertEquals(Uri.parse("market://details?id=x"), market.getData());
        assertTrue(market.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertNull(market.getComponent());

        WebChromeClient chrome = shadowOf(webView).getWebChromeClient();
        List<Uri[]> chosen = new ArrayList<>();
        ValueCallback<Uri[]> callback = chosen::add;
        assertFalse(chrome.onShowFileChooser(webView, callback, accept("video/*")));
        assertTrue(chrome.onShowFileChooser(webView, callback, accept("image/*")));
        Intent pick = shadowOf(activity).getNextStartedActivity();
        assertEquals(SelectPicActivity.class.getName(), pick.getComponent().getClassName());
        // The picker answers the page's callback: closing its list answers no file.
        Robolectric.buildActivity(SelectPicActivity.class, pick).setup();
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        idle();
        assertEquals(1, chosen.size());
        assertNull(chosen.get(0));
    }

    private static void pressBack(WebActivity activity) {
        // Both halves of the key press are sent, as a real back press would send them.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void backStepsThroughHistoryAndThreeQuickPressesClose() {
        WebActivity activity = start(URL);
        // History is faked so that back presses go to goBack.
        shadowOf(activity.webView).setCanGoBack(true);
        pressBack(activity);
        // The 600 ms pause separates the first press from the quick run that follows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        pressBack(activity);
        pressBack(activity);
        // Two quick presses after the pause still step back, making three goBack calls in all.
        assertEquals(3, shadowOf(activity.webView).getGoBackInvocations());
        assertFalse(activity.isFinishing());
        // The third quick press in a row closes the screen instead of stepping back.
        pressBack(activity);
        assertEquals(3, shadowOf(activity.webView).getGoBackInvocations());
        assertTrue(activity.isFinishing());

        WebActivity noHistory = start(URL);
        // With no history, a single press closes the screen.
        pressBack(noHistory);
        assertTrue(noHistory.isFinishing());
        assertEquals(0, shadowOf(noHistory.webView).getGoBackInvocations());
    }

    @Test
    public void toolbarArrowDownloadAndTitleColor() {
        WebActivity activity = start(URL);
        // Starting a download of an .apk URL shows the download toast.
        shadowOf(activity.webView).getDownloadListener()
                .onDownloadStart(URL + ".apk", "ua", null, "application/octet-stream", 1);
        // utilcode writes the text into its own toast view, not through Toast.setText.
        TextView message = ShadowToast.getLatestToast().getView().findViewById(android.R.id.message);
        assertEquals(activity.getString(R.string.toast_download_start), message.getText().toString());

        // With "#FF0000", the toolbar background becomes red and the title text white.
        activity.setTitleColor("#FF0000");
        assertEquals(Color.RED, ((ColorDrawable) activity.toolbar.getBackground()).getColor());
        assertEquals(Color.WHITE, activity.titleView.getCurrentTextColor());

        // Toolbar makes its navigation arrow an ImageButton child, so the loop finds and clicks it
        // without an id; the click finishes the activity.
        for (int i = 0; i < activity.toolbar.getChildCount(); i++) {
            if (activity.toolbar.getChildAt(i) instanceof ImageButton) {
                activity.toolbar.getChildAt(i).performClick();
            }
        }
        assertTrue(activity.isFinishing());
    }

    @Test
    public void mainFrameErrorShowsTheErrorViewUntilACleanLoad() {
        // The error view comes from another module's layout, with its retry button as the click
        // view.
        WebActivity activity = start(new WebBuilder().setUrl(URL).setErrorView(new ErrorViewConfig(
                com.xiaomi.aischedule.R.layout.layout_main_skill_refresh_error,
                com.xiaomi.aischedule.R.id.btnRetryMainSkill)));
        WebView webView = activity.webView;
        WebViewClient client = shadowOf(webView).getWebViewClient();
        client.onPageStarted(webView, URL, null);
        // The error arrives between page start and finish; after the finish, the retry button must
        // be visible.
        client.onReceivedError(webView, -2, "offline", URL);
        client.onPageFinished(webView, URL);
        View retry = activity.findViewById(com.xiaomi.aischedule.R.id.btnRetryMainSkill);
        assertTrue(retry.isShown());

        // A retry click reloads the WebView once.
        retry.performClick();
        assertEquals(1, shadowOf(webView).getReloadInvocations());
        // A start and finish with no error in between take the error view away again.
        client.onPageStarted(webView, URL, null);
        client.onPageFinished(webView, URL);
        assertFalse(retry.isShown());

        // An offline report names no url; the next page still shows once it loads.
        client.onReceivedError(webView, 0, null, null);
        client.onPageStarted(webView, URL + "2", null);
        client.onPageFinished(webView, URL + "2");
        assertFalse(retry.isShown());
    }
}
