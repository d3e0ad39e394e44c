/*
 * Parses JSON with one shared Gson instance; a Gson instance can be reused across threads.
 */
package com.xiaomi.common.utils;

import com.google.gson.Gson;

import java.lang.reflect.Type;

/**
 * Parses JSON with one shared Gson.
 */
public final class GsonHelper {
    private static final Gson GSON = new Gson();

    private GsonHelper() {
    }

    /**
     * Null for an empty answer or one that does not parse as the type.
     */
    public static <T> T gsonFromJson(String json, Type type) {
        try {
            // A null result comes back for empty input.
            return GSON.fromJson(json, type);
        } catch (RuntimeException e) {
            return null;
        }
    }
}
