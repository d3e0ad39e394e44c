/*
 * Maps int ids to WebBuilders, because an Intent extra can carry an int but not a WebBuilder.
 */
package lib.app.base.ui.web;

import android.util.SparseArray;

import lib.app.base.ui.web.builder.WebBuilder;

/**
 * Keeps builders under int ids, so that an Intent can carry one to WebActivity.
 */
public final class WebBuilderFactory {
    private static final SparseArray<WebBuilder> BUILDERS = new SparseArray<>();
    private static int nextId;

    private WebBuilderFactory() {
    }

    public static synchronized int putWebBuilder(WebBuilder webBuilder) {
        // The counter is raised before use, so the first id is 1 and each call returns a new id.
        // Both methods are synchronized, so the counter and the map stay consistent across
        // threads.
        BUILDERS.put(++nextId, webBuilder);
        return nextId;
    }

    public static synchronized WebBuilder getWebBuilder(int id) {
        // An unknown id gives null.
        return BUILDERS.get(id);
    }
}
