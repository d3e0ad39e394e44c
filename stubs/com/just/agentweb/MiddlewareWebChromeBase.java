/*
 * Stand-in for the AgentWeb library's MiddlewareWebChromeBase (the library is not served): a link
 * of the chrome client chain, passing each call on to the client behind it.
 */
package com.just.agentweb;

public class MiddlewareWebChromeBase extends WebChromeClient {
}
