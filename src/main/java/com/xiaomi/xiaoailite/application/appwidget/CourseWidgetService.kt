/*
 * Feeds the rows of the course widget's list. Whenever the widget asks for a refresh, the factory
 * reads the course JSON stored in the "course" SPUtils file under "data" and parses it into a
 * CourseBean. It then builds one RemoteViews row per course. Each row has two fill-in Intents, one
 * with a "content" extra and one with an "alarm" extra, which are merged into the list's click
 * template.
 */
package com.xiaomi.xiaoailite.application.appwidget

import android.content.Context
import android.content.Intent
import android.widget.RemoteViews
import android.widget.RemoteViewsService
import com.blankj.utilcode.util.SPUtils
import com.xiaomi.aischedule.R
import com.xiaomi.aischedule.appwidget.CourseWidgetProvider
import com.xiaomi.common.utils.GsonHelper
import com.xiaomi.xiaoailite.application.appwidget.model.CourseBean

/**
 * Gives the course widget's list its rows: one per course in the stored course info.
 */
class CourseWidgetService : RemoteViewsService() {
    /**
     * The application Context is used because each factory can outlive any one Intent or
     * component.
     */
    override fun onGetViewFactory(intent: Intent): RemoteViewsFactory = CourseFactory(applicationContext)

    private class CourseFactory(private val context: Context) : RemoteViewsFactory {
        // Holds the list that the last onDataSetChanged read; it starts empty, so the list shows
        // no rows until the first load.
        private var courses: List<CourseBean.CourseInfo> = emptyList()

        override fun onCreate() {
        }

        // Runs on a binder thread, so the blocking preference read and the parse are allowed here.
        override fun onDataSetChanged() {
            val data = SPUtils.getInstance("course").getString("data")
            val bean = GsonHelper.gsonFromJson<CourseBean>(data, CourseWidgetProvider.CourseBeanTypeToken().type)
            // Unreadable JSON, a missing value or a null course list all give an empty list and no
            // rows.
            courses = bean?.courseData?.courseInfos ?: emptyList()
        }

        override fun onDestroy() {
        }

        // Always the size of the list from the last load, so getViewAt only gets positions inside
        // it.
        override fun getCount() = courses.size

        override fun getViewAt(position: Int): RemoteViews {
            val course = courses[position]
            // For a course from "08:00" to "09:40" named "Math" in room "A101" the text is
            // "08:00-09:40  Math  A101", with two spaces between parts.
            val text = "${course.startTime}-${course.endTime}  ${course.name}  ${course.room}"
            val rv = RemoteViews(context.packageName, R.layout.layout_course_widget_item)
            rv.setTextViewText(R.id.course_widget_item_text, text)
            // Filled into the list's click template: the provider opens the main screen.
            rv.setOnClickFillInIntent(R.id.course_widget_item_text, Intent().putExtra("content", text))
            // The reminder asks the provider to create an alarm labelled with the course.
            rv.setOnClickFillInIntent(R.id.course_widget_item_alarm, Intent().putExtra("alarm", text))
            return rv
        }

        // Null makes the widget use its default loading view.
        override fun getLoadingView(): RemoteViews? = null

        override fun getViewTypeCount() = 1

        // The position doubles as the id, so an id names a row slot, not a particular course.
        override fun getItemId(position: Int) = position.toLong()

        override fun hasStableIds() = true
    }
}
