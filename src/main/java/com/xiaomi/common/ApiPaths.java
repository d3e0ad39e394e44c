/*
 * Builds the full course server urls from AppConfig's host.
 */
package com.xiaomi.common;

import base.app.schedule.AppConfig;

/**
 * The course server's paths, under AppConfig's host.
 */
public final class ApiPaths {
    /**
     * Computed once when the class loads, so Utils.init must have run before any code touches
     * ApiPaths.
     */
    public static final String GET_COURSE_INFO = AppConfig.instance.getHOST() + "/course/info";
    public static final String GET_COURSE_SETTING = AppConfig.instance.getHOST() + "/course/setting";

    private ApiPaths() {
    }
}
