/*
 * Models the JSON stored for the widget. The widget service reads courseData.courseInfos, and each
 * course's four strings make up one row of text.
 */
package com.xiaomi.xiaoailite.application.appwidget.model

/**
 * The course server's answer: today's courses. Every field has a default, so Gson builds it
 * through the no-argument constructor and a missing field keeps its default.
 */
class CourseBean(val status: Int = 0, val courseData: CourseData = CourseData()) {
    /**
     * The list may be null when the JSON has none; readers fall back to an empty list.
     */
    class CourseData(val courseInfos: List<CourseInfo>? = null)

    /**
     * A field missing from the JSON stays "", so a row's text never contains "null".
     */
    class CourseInfo(
        val name: String = "",
        val room: String = "",
        val startTime: String = "",
        val endTime: String = ""
    )
}
