/*
 * Reads one query parameter and returns null when the Uri or url is null or the key is absent.
 */
package app.platform.base.util;

import android.net.Uri;

/**
 * Reads query parameters of a Uri or of a url string.
 */
public final class UriUtils {
    private UriUtils() {
    }

    public static String getQueryParameter(Uri uri, String key) {
        return uri == null ? null : uri.getQueryParameter(key);
    }

    public static String getQueryParameter(String url, String key) {
        // The url is parsed first; the returned value is already decoded.
        return url == null ? null : getQueryParameter(Uri.parse(url), key);
    }
}
