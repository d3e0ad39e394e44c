/*
 * Wires AgentWeb client and chrome callbacks for a WebView and routes their events into this
 * class's public hooks, which subclasses may override. Page starts add their URL to loadingUrls
 * and errors add the failing URL to errorUrls; when a page finishes, the two sets are compared to
 * decide whether to reveal the main frame, and then the errors are cleared. Titles are written on
 * the UI thread into a TextView stored as a tag on the WebView. Links that are not web links go
 * either to an internal settings screen or to an external intent. setContext must be called before
 * any activity can be launched or a poster bitmap created.
 */
package app.widgets.web;

import app.platform.base.util.ActivityUtils;
import app.platform.base.util.ThreadUtils;
import app.platform.base.util.UriUtils;
import app.sdk.common.util.log.LogUtils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.view.ViewParent;
import android.webkit.ConsoleMessage;
import android.webkit.JsResult;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient.FileChooserParams;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import com.blankj.utilcode.util.ArrayUtils;
import com.blankj.utilcode.util.CollectionUtils;
import com.blankj.utilcode.util.NetworkUtils;
import com.blankj.utilcode.util.StringUtils;
import com.just.agentweb.AbsAgentWebUIController;
import com.just.agentweb.MiddlewareWebChromeBase;
import com.just.agentweb.MiddlewareWebClientBase;
import com.just.agentweb.WebChromeClient;
import com.just.agentweb.WebParentLayout;
import com.just.agentweb.WebViewClient;
import com.xiaomi.widgets.R;
import com.xiaomi.xiaoailite.widgets.web.SelectPicActivity;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

public class WebClientManager {
    private static final String TAG = "WebClient";
    private static final boolean enabled = true;

    /**
     * Together these describe internal links with scheme xiaomi, host xiaoai and exact path
     * /setting; the position query value is copied into an extra of the same name on an intent
     * built from SETTING_ACTION.
     */
    private static final String SCHEME_INTERNAL = "xiaomi";
    private static final String HOST_ASSISTANT = "xiaoai";
    private static final String PATH_SETTING = "/setting";
    private static final String POSITION_KEY = "position";
    private static final String SETTING_ACTION = "com.xiaomi.xiaoailite.Setting";

    private static final Pattern URL_PATTERN = Pattern.compile(
            "(?i)((?:http|https|file):\\/\\/|(?:inline|data|about|javascript):|(?:.*:.*@))(.*)");

    /**
     * The single posted offline check, or null when none is pending. showMainFrameIfNeeded treats
     * non-null as still waiting, and a task that has already run stays here until the next
     * scheduleNoNetworkCheck replaces or clears it.
     */
    private NoNetworkReloader reloadTask;
    /**
     * URLs reported by onReceivedError since the last finished page; it may hold null when an
     * error carries no URL.
     */
    private Set<String> errorUrls = new HashSet<>();
    /**
     * URLs whose loading started but has not yet finished; onPageFinished removes each exact
     * match.
     */
    private Set<String> loadingUrls = new HashSet<>();
    private Context context;

    /**
     * Forwards page start and finish to the outer hooks; URL interception is left to super here
     * and done in middlewareWebClient instead.
     */
    private WebViewClient webViewClient = new WebViewClient() {

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            WebClientManager.this.onPageFinished(view, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            WebClientManager.this.onPageStarted(view, url, favicon);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return super.shouldOverrideUrlLoading(view, request);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return super.shouldOverrideUrlLoading(view, url);
        }
    };

    private MiddlewareWebClientBase middlewareWebClient = new MiddlewareWebClientBase() {
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            WebClientManager.this.onReceivedError(view, errorCode, description, failingUrl);
        }

        @RequiresApi(api = Build.VERSION_CODES.M)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // Errors for URLs containing "apk" are dropped entirely while connected, so they
            // neither reach super nor land in errorUrls.
            if (request != null) {
                Uri uri = request.getUrl();
                if (uri != null) {
                    String uriStr = uri.toString();
                    // errors of apk urls are ignored while the network is reachable
                    if (uriStr.contains("apk") && NetworkUtils.isConnected()) {
                        return;
                    }

                }
            }
            super.onReceivedError(view, request, error);
            // Converts the newer error object into the four-argument hook so both error paths feed
            // errorUrls the same way.
            WebClientManager.this.onReceivedError(view, error.getErrorCode(), error.getDescription().toString(),
                    request.getUrl().toString());
        }

        @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            Uri uri = request != null ? request.getUrl() : null;
            // Returning true tells the WebView the URL was consumed; otherwise the decision falls
            // back to the super chain.
            if (uri != null && WebClientManager.this.shouldOverrideUrlLoading(view, uri)) {
                return true;
            }
            return super.shouldOverrideUrlLoading(view, request);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Uri uri = null;
            // An empty URL or a parse failure leaves uri null, so only super decides.
            if (!TextUtils.isEmpty(url)) {
                try {
                    uri = Uri.parse(url);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (uri != null && WebClientManager.this.shouldOverrideUrlLoading(view, uri)) {
                return true;
            }
            return super.shouldOverrideUrlLoading(view, url);
        }
    };

    private WebChromeClient webChromeClient = new WebChromeClient() {
        @Override
        public Bitmap getDefaultVideoPoster() {
            // Falls back to a small black bitmap so video elements get a poster even when super
            // supplies none.
            Bitmap bmp = super.getDefaultVideoPoster();
            if (bmp == null) {
                bmp = WebClientManager.this.createBlackPoster();
            }
            return bmp;
        }

        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            LogUtils.d(TAG, "WebChromeClient onJsAlert url = " + url);
            // An overriding onJsAlert that returns true consumes the alert; the default returns
            // false, so super shows it.
            if (WebClientManager.this.onJsAlert(view, url, message, result)) {
                return true;
            }
            return super.onJsAlert(view, url, message, result);
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
            WebClientManager.this.onReceivedTitle(view, title);
        }
    };

    private MiddlewareWebChromeBase middlewareWebChrome = new MiddlewareWebChromeBase() {

        @Override
        public Bitmap getDefaultVideoPoster() {
            Bitmap bmp = super.getDefaultVideoPoster();
            if (bmp == null) {
                bmp = WebClientManager.this.createBlackPoster();
            }
            return bmp;
        }

        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            // The return value of logConsoleMessage is ignored; super still decides what is
            // returned to the WebView.
            WebClientManager.this.logConsoleMessage(consoleMessage);
            return super.onConsoleMessage(consoleMessage);
        }

        @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
        @Override
        public boolean onShowFileChooser(WebView webView, final ValueCallback<Uri[]> filePathCallback,
                                         FileChooserParams fileChooserParams) {
            // Adapts the platform callback to FileChooseCallback; an exception thrown while
            // delivering the chosen Uris is printed and swallowed.
            FileChooseCallback callback = new FileChooseCallback() {
                @Override
                public void onFileChoose(Uri[] uris) {
                    try {
                        filePathCallback.onReceiveValue(uris);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };
            // Passes all accept types, but handleFileChooser only looks at the first one.
            if (WebClientManager.this.handleFileChooser(
                    callback, fileChooserParams.getAcceptTypes(), fileChooserParams.getMode())) {
                return true;
            }
            return super.onShowFileChooser(webView, filePathCallback, fileChooserParams);
        }

        @Override
        public void openFileChooser(final ValueCallback<Uri> filePathCallback,
                                    String acceptType, String capture) {
            FileChooseCallback callback = new FileChooseCallback() {

                @Override
                public void onFileChoose(Uri[] uris) {
                    // The legacy chooser accepts a single Uri, so the first chosen Uri is passed
                    // on, or null when the array is empty.
                    Uri uri = (Uri) ArrayUtils.get(uris, 0, null);
                    filePathCallback.onReceiveValue(uri);
                }
            };
            // The single legacy accept type is wrapped in an array and treated as a plain open
            // request.
            if (WebClientManager.this.handleFileChooser(
                    callback, new String[]{acceptType}, FileChooserParams.MODE_OPEN)) {
                return;
            }
            super.openFileChooser(filePathCallback, acceptType, capture);
        }
    };

    /**
     * Returns null when no context has been set, even though the context is not used for drawing;
     * otherwise it returns a 10x10 ARGB bitmap filled with black.
     */
    public Bitmap createBlackPoster() {
        try {
            if (this.context == null) {
                return null;
            }
            Bitmap bmp = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bmp);
            canvas.drawColor(Color.BLACK);
            return bmp;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }


    // 处理内部非http、https协议的uri
    private boolean handleUri(@NonNull Uri uri) {
        // Only the xiaomi scheme is handled internally; every other non-web scheme is tried as an
        // external intent.
        return SCHEME_INTERNAL.equals(uri.getScheme()) ? handleInternalScheme(uri)
                : openExternalIntent(uri);
    }

    /**
     * Runs 2000 ms after scheduleNoNetworkCheck posts it. If the device is still offline and a
     * title view is tagged on the WebView, it shows the no-network title and reports an error with
     * code 0 and no URL, which adds null to errorUrls.
     */
    public class NoNetworkReloader implements Runnable {
        private WebView webView;

        public NoNetworkReloader(@NonNull WebView webView) {
            this.webView = webView;
        }

        @Override
        public void run() {
            if (webView == null) {
                return;
            }
            // only report the error while still offline
            if (NetworkUtils.isConnected()) {
                return;
            }
            TextView titleView = (TextView) webView.getTag(R.id.widgets_webview_title_view);
            if(titleView == null) {
                return ;
            }

            titleView.setText(R.string.widgets_webpage_no_network_title);
            if (middlewareWebClient != null) {
                middlewareWebClient.onReceivedError(webView, 0, null, null);
            }
        }
    }

    /**
     * A chooser result handler that handleFileChooser passes to SelectPicActivity through its
     * static setter before starting that activity; the chosen Uris are delivered through
     * onFileChoose.
     */
    public abstract class FileChooseCallback implements Serializable {
        public abstract void onFileChoose(Uri[] uris);
    }

    // 默认根据Url获取对应进程处理的RequestCode
    public int getRequestCode(Uri uri) {
        return -1;
    }

    /**
     * ERROR-level messages go to the error log and every other level to the info log; it always
     * returns true.
     */
    public boolean logConsoleMessage(ConsoleMessage consoleMessage) {
        if (consoleMessage.messageLevel() == ConsoleMessage.MessageLevel.ERROR) {
            LogUtils.e(TAG, consoleMessage.message());
        } else {
            LogUtils.i(TAG, consoleMessage.message());
        }
        return true;
    }

    public boolean handleFileChooser(@NonNull FileChooseCallback callback, @NonNull String[] acceptTypes, int mode) {
        LogUtils.i(TAG, "[onFileChoose] , acceptTypes is " + Arrays.toString(acceptTypes) + ", mode is " + mode);
        if (mode == FileChooserParams.MODE_OPEN || mode == FileChooserParams.MODE_OPEN_MULTIPLE) {
            String acceptType = acceptTypes.length > 0 ? acceptTypes[0] : null;
            if ("image/*".equals(acceptType)) {
                SelectPicActivity.setFileChooseCallback(callback);
                ActivityUtils.startActivity(context, SelectPicActivity.class);
                return true;
            } else {
                LogUtils.e(TAG, "[WebClient] onFileChoose，do not support acceptTypes " + Arrays.toString(acceptTypes));
            }
        } else {
            LogUtils.e(TAG, "[WebClient] onFileChoose，do not support choose mode " + mode);
        }
        return false;

    }

    /**
     * Order matters: scheduleNoNetworkCheck sets or clears reloadTask before showMainFrameIfNeeded
     * reads it. The error and loading sets are updated only after the main-frame check has used
     * them for this page.
     */
    public void onPageFinished(WebView webView, String url) {
        LogUtils.i(TAG, "[onPageFinished] , url is " + url);
        updateTitle(webView, webView.getTitle());
        scheduleNoNetworkCheck(webView);
        showMainFrameIfNeeded(webView, url);

        if (loadingUrls != null && loadingUrls.contains(url)) {
            loadingUrls.remove(url);
        }

        if (CollectionUtils.isNotEmpty(errorUrls)) {
            errorUrls.clear();
        }
    }

    public MiddlewareWebChromeBase getMiddlewareWebChrome() {
        return middlewareWebChrome;
    }

    public MiddlewareWebClientBase getMiddlewareWebClient() {
        return middlewareWebClient;
    }

    public WebChromeClient getWebChromeClient() {
        return webChromeClient;
    }

    public WebViewClient getWebViewClient() {
        return webViewClient;
    }

    /**
     * Shows the loading text as the title until a real title arrives, and records the URL so
     * showMainFrameIfNeeded can match it later.
     */
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        LogUtils.i(TAG, "[onPageStarted] , url is " + url);
        updateTitle(view, StringUtils.getString(R.string.widgets_progress_dialog_loading));

        if (loadingUrls != null && !loadingUrls.contains(url)) {
            loadingUrls.add(url);
        }

    }

    /**
     * Records the failing URL, including null, which showMainFrameIfNeeded skips when matching.
     */
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        LogUtils.i(TAG, "[onReceivedError] , errorCode is " + errorCode + ", description is "
                + description + ", url is " + failingUrl);

        if (errorUrls != null && !errorUrls.contains(failingUrl)) {
            errorUrls.add(failingUrl);
        }
    }

    /**
     * Each new title also re-runs the offline check, because a title that is still a URL may mean
     * the page never loaded.
     */
    public void onReceivedTitle(WebView view, String title) {
        LogUtils.i(TAG, "[onReceivedTitle] , url is " + view.getUrl() + ", title is " + title);
        updateTitle(view, title);
        scheduleNoNetworkCheck(view);
    }

    // handle uri, if not return true means should process.
    public boolean shouldOverrideUrlLoading(@NonNull WebView view, @NonNull Uri uri) {
        LogUtils.i(TAG, "[shouldOverrideUrlLoading] , uri is " + uri.toString());

        String uriString = uri.toString();
        if (URL_PATTERN.matcher(uriString).matches()) {
            return false;
        }
        return handleUri(uri);
    }

    // http, https URL
    // file scheme URL
    // non protocol URL: inline, data, about, javascript
    // user password URL

    // handle external intent
    private boolean openExternalIntent(@NonNull Uri uri) {
        // URI_INTENT_SCHEME lets intent: URIs be parsed into full intents. Adding BROWSABLE and
        // clearing the component on the intent and its selector limits the result to activities
        // that declare themselves browsable instead of a component named by the page. Any
        // exception while parsing or starting returns false, so the WebView handles the URL
        // itself.
        try {
            final Intent parsedIntent = Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME);
            // 添加BROWSABLE category，并清除component
            parsedIntent.addCategory(Intent.CATEGORY_BROWSABLE);

            parsedIntent.setComponent(null);
            Intent intent = parsedIntent.getSelector();
            if (null != intent) {
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.setComponent(null);
            }
            Activity activity = ActivityUtils.getActivityByContext(this.context);
            int requestCode = getRequestCode(uri);
            if (requestCode < 0) {
                ActivityUtils.startActivity(activity, parsedIntent);
            } else {
                ActivityUtils.startActivityForResult(activity, parsedIntent, requestCode);
            }

            LogUtils.d(TAG, "[processUri] process uri " + uri.toString());
            return true;
        } catch (Exception e) {
            LogUtils.e(TAG, "[processUri]", e);
            return false;
        }
    }

    // handle internal scheme
    private boolean handleInternalScheme(@NonNull Uri uri) {
        // Anything other than host xiaoai with path exactly /setting returns false, leaving the
        // URL to the WebView.
        String host = uri.getHost();
        if (HOST_ASSISTANT.equals(host)) {
            String path = uri.getPath();
            if (path != null && path.equals(PATH_SETTING)) {
                String position = UriUtils.getQueryParameter(uri, POSITION_KEY);
                Intent intent = new Intent(SETTING_ACTION);
                intent.putExtra(POSITION_KEY, position);
                ActivityUtils.startActivity(this.context, intent);
                return true;
            }
        }

        return false;
    }

    /**
     * Default hook that never consumes alerts; subclasses return true to replace the alert dialog.
     */
    public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
        return false;
    }


    private void updateTitle(@NonNull final WebView webView, final String title) {
        final TextView titleView = (TextView) webView.getTag(R.id.widgets_webview_title_view);
        if (titleView == null) {
            return;
        }
        ThreadUtils.postOnUiThread(new Runnable() {
            @Override
            public void run() {
                String defaultTitle = (String) webView.getTag(R.id.widgets_webview_title_string);
                if (!StringUtils.isEmpty(defaultTitle)) {
                    titleView.setText(defaultTitle);
                    return;
                }

                String currentUrl = webView.getUrl();
                if (currentUrl == null) {
                    return;
                }
                if (StringUtils.isEmpty(title)) {
                    return;
                } else if (currentUrl.contains(title)) {
                    return;
                } else if (!NetworkUtils.isConnected() && "undefined".equals(title)) {
                    titleView.setText(R.string.widgets_webpage_no_network_title);
                    //当undefined出现时，titlebar设置为网络错误
                    middlewareWebClient.onReceivedError(webView, 0, null, null);
                } else {
                    titleView.setText(title);
                }
            }
        });
    }

    /**
     * Cancels any pending check first, so at most one is posted per call. A new check is posted
     * only when the device is offline and the page title is still a valid URL.
     */
    private void scheduleNoNetworkCheck(WebView webView) {
        if (webView == null) {
            return;
        }
        webView.removeCallbacks(reloadTask);
        reloadTask = null;
        String title = webView.getTitle();
        if (!NetworkUtils.isConnected() && URLUtil.isValidUrl(title)) {
            reloadTask = new NoNetworkReloader(webView);
            webView.postDelayed(reloadTask, 2000);
        }
    }

    private void showMainFrameIfNeeded(WebView webView, String url) {
        if (webView == null || url == null) {
            return;
        }

        boolean errorOccur = false;
        boolean loadingContained = false;
        for (String errorUrl : errorUrls) {
            if (errorUrl != null && url.contains(errorUrl)) {
                errorOccur = true;
            }
        }
        for (String loadingUrl : loadingUrls) {
            if (url.contains(loadingUrl)) {
                loadingContained = true;
            }
        }

        // The main frame is shown only when three things hold: no recorded error URL is a
        // substring of url (an error reported without a URL matches none), some started URL is a
        // substring of url, and no offline check is waiting.
        if (!errorOccur && loadingContained && (reloadTask == null)) {
            // Only a WebParentLayout parent can provide the controller that reveals the main
            // frame; any other parent is left unchanged.
            ViewParent viewParent = webView.getParent();
            if (viewParent instanceof WebParentLayout) {
                WebParentLayout view = (WebParentLayout) viewParent;
                AbsAgentWebUIController controller = view.provide();
                if (controller != null) {
                    controller.onShowMainFrame();
                }
            }
        }
    }

    /**
     * Used to start activities and gates createBlackPoster, so it must be set before either is
     * needed.
     */
    public void setContext(Context context) {
        this.context = context;
    }
}
