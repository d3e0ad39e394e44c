/*
 * Builds a url step by step: a base and a path first, then query parameters.
 */
package com.xiaomi.common.utils.net;

import android.net.Uri;

/**
 * Builds a url from a base, a path and encoded query parameters.
 */
public class UrlBuilder {
    private final Uri.Builder builder;

    public UrlBuilder(String baseUrl, String path) {
        // The base and the path are joined as plain strings, so exactly one of them should supply
        // the slash between them.
        builder = Uri.parse(baseUrl + path).buildUpon();
    }

    public UrlBuilder addParam(String key, String value) {
        // The key and value are encoded, so addParam("q", "a b") adds "?q=a%20b". A repeated key
        // is added again, not replaced.
        builder.appendQueryParameter(key, value);
        return this;
    }

    public String url() {
        return builder.build().toString();
    }
}
