/*
 * Drives a home-screen course widget by fetching course data and settings over the network,
 * caching both, and drawing a header, a date and a remote list into each widget instance.
 * notifyData runs two GET requests one after the other, stores both JSON strings in shared
 * preferences, then passes the course JSON to updateAppWidget for the given ids. Refreshes come
 * from onUpdate, from resizing through onAppWidgetOptionsChanged, and from a repeating one-minute
 * alarm that onEnabled schedules and onDisabled cancels. onReceive also routes header and list
 * clicks, opening the main activity or the system alarm screen.
 */
package com.xiaomi.aischedule.appwidget

import com.blankj.utilcode.util.ActivityUtils
import com.xiaomi.common.ApiPaths
import app.device.DeviceUtils
import com.xiaomi.common.utils.GsonHelper
import account.NetworkHelper
import com.xiaomi.common.utils.SchedulerUtils
import com.xiaomi.common.utils.net.UrlBuilder
import account.MiAccountApi
import com.blankj.utilcode.util.SPUtils
import app.sdk.common.util.log.LogUtils

import android.app.AlarmManager
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.SystemClock
import android.provider.AlarmClock
import android.text.TextUtils
import android.util.ArrayMap
import android.util.TypedValue
import android.view.View
import android.widget.RemoteViews

import io.reactivex.Single
import io.reactivex.SingleObserver
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import com.google.gson.reflect.TypeToken
import com.xiaomi.aischedule.R
import com.xiaomi.aischedule.main.MainActivity
import com.xiaomi.xiaoailite.application.appwidget.CourseWidgetService
import com.xiaomi.xiaoailite.application.appwidget.model.CourseBean

import java.text.SimpleDateFormat
import java.util.Date

class CourseWidgetProvider : AppWidgetProvider() {
    companion object {
        const val TAG = "CourseWidgetProvider"
        const val ACTION_UPDATE_REGULARLY = "course.appwidget.action.UPDATE_REGULARLY"
        const val ACTION_CLICK_HEAD = "course.appwidget.action.CLICK_HEAD"
        const val ACTION_CLICK_LIST = "course.appwidget.action.CLICK_LIST"
    }
    /**
     * Holds the showIcon flag, which onAppWidgetOptionsChanged writes and updateAppWidget reads.
     * It is a separate store from the "course" instance where notifyData caches the responses.
     */
    private val courseSp = SPUtils.getInstance("Course")
    /**
     * Course count shown in the header. It lives across calls, so a response whose status is not
     * 200 shows the previous count, or 0 if none was stored yet.
     */
    private var size = 0

    /**
     * Sends the Authorization value and the userId; userId falls back to an empty string when
     * there is no account info.
     */
    private fun getHeader(context: Context): ArrayMap<String, String> {
        val currentAuthorization = DeviceUtils.getCurrentAuthorization(context)
        val header = ArrayMap<String, String>(4)
        header["Authorization"] = currentAuthorization
        val userId =  MiAccountApi.getInstance().accountInfo?.userId ?: ""
        header["userId"] = userId
        return header
    }

    private fun notifyData(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        val header = getHeader(context)
        // Course request. An exception thrown inside Single.create reaches onError, so a failed
        // request skips the settings request and all caching.
        val result: Single<String> = Single.create { emitter ->
            val bean: String =
                NetworkHelper.requestFromNetwork(getUrlWithParams(ApiPaths.GET_COURSE_INFO), header, null, "GET")
            LogUtils.d(TAG, "${Thread.currentThread()} bean: $bean")
            emitter.onSuccess(bean)
        }
        // Both requests run on an IO thread. flatMap starts the settings request only after the
        // course request succeeds, and pairs the results as (course JSON, settings JSON).
        result.subscribeOn(Schedulers.io())
            .flatMap {
                val settingBean: String =
                    NetworkHelper.requestFromNetwork(getUrlWithParams(ApiPaths.GET_COURSE_SETTING), header, null, "GET")
                LogUtils.d(TAG, "${Thread.currentThread()} settingBean: $settingBean")
                Single.just(Pair(it, settingBean))
            }
            .compose(SchedulerUtils.instance.ioToMainSingleTransformer())
            .subscribe(object : SingleObserver<Pair<String, String>> {
                override fun onSubscribe(d: Disposable) {
                    LogUtils.d(TAG, "onSubscribe")
                }

                // Caches both raw strings, but only the course JSON is used for rendering.
                override fun onSuccess(pair: Pair<String, String>) {
                    val sp = SPUtils.getInstance("course")
                    sp.put("data", pair.first)
                    sp.put("setting", pair.second)
                    updateAppWidget(context, appWidgetManager, appWidgetIds, pair.first)
                }

                // On failure nothing is cached and the widgets keep their last views.
                override fun onError(e: Throwable) {
                    LogUtils.e(TAG, "onError", e)
                }
            })
    }

    private fun updateAppWidget(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray, data: String) {
        for (i in appWidgetIds) {
            val rv = RemoteViews(context.packageName, R.layout.layout_course_widget)
            val intent = Intent(context, CourseWidgetService::class.java)
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, i)
            // The same JSON is parsed again for each widget id. If parsing yields null, that
            // widget gets no update at all.
            val courseBean = GsonHelper.gsonFromJson<CourseBean>(data, CourseBeanTypeToken().type)
            courseBean?.let {
                if (it.status == 200) {
                    // Example: a response with three courseInfos sets size to 3, and the header
                    // format is filled with 3.
                    size = it.courseData.courseInfos?.size ?: 0
                }
                //set activity
                rv.setOnClickPendingIntent(R.id.course_widget_head, getPendingIntent(context))
                val headFormat = context.resources.getString(R.string.course_head_num)
                val head = String.format(headFormat, size)
                rv.setTextViewText(R.id.course_widget_head_title, head)
                // Formats the weekday abbreviation plus month/day in the default locale, e.g. "Mon
                // 03/04".
                val time = SimpleDateFormat("EEE MM/dd").format(Date())
                rv.setTextViewText(R.id.course_widget_head_time, time)
                //set list
                rv.setRemoteAdapter(R.id.course_widget_list, intent)
                val clickIntent = Intent(context, CourseWidgetProvider::class.java)
                clickIntent.action = ACTION_CLICK_LIST
                // A template for clicks on list items; onReceive expects each item's fill-in
                // intent to add the alarm and content extras handled under ACTION_CLICK_LIST.
                clickIntent.data = Uri.parse(clickIntent.toUri(Intent.URI_INTENT_SCHEME))
                // FLAG_CANCEL_CURRENT replaces any earlier matching broadcast with request code 0,
                // so the most recent template is the one delivered.
                val clickPI = PendingIntent.getBroadcast(context, 0, clickIntent, PendingIntent.FLAG_CANCEL_CURRENT)
                rv.setPendingIntentTemplate(R.id.course_widget_list, clickPI)
                //set visibility
                if (courseSp.getBoolean("showIcon", true)) {
                    rv.setViewVisibility(R.id.course_widget_head_icon, View.VISIBLE)
                } else {
                    rv.setViewVisibility(R.id.course_widget_head_icon, View.GONE)
                }

                // Marks the list data as changed before pushing the new views, so the collection
                // is reloaded from CourseWidgetService.
                appWidgetManager.notifyAppWidgetViewDataChanged(intArrayOf(i), R.id.course_widget_list)
                appWidgetManager.updateAppWidget(i, rv)
            }
        }
    }

    class CourseBeanTypeToken : TypeToken<CourseBean>()

    /**
     * The application context is passed because the async callback in notifyData runs after this
     * broadcast has returned.
     */
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        val appContext = context.applicationContext
        notifyData(appContext, appWidgetManager, appWidgetIds)
    }

    override fun onAppWidgetOptionsChanged(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int, newOptions: Bundle) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions)
        val option = appWidgetManager.getAppWidgetOptions(appWidgetId)

        val minWidth = option.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH)
        val displayMetrics = context.resources.displayMetrics
        // Example: a 1080 px screen at density 2.75 with minWidth 250 dp gives 687 px, above 540,
        // so the icon shows; at 180 dp it gives 495 px and the icon is hidden.
        val minWidthInPixels = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, minWidth.toFloat(), displayMetrics).toInt()
        // the icon is shown only when the widget is wider than half the screen
        courseSp.put("showIcon", displayMetrics.widthPixels / 2 < minWidthInPixels)

        // Re-renders only the resized widget so the new showIcon value takes effect.
        notifyData(context, appWidgetManager, intArrayOf(appWidgetId))
    }

    /**
     * Opens the system set-alarm screen with queryText as the alarm message.
     */
    private fun createAlarm(queryText: String) {
        val intent = Intent(AlarmClock.ACTION_SET_ALARM)
        intent.putExtra(AlarmClock.EXTRA_MESSAGE, queryText)
        ActivityUtils.startActivity(intent)
    }

    override fun onDisabled(context: Context) {
        context.stopService(Intent(context, CourseWidgetService::class.java))
        val intent = Intent(context, CourseWidgetProvider::class.java)
        intent.action = ACTION_UPDATE_REGULARLY
        // The request code 2006 and the action must match onEnabled, or cancel would not find the
        // alarm's PendingIntent.
        val pending = PendingIntent.getBroadcast(context.applicationContext, 2006, intent, 0)
        val alarm = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        alarm.cancel(pending)
    }

    override fun onEnabled(context: Context) {
        val intent = Intent(context, CourseWidgetProvider::class.java)
        intent.action = ACTION_UPDATE_REGULARLY
        val pending = PendingIntent.getBroadcast(context.applicationContext, 2006, intent, 0)
        val alarm = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // First fires one second after enabling, then every 60,000 ms of elapsed time.
        // ELAPSED_REALTIME does not wake a sleeping device.
        alarm.setRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 1000, 60 * 1000, pending)
    }

    override fun onReceive(context: Context, intent: Intent) {
        // super.onReceive first dispatches the standard widget broadcasts, so
        // ACTION_APPWIDGET_UPDATE reaches onUpdate and also sets the flag below.
        super.onReceive(context, intent)
        val action = intent.action
        if (action == null) {
            return
        }
        LogUtils.d(TAG, "onReceive action: $action")
        when (action) {
            AppWidgetManager.ACTION_APPWIDGET_UPDATE -> {
                // first_create_course_widget lives in the default preferences store; a widget
                // update sets it to false and a deletion sets it back to true.
                SPUtils.getInstance().put("first_create_course_widget", false)
            }
            AppWidgetManager.ACTION_APPWIDGET_DELETED -> {
                SPUtils.getInstance().put("first_create_course_widget", true)
            }
            ACTION_UPDATE_REGULARLY -> {
                val appWidgetManager = AppWidgetManager.getInstance(context)
                val cn = ComponentName(context, CourseWidgetProvider::class.java)
                val appWidgetIds = appWidgetManager.getAppWidgetIds(cn)
                // A timer tick refreshes every placed instance of this provider, not just one id.
                notifyData(context, appWidgetManager, appWidgetIds)
            }
            ACTION_CLICK_HEAD -> {
                ActivityUtils.startActivity(MainActivity::class.java)
            }
            ACTION_CLICK_LIST -> {
                // The two extras are handled independently. A non-empty alarm opens the alarm
                // screen, non-empty content opens MainActivity, and an item carrying both does
                // both.
                val alarm = intent.getStringExtra("alarm")
                if (!TextUtils.isEmpty(alarm)) {
                    createAlarm(alarm!!)
                }
                val content: String? = intent.getStringExtra("content")
                if (content != null && content != "") {
                    ActivityUtils.startActivity(MainActivity::class.java)
                }
                LogUtils.d(TAG, "onReceive alarm: $alarm  content: $content")
            }
            else -> {
            }
        }
    }

    /**
     * A header tap sends ACTION_CLICK_HEAD back to this provider, and onReceive then starts
     * MainActivity.
     */
    private fun getPendingIntent(context: Context): PendingIntent {
        val intent =Intent()
        intent.setClass(context, CourseWidgetProvider::class.java)
        intent.action = ACTION_CLICK_HEAD
        return PendingIntent.getBroadcast(context, 0, intent, 0)
    }

    /**
     * Adds deviceId and the current time in milliseconds, so each request URL carries its own
     * timestamp.
     */
    private fun getUrlWithParams(url: String): String {
        val urlBuilder = UrlBuilder(url, "")
        urlBuilder.addParam("deviceId", DeviceUtils.getDeviceId())
        urlBuilder.addParam("time", System.currentTimeMillis().toString())
        LogUtils.d(TAG, "getUrlWithParams current: ${System.currentTimeMillis()}")
        return urlBuilder.url()
    }
}
