/*
 * Stand-in for the AgentWeb library's AbsAgentWebUIController (the library is not served): shows a
 * page's error view and takes it away again.
 */
package com.just.agentweb;

public abstract class AbsAgentWebUIController {
    public abstract void onMainFrameError(int errorCode, String description, String failingUrl);

    public abstract void onShowMainFrame();
}
