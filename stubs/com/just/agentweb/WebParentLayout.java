/*
 * Stand-in for the AgentWeb library's WebParentLayout (the library is not served): the frame that
 * holds the WebView, its progress bar and, after a main-frame error, the error view.
 */
package com.just.agentweb;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

public class WebParentLayout extends FrameLayout implements WebCreator {
    private final WebView webView;
    private final int errorLayout;
    private final int errorClickId;
    private ProgressBar indicator;
    private View errorView;

    private final AbsAgentWebUIController controller = new AbsAgentWebUIController() {
        @Override
        public void onMainFrameError(int errorCode, String description, String failingUrl) {
            showErrorView();
        }

        // Nothing in this stub calls this, so the error view stays up after a later load succeeds;
        // AgentWeb's own client calls it when a page finishes without error.
        @Override
        public void onShowMainFrame() {
            if (errorView != null) {
                errorView.setVisibility(View.GONE);
            }
        }
    };

    WebParentLayout(Context context, boolean showIndicator, int errorLayout, int errorClickId) {
        super(context);
        this.errorLayout = errorLayout;
        this.errorClickId = errorClickId;
        webView = new WebView(context);
        addView(webView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        if (showIndicator) {
            indicator = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
            addView(indicator, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
    }

    @Override
    public WebView getWebView() {
        return webView;
    }

    public AbsAgentWebUIController provide() {
        return controller;
    }

    void setProgress(int progress) {
        if (indicator != null) {
            indicator.setProgress(progress);
            indicator.setVisibility(progress < 100 ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * The error view is inflated on the first error; a click on its click view reloads the page.
     */
    private void showErrorView() {
        // With no error layout set, this stub shows nothing on a main-frame error, while AgentWeb
        // falls back to its own error page.
        if (errorLayout == 0) {
            return;
        }
        if (errorView == null) {
            errorView = LayoutInflater.from(getContext()).inflate(errorLayout, this, false);
            addView(errorView);
            View clickView = errorView.findViewById(errorClickId);
            (clickView != null ? clickView : errorView).setOnClickListener(v -> webView.reload());
        }
        errorView.setVisibility(View.VISIBLE);
    }
}
