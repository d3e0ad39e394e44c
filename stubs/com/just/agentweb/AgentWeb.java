/*
 * Stand-in for the AgentWeb library (the library is not served): puts a WebView in a
 * WebParentLayout inside the given parent, chains the middleware clients before the page's own
 * clients, shows the error view on a main-frame error and the progress bar while a page loads.
 */
package com.just.agentweb;

import android.app.Activity;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

public final class AgentWeb {
    private final WebParentLayout webParentLayout;

    private AgentWeb(WebParentLayout webParentLayout) {
        this.webParentLayout = webParentLayout;
    }

    public static AgentBuilder with(Activity activity) {
        return new AgentBuilder(activity);
    }

    public WebCreator getWebCreator() {
        return webParentLayout;
    }

    public AgentWeb go(String url) {
        webParentLayout.getWebView().loadUrl(url);
        return this;
    }

    public static final class AgentBuilder {
        private final Activity activity;
        private ViewGroup parent;
        private ViewGroup.LayoutParams layoutParams;
        private boolean showIndicator = true;
        private WebViewClient webViewClient;
        private WebChromeClient webChromeClient;
        private MiddlewareWebClientBase middlewareWebClient;
        private MiddlewareWebChromeBase middlewareWebChrome;
        private int errorLayout;
        private int errorClickId = -1;

        private AgentBuilder(Activity activity) {
            this.activity = activity;
        }

        public AgentBuilder setAgentWebParent(ViewGroup parent, ViewGroup.LayoutParams layoutParams) {
            this.parent = parent;
            this.layoutParams = layoutParams;
            return this;
        }

        public AgentBuilder useDefaultIndicator() {
            showIndicator = true;
            return this;
        }

        public AgentBuilder closeIndicator() {
            showIndicator = false;
            return this;
        }

        public AgentBuilder setWebViewClient(WebViewClient webViewClient) {
            this.webViewClient = webViewClient;
            return this;
        }

        public AgentBuilder setWebChromeClient(WebChromeClient webChromeClient) {
            this.webChromeClient = webChromeClient;
            return this;
        }

        /**
         * Each call here replaces the middleware set before, for both this method and
         * useMiddlewareWebChrome, so only one is kept; AgentWeb instead chains every middleware
         * passed in.
         */
        public AgentBuilder useMiddlewareWebClient(MiddlewareWebClientBase middlewareWebClient) {
            this.middlewareWebClient = middlewareWebClient;
            return this;
        }

        public AgentBuilder useMiddlewareWebChrome(MiddlewareWebChromeBase middlewareWebChrome) {
            this.middlewareWebChrome = middlewareWebChrome;
            return this;
        }

        public AgentBuilder setMainFrameErrorView(int errorLayout, int clickId) {
            this.errorLayout = errorLayout;
            this.errorClickId = clickId;
            return this;
        }

        /**
         * In this stub the AgentWeb comes back at once and go() can be called on it straight away,
         * whereas AgentWeb's builder returns a PreAgentWeb that needs ready() before go().
         */
        public AgentWeb createAgentWeb() {
            WebParentLayout layout = new WebParentLayout(activity, showIndicator, errorLayout, errorClickId);
            parent.addView(layout, layoutParams);
            // The WebView calls the middleware first, then the page's own client, then this default.
            WebViewClient client = new WebViewClient();
            client.setDelegate(new android.webkit.WebViewClient() {
                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                    layout.provide().onMainFrameError(errorCode, description, failingUrl);
                }

                @Override
                public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                    if (request.isForMainFrame()) {
                        layout.provide().onMainFrameError(error.getErrorCode(),
                                String.valueOf(error.getDescription()), String.valueOf(request.getUrl()));
                    }
                }
            });
            WebChromeClient chrome = new WebChromeClient();
            chrome.setDelegate(new android.webkit.WebChromeClient() {
                @Override
                public void onProgressChanged(WebView view, int newProgress) {
                    layout.setProgress(newProgress);
                }
            });
            client = link(link(client, webViewClient), middlewareWebClient);
            chrome = link(link(chrome, webChromeClient), middlewareWebChrome);
            layout.getWebView().setWebViewClient(client);
            layout.getWebView().setWebChromeClient(chrome);
            return new AgentWeb(layout);
        }

        private static WebViewClient link(WebViewClient behind, WebViewClient front) {
            if (front == null) {
                return behind;
            }
            front.setDelegate(behind);
            return front;
        }

        private static WebChromeClient link(WebChromeClient behind, WebChromeClient front) {
            if (front == null) {
                return behind;
            }
            front.setDelegate(behind);
            return front;
        }
    }
}
