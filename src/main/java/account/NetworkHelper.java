/*
 * Sends one HTTP request and returns the response body as a string, or null. The caller's headers
 * go on first; a body is then written as a UTF-8 form. Only a 2xx status has its body read. Every
 * failure is logged and turned into null, and the connection is always released in the finally
 * block.
 */
package account;

import app.sdk.common.util.log.LogUtils;

import com.blankj.utilcode.util.ConvertUtils;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Plain HTTP requests over HttpURLConnection.
 */
public final class NetworkHelper {
    private static final String TAG = "NetworkHelper";
    /**
     * Applies to connecting and to reading separately, so a slow server can hold the calling
     * thread for about 30 seconds in all; call this off the main thread, for example through
     * ThreadUtils.postOnWorkThread.
     */
    private static final int TIMEOUT_MILLIS = 15_000;

    private NetworkHelper() {
    }

    /**
     * Returns the answer's body, or null when the request fails or the status is not 2xx. A
     * non-null body is sent as a form; HttpURLConnection then turns a GET into a POST.
     */
    public static String requestFromNetwork(String url, Map<String, String> headers, String body, String method) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod(method);
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // A null map sends no extra headers; a header the caller set is overwritten when a
            // body forces the form Content-Type below.
            if (headers != null) {
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
            }
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            // The request is sent here at the latest, so a connect or read timeout is thrown from
            // this call and ends in the catch block.
            int status = connection.getResponseCode();
            // A redirect that HttpURLConnection does not follow, such as 304, is also outside
            // 200..299 and returns null, as does 404.
            if (status < 200 || status >= 300) {
                LogUtils.w(TAG, "request failed with status " + status);
                return null;
            }
            try (InputStream in = connection.getInputStream()) {
                return ConvertUtils.inputStream2String(in, "UTF-8");
            }
        } catch (Exception e) {
            LogUtils.w(TAG, "request failed", e);
            return null;
        } finally {
            // Runs after both return paths, so the body has already been read into a String before
            // the socket is released.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
