/*
 * Hosts a web page described by a WebBuilder, looked up from an integer id in the start intent;
 * without one the activity finishes. onCreate applies the theme, inflates a layout that depends on
 * the device, reads builder settings in handleIntent, builds the AgentWeb view in setupWebView
 * (which sets up the toolbar first), and then applies night colors. Lifecycle callbacks, results
 * and new intents are forwarded to the builder's observer. Back presses walk the web history, but
 * three presses inside a 500 ms window, or a builder flagged to finish on back, close the page.
 * setTitleColor lets callers recolor the toolbar and status bar.
 */
package com.xiaomi.xiaoailite.widgets.web;

import app.device.DeviceUtils;
import app.platform.base.util.UriUtils;
import app.sdk.common.util.log.LogUtils;
import lib.app.base.ui.web.WebBuilderFactory;
import lib.app.base.ui.web.WebLifecycleObserver;
import lib.app.base.ui.web.builder.WebBuilder;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.DownloadListener;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.blankj.utilcode.util.BarUtils;
import com.blankj.utilcode.util.ColorUtils;
import com.blankj.utilcode.util.ScreenUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.just.agentweb.AgentWeb;
import com.xiaomi.widgets.R;

import java.util.ArrayList;
import java.util.List;

public class WebActivity extends AppCompatActivity {

    private static final String TAG = "WebActivity";

    /**
     * Length of the window, measured from the first press of a series, in which three back presses
     * finish the activity.
     */
    private static final int BACK_PRESS_WINDOW_MS = 500;

    public AgentWeb agentWeb;

    /**
     * Assigned only when the AgentWeb build succeeds.
     */
    public WebView webView;

    public String url;

    public String title;

    public Toolbar toolbar;

    public TextView titleView;

    public WebLifecycleObserver lifeCycleObserver;

    public WebBuilder webBuilder;

    public boolean showTitleBar = true;

    public boolean finishWhenBack = false;

    /**
     * In the shown code it only ever receives the initial URL.
     */
    private List<String> urlHistory = new ArrayList<>();

    /**
     * Back presses counted within the current window; see countBackPress.
     */
    public int backPressCount = 0;

    public long firstBackTime;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setTheme must run before setContentView, because views take their attributes from the
        // theme when they are inflated.
        applyAppTheme();

        setContentView(DeviceUtils.isVoiceAssist()
                ? R.layout.activity_web_page_miui
                : R.layout.activity_web_page);

        Intent startIntent = getIntent();
        if (startIntent != null) {
            // A missing extra gives -1; whatever the factory returns for it, a null builder
            // finishes the activity.
            int builderId = startIntent.getIntExtra("key_web_builder", -1);
            webBuilder = WebBuilderFactory.getWebBuilder(builderId);
        }

        if (webBuilder == null) {
            LogUtils.e(TAG, "[initData] WebBuilder is null!");
            finish();
            // The return is required, because handleIntent and setupWebView dereference
            // webBuilder.
            return;
        }

        handleIntent();
        setupWebView();
        applyVoiceAssistTheme();
        if (lifeCycleObserver != null) {
            lifeCycleObserver.onCreate(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (lifeCycleObserver != null) {
            lifeCycleObserver.onResume(this);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (lifeCycleObserver != null) {
            lifeCycleObserver.onPause(this);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (lifeCycleObserver != null) {
            lifeCycleObserver.onStart(this);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (lifeCycleObserver != null) {
            lifeCycleObserver.onStop(this);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (lifeCycleObserver != null) {
            lifeCycleObserver.onDestroy(this);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (lifeCycleObserver != null) {
            lifeCycleObserver.onActivityResult(this, requestCode, resultCode, data);
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (lifeCycleObserver != null) {
            lifeCycleObserver.onNewIntent(this, intent);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is consumed only when handleBackPress handles it; otherwise the default
        // handling runs, which normally finishes the activity.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && handleBackPress()) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Returns false when the WebView has no history, leaving the caller to finish. For example,
     * three quick presses: the first two each go back one page, and the third, with the count at
     * 3, finishes.
     */
    private boolean handleBackPress() {
        if (finishWhenBack) {
            finish();
            return true;
        }

        if (webView.canGoBack()) {
            countBackPress();
            if (backPressCount >= 3) {
                finish();
                return true;
            }

            webView.goBack();
            return true;
        }

        return false;
    }

    private void applyVoiceAssistTheme() {
        try {
            // Applies only on voice-assist devices in night mode: a black status bar with light
            // icons and a black toolbar, overriding setupToolbar's white defaults.
            if (DeviceUtils.isVoiceAssist() && (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES) {
                BarUtils.setStatusBarLightMode(this, false);
                BarUtils.setStatusBarColor(this, Color.BLACK);
                if (toolbar != null) {
                    toolbar.setBackgroundColor(Color.BLACK);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void applyAppTheme() {
        // Only XiaoAiLite devices switch to WidgetsAppTheme; other devices keep the manifest
        // theme.
        if (!DeviceUtils.isXiaoAiLite()) {
            return;
        }

        setTheme(R.style.WidgetsAppTheme);
    }

    public void handleIntent() {
        lifeCycleObserver = webBuilder.getLifeCycleObserver();
        finishWhenBack = webBuilder.isFinishWhenBack();

        url = webBuilder.getUrl();
        urlHistory.add(url);
        title = webBuilder.getTitle();
        showTitleBar = webBuilder.isShowTitleBar();
        // The builder can show the title bar, but a URL whose query has showTitlebar=0 hides it.
        // Any other value, a missing parameter or a parse failure leaves the value null, so the
        // bar is shown.
        if (showTitleBar) {
            String showTitleOnH5 = null;
            try {
                showTitleOnH5 = UriUtils.getQueryParameter(url, "showTitlebar");
            } catch (Exception e) {
                LogUtils.d(TAG, "handleIntent parse url failed e = " + e);
            }
            showTitleBar = !"0".equals(showTitleOnH5);
        }
    }

    public void setupWebView() {
        // The toolbar is set up first so that titleView exists before it is attached to the
        // WebView as a tag.
        setupToolbar();
        final LinearLayout container = findViewById(R.id.container);
        agentWeb = webBuilder.setParent(this, container, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)).build();
        if (agentWeb == null) {
            ToastUtils.showLong(R.string.widgets_webactivity_start_fail);
            finish();
        } else {
            webView = agentWeb.getWebCreator().getWebView();
            // Tags make the title view and the initial title reachable from the WebView itself.
            webView.setTag(R.id.widgets_webview_title_view, titleView);
            webView.setTag(R.id.widgets_webview_title_string, title);
            // The download listener only shows a toast and starts no download.
            webView.setDownloadListener(new DownloadListener() {
                @Override
                public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                    ToastUtils.showShort(R.string.toast_download_start);
                }
            });
            getWindow().getDecorView().setTag(R.id.widgets_webview_url, url);
        }
    }

    public void setupToolbar() {
        toolbar = findViewById(R.id.toolbar);
        toolbar.setVisibility(showTitleBar ? View.VISIBLE : View.GONE);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle("");
        }

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!handleBackPress()) {
                    finish();
                }
            }
        });

        titleView = toolbar.findViewById(R.id.toolbar_title);
        toolbar.setTitle("");

        // Maximum title width is the screen width minus the margin on both sides; for example, a
        // 1080 px screen with a 48 px margin gives 984 px.
        int width = ScreenUtils.getScreenWidth();
        int margin = getResources().getDimensionPixelSize(R.dimen.widgets_webpage_toolbar_title_margin);
        titleView.setMaxWidth(width - margin * 2);

        // The default is a white status bar with dark icons; applyVoiceAssistTheme or
        // setTitleColor may replace it later.
        int color = getResources().getColor(android.R.color.white);
        BarUtils.setStatusBarLightMode(this, true);
        BarUtils.setStatusBarColor(this, color);
    }

    /**
     * Parses a color string; if parsing throws, the error is logged and nothing changes. A
     * non-white background turns the title text and back icon white and switches the status bar to
     * light icons. A white background only restores dark icons and leaves the title and icon
     * colors as they were.
     */
    public void setTitleColor(String bgColor) {
        try {
            int color = ColorUtils.string2Int(bgColor);
            if (toolbar != null) {
                toolbar.setBackgroundColor(color);
            }
            BarUtils.setStatusBarColor(this, color);
            if (color != Color.WHITE) {
                if (titleView != null) {
                    titleView.setTextColor(Color.WHITE);
                }

                if (toolbar != null) {
                    Drawable backIcon = toolbar.getNavigationIcon();
                    if (backIcon != null) {
                        backIcon.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
                    }
                }

                BarUtils.setStatusBarLightMode(this, false);
            } else {
                BarUtils.setStatusBarLightMode(this, true);
            }
        } catch (Exception e) {
            LogUtils.e(TAG, "[notifyBgColorChange] convert " + bgColor + " to color failed");
        }
    }

    /**
     * The window runs from the first press, not the latest. With presses at 0, 300 and 600 ms, the
     * counts are 1 and 2, and at 600 ms the 500 ms window has passed, so the count resets and
     * becomes 1, with the window restarting at 600.
     */
    private void countBackPress() {
        if (backPressCount == 0) {
            // reset firstBackTime
            firstBackTime = SystemClock.elapsedRealtime();
        }

        if (SystemClock.elapsedRealtime() - firstBackTime >= BACK_PRESS_WINDOW_MS) {
            // reset count
            backPressCount = 0;
            firstBackTime = SystemClock.elapsedRealtime();
        }
        backPressCount++;

        LogUtils.d(TAG, "mFirstBackDown = " + firstBackTime + " , mBackCount = " + backPressCount);
    }

    public WebView getWebView() {
        return webView;
    }
}
