/*
 * Lets callers get at a WebView without dealing with AgentWeb.
 */
package base.app.lib.ui.web;

import android.webkit.WebView;

import com.just.agentweb.AgentWeb;

import lib.app.base.ui.web.builder.WebBuilder;

/**
 * Builds a page from a builder and hands back its WebView.
 */
public final class WebJsLoader {
    private WebJsLoader() {
    }

    public static WebView startWebView(WebBuilder builder) {
        AgentWeb agentWeb = builder.build();
        // Null when WebBuilder.build returned null, which happens when the builder has no parent.
        return agentWeb == null ? null : agentWeb.getWebCreator().getWebView();
    }
}
