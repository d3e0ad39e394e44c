/*
 * Gives every page the same WebSettings changes.
 */
package base.app.lib.ui.web.settings;

import android.webkit.WebSettings;

import app.device.VoiceAssistUtils;

/**
 * Settings every page gets: the app's user agent after the WebView's own.
 */
public class BaseWebSettings {
    public void configure(WebSettings settings) {
        // The WebView's own user agent is kept and the app's string is added after a space.
        settings.setUserAgentString(settings.getUserAgentString() + " "
                + VoiceAssistUtils.getVoiceAssistUserAgent());
    }
}
