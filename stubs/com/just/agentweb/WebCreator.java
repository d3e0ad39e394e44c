/*
 * Stand-in for the AgentWeb library's WebCreator (the library is not served): what holds the WebView.
 */
package com.just.agentweb;

import android.webkit.WebView;

public interface WebCreator {
    WebView getWebView();
}
