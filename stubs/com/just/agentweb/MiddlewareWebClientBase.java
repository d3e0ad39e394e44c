/*
 * Stand-in for the AgentWeb library's MiddlewareWebClientBase (the library is not served): a link
 * of the WebView client chain, passing each call on to the client behind it.
 */
package com.just.agentweb;

public class MiddlewareWebClientBase extends WebViewClient {
}
