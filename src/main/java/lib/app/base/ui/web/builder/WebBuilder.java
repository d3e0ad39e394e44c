/*
 * A fluent, mutable description of one web page. Setters only store values and return this;
 * nothing happens until build. build attaches an AgentWeb to the parent view, wires up a
 * WebClientManager's clients, applies the optional error view and the progress indicator,
 * configures the WebView's settings and starts loading the url. Instances also travel between
 * screens through WebBuilderFactory's ids, so one builder can be filled in on one screen and built
 * on another.
 */
package lib.app.base.ui.web.builder;

import android.app.Activity;
import android.view.ViewGroup;

import app.widgets.web.WebClientManager;
import base.app.lib.ui.web.error.ErrorViewConfig;
import base.app.lib.ui.web.settings.BaseWebSettings;
import lib.app.base.ui.web.WebLifecycleObserver;

import com.just.agentweb.AgentWeb;

/**
 * Describes one web page (url, title, title bar, client, settings, error view) and builds it with
 * AgentWeb inside a parent view.
 */
public class WebBuilder {
    /**
     * Set only by setParent, together with parent and layoutParams; build returns null until
     * setParent has been called with a non-null Activity and parent.
     */
    private Activity activity;
    private ViewGroup parent;
    private ViewGroup.LayoutParams layoutParams;
    private String url;
    private String title;
    /**
     * True unless the caller turns it off; this class only stores it.
     */
    private boolean showTitleBar = true;
    /**
     * Defaults to false; the builder itself only stores the value.
     */
    private boolean finishWhenBack;
    /**
     * Defaults to true, which makes build use AgentWeb's default progress indicator.
     */
    private boolean indicatorEnabled = true;
    /**
     * Optional; build makes a new WebClientManager when this is null.
     */
    private WebClientManager webClient;
    /**
     * Optional; build falls back to a plain BaseWebSettings, so the app's user agent is always
     * added.
     */
    private BaseWebSettings webSettings;
    /**
     * Optional; without it, build sets no custom main-frame error view.
     */
    private ErrorViewConfig errorViewConfig;
    private WebLifecycleObserver lifeCycleObserver;

    public WebBuilder setParent(Activity activity, ViewGroup parent, ViewGroup.LayoutParams layoutParams) {
        this.activity = activity;
        this.parent = parent;
        this.layoutParams = layoutParams;
        return this;
    }

    public WebBuilder setUrl(String url) {
        this.url = url;
        return this;
    }

    public WebBuilder setTitle(String title) {
        this.title = title;
        return this;
    }

    public WebBuilder setShowTitleBar(boolean showTitleBar) {
        this.showTitleBar = showTitleBar;
        return this;
    }

    public WebBuilder setFinishWhenBack(boolean finishWhenBack) {
        this.finishWhenBack = finishWhenBack;
        return this;
    }

    public WebBuilder enableIndicator(boolean indicatorEnabled) {
        this.indicatorEnabled = indicatorEnabled;
        return this;
    }

    public WebBuilder setWebClient(WebClientManager webClient) {
        this.webClient = webClient;
        return this;
    }

    public WebBuilder setWebSetting(BaseWebSettings webSettings) {
        this.webSettings = webSettings;
        return this;
    }

    public WebBuilder setErrorView(ErrorViewConfig errorViewConfig) {
        this.errorViewConfig = errorViewConfig;
        return this;
    }

    public WebBuilder setLifeCycleObserver(WebLifecycleObserver lifeCycleObserver) {
        this.lifeCycleObserver = lifeCycleObserver;
        return this;
    }

    public String getUrl() {
        return url;
    }

    public String getTitle() {
        return title;
    }

    public boolean isShowTitleBar() {
        return showTitleBar;
    }

    public boolean isFinishWhenBack() {
        return finishWhenBack;
    }

    public WebLifecycleObserver getLifeCycleObserver() {
        return lifeCycleObserver;
    }

    /**
     * Null without a parent. Without a client of its own the page gets a new WebClientManager.
     */
    public AgentWeb build() {
        if (activity == null || parent == null) {
            return null;
        }
        // The client gets the Activity before its clients are read, so the clients below are built
        // for this Activity.
        WebClientManager client = webClient != null ? webClient : new WebClientManager();
        client.setContext(activity);
        // Both the plain clients and their middleware versions come from the same
        // WebClientManager.
        AgentWeb.AgentBuilder builder = AgentWeb.with(activity)
                .setAgentWebParent(parent, layoutParams)
                .setWebViewClient(client.getWebViewClient())
                .useMiddlewareWebClient(client.getMiddlewareWebClient())
                .setWebChromeClient(client.getWebChromeClient())
                .useMiddlewareWebChrome(client.getMiddlewareWebChrome());
        if (errorViewConfig != null) {
            // Passes the layout and the id of its reload view; AgentWeb shows this layout when the
            // main frame fails to load.
            builder.setMainFrameErrorView(errorViewConfig.getLayoutRes(), errorViewConfig.getClickId());
        }
        // Choosing the indicator is the last builder step; createAgentWeb then makes the WebView,
        // which has to exist before its settings can be changed below.
        AgentWeb agentWeb = (indicatorEnabled ? builder.useDefaultIndicator() : builder.closeIndicator())
                .createAgentWeb();
        (webSettings != null ? webSettings : new BaseWebSettings())
                .configure(agentWeb.getWebCreator().getWebView().getSettings());
        // Loading starts only after the settings are applied, so the first request already sends
        // the app's user agent. go returns the same AgentWeb.
        return agentWeb.go(url);
    }
}
