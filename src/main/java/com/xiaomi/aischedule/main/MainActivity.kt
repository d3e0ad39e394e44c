/*
 * Shows three bottom tabs, each backed by a WebView that loads a page under the configured host
 * and is created only on the tab's first visit. onCreate wires the tab buttons, opens the first
 * tab, passes the launch intent's data to the scheme handler, and a second later asks for the
 * privacy dialog unless its agreement flag is stored. Switching tabs checks the matching button
 * and shows only the selected WebView's container, while WebViews already created are kept for
 * later visits. Pages load from cache only when offline, and a load error shows a retry view that
 * reloads once the network is back.
 */
package com.xiaomi.aischedule.main

import com.blankj.utilcode.util.ColorUtils
import com.blankj.utilcode.util.BarUtils
import base.app.schedule.AppConfig
import base.app.schedule.dialog.PrivacyDialog
import base.app.schedule.scheme.SchemeHandler
import com.blankj.utilcode.util.SPUtils
import app.platform.base.util.ThreadUtils
import com.blankj.utilcode.util.ToastUtils
import app.sdk.common.util.log.LogUtils
import lib.app.base.ui.dialog.impl.DialogManager
import base.app.lib.ui.web.WebJsLoader
import lib.app.base.ui.web.builder.WebBuilder
import app.widgets.web.WebClientManager
import base.app.lib.ui.web.error.ErrorViewConfig
import base.app.lib.ui.web.settings.BaseWebSettings
import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.RadioButton
import androidx.constraintlayout.widget.ConstraintLayout
import com.blankj.utilcode.util.NetworkUtils
import com.xiaomi.aischedule.BaseActivity
import com.xiaomi.aischedule.R

/**
 * Entry screen: hosts three bottom-tab WebViews.
 */
class MainActivity : BaseActivity() {
    /**
     * initViews must run before switchTab, since switchTab reads the mTabs entries it fills; with
     * mCurrentTabIndex still -1 the first call always opens tab 0.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // Lets the layout draw behind the status bar, which switchTab then tints per tab.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        }
        initViews()
        switchTab(R.id.tv_tab_today)
        handleIntent(intent)
        // The privacy check runs 1000 ms after creation; the flag defaults to false, so the dialog
        // is requested until agreement has been stored.
        ThreadUtils.postDelayedOnUiThread({
            if (!SPUtils.getInstance()
                    .getBoolean(
                        AppConfig.instance.getKEY_PRIVACY_PROTECTION_AGREED(),
                        false
                    )
            ) {
                DialogManager.getInstance().askForShow(PrivacyDialog(this@MainActivity))
            }
        }, 1000L)
    }

    /**
     * Intents delivered to an already running instance take the same scheme path as the launch
     * intent.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        handleIntent(intent)
    }

    override fun onBackPressed() {
        // Back never finishes this screen; the task is only sent to the background, and with false
        // that happens only when this activity is the task's root.
        moveTaskToBack(false)
    }

    // region ====== Tabs & WebViews ======
    private val mWebViews = arrayOfNulls<WebView>(mUrls.size)
    /**
     * Both arrays are sized by mUrls (three entries), and index i of mTabs, mWebViews and mUrls
     * refers to the same tab.
     */
    private val mTabs = arrayOfNulls<RadioButton>(mUrls.size)
    /**
     * Starts at -1 so that no real tab index matches it on the first switch.
     */
    private var mCurrentTabIndex = -1

    /** Setup tab clicks (called once in onCreate). */
    private fun initViews() {
        // All three buttons share one listener; the clicked view's id picks the tab.
        val onClick = View.OnClickListener { v -> switchTab(v.id) }
        val todayLesson = findViewById<RadioButton>(R.id.tv_tab_today)
        todayLesson.setOnClickListener(onClick)
        val schedule = findViewById<RadioButton>(R.id.tv_tab_schedule)
        schedule.setOnClickListener(onClick)
        val my = findViewById<RadioButton>(R.id.tv_tab_my)
        my.setOnClickListener(onClick)
        // This order must match the id-to-index mapping in switchTab and the URL order in mUrls.
        mTabs[0] = todayLesson
        mTabs[1] = schedule
        mTabs[2] = my
    }

    /**
     * Switches the standard 3 bottom tabs.
     */
    private fun switchTab(id: Int) {
        // Any id other than the schedule or my tab falls back to tab 0, e.g. R.id.tv_tab_today
        // gives 0.
        val index = when (id) {
            R.id.tv_tab_schedule -> 1
            R.id.tv_tab_my -> 2
            else -> 0
        }

        // Tapping the tab already shown does nothing, so it neither reloads nor scrolls.
        if (index == mCurrentTabIndex) return

        // Tabs 1 and 2 get light status bar mode (dark icons); tab 0 does not.
        BarUtils.setStatusBarLightMode(this, index != 0)
        // The WebView must exist before the loop below so its container's visibility is set on
        // this same switch.
        initWebView(index)
        mCurrentTabIndex = index
        for (i in mTabs.indices) {
            val selected = index == i
            // Every tab is visited, so exactly one button is checked and only the selected
            // container stays visible.
            mTabs[i]?.isChecked = selected
            (mWebViews[i]?.parent as? View)?.visibility = if (selected) View.VISIBLE else View.GONE
        }
    }

    private fun initWebView(index: Int) {
        // A created WebView is reused; if creation returned null, the next switch to this tab
        // tries again.
        if (mWebViews[index] != null) return
        val url = mUrls[index]
        mWebViews[index] = initWebView(url)
    }

    /**
     * Creates a tab's WebView above the divider:
     * - Applies WebSettingsConfigurator
     * - No progress indicator, custom error view with a retry button
     * - Blocks "tbopen" links and wires the retry button on load errors
     */
    private fun initWebView(url: String): WebView? {
        // A MATCH_CONSTRAINT size means the view fills its constraints: the full parent width, from
        // the top down to the divider above the tab bar.
        val params = ConstraintLayout.LayoutParams(
            ConstraintLayout.LayoutParams.MATCH_CONSTRAINT,
            ConstraintLayout.LayoutParams.MATCH_CONSTRAINT
        ).apply {
            startToStart = ConstraintLayout.LayoutParams.PARENT_ID
            endToEnd = ConstraintLayout.LayoutParams.PARENT_ID
            topToTop = ConstraintLayout.LayoutParams.PARENT_ID
            bottomToTop = R.id.divider
        }
        val webView = WebJsLoader.startWebView(
            WebBuilder()
                .setParent(this, findViewById<ViewGroup>(R.id.root), params)
                .setWebSetting(WebSettingsConfigurator())
                .setWebClient(object : WebClientManager() {
                    override fun shouldOverrideUrlLoading(
                        webView: WebView,
                        uri: Uri
                    ): Boolean {
                        val scheme = uri.scheme
                        // Swallow "tbopen" scheme links
                        if ("tbopen" == scheme) return true
                        return super.shouldOverrideUrlLoading(webView, uri)
                    }

                    override fun onPageStarted(
                        view: WebView?,
                        url: String?,
                        favicon: Bitmap?
                    ) {
                        super.onPageStarted(view, url, favicon)
                    }

                    override fun onPageFinished(view: WebView, url: String?) {
                        super.onPageFinished(view, url)
                    }

                    override fun onReceivedError(
                        view: WebView?,
                        errorCode: Int,
                        description: String?,
                        failingUrl: String?
                    ) {
                        // The error view found below is looked up by id in the WebView's parent;
                        // if it is missing, no retry handler is attached.
                        super.onReceivedError(view, errorCode, description, failingUrl)
                        if (view != null) {
                            view.setBackgroundColor(ColorUtils.getColor(R.color.main_tab_background_color))
                            val parent = view.parent as View
                            val btnRetry = parent.findViewById<View>(R.id.btnRetryMainSkill)
                            if (btnRetry != null) {
                                btnRetry.setOnClickListener {
                                    if (NetworkUtils.isConnected()) {
                                        // Cache mode goes back to LOAD_DEFAULT because the
                                        // configurator may have set cache-only when the view was
                                        // created offline, which would keep a reload from fetching
                                        // again.
                                        view.settings.cacheMode = WebSettings.LOAD_DEFAULT
                                        reload(view)
                                    } else {
                                        // Offline taps only show a toast and leave the error view
                                        // in place.
                                        ToastUtils.showShort(
                                            resources.getString(
                                                R.string.network_unstabitily
                                            )
                                        )
                                    }
                                }
                            }
                        }
                    }
                })
                .setErrorView(ErrorViewConfig(R.layout.layout_main_skill_refresh_error ,
                    R.id.btnRetryMainSkill
                ))
                .enableIndicator(false)
                .setUrl(url)

        )

        if (webView != null) {
            // Disables the over-scroll glow and makes the view transparent so the layout behind
            // shows through.
            webView.overScrollMode = View.OVER_SCROLL_NEVER
            webView.setBackgroundColor(Color.TRANSPARENT)
        }
        return webView
    }

    private fun reload(webView: WebView?) {
        if (webView != null) {
            // Scrolls to the top first; any exception from reload is logged rather than thrown, so
            // a failed retry cannot crash the screen.
            webView.scrollTo(0, 0)
            try {
                webView.reload()
            } catch (e: Exception) {
                LogUtils.d(TAG, "webView reload failed e = $e")
            }
        }
    }

    // endregion

    // region ====== Intent / Misc ======
    private fun handleIntent(intent: Intent?) {
        // A null intent is skipped, but a null data URI is still passed on to
        // handleExternalScheme.
        intent?.let {
            val data = it.data
            LogUtils.d(TAG, "handleIntent uri = $data")
            SchemeHandler.instance.handleExternalScheme(data, this@MainActivity)
        }
    }

    // endregion
    private val mUrls: Array<String>
        get() = arrayOf(
            AppConfig.instance.getHOST() + "/h5/precache/ai-schedule/#/today_lesson",
            AppConfig.instance.getHOST() + "/h5/precache/ai-schedule/#/home",
            AppConfig.instance.getHOST() + "/h5/precache/ai-schedule/#/set_schedule"
        )

    // ====== Web settings ======
    class WebSettingsConfigurator : BaseWebSettings() {
        @SuppressLint("SetJavaScriptEnabled")
        override fun configure(settings: WebSettings) {
            super.configure(settings)
            // Cache mode is picked once, when the settings are applied: LOAD_DEFAULT if connected,
            // otherwise pages are served only from cache.
            settings.cacheMode =
                if (NetworkUtils.isConnected()) WebSettings.LOAD_DEFAULT else WebSettings.LOAD_CACHE_ONLY
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
        }
    }

    companion object {
        /**
         * Log tag used by reload and handleIntent.
         */
        const val TAG = "MainActivity"
    }
}
