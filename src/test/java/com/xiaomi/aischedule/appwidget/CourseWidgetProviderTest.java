/*
 * Drives CourseWidgetProvider through Robolectric's widget, alarm and broadcast shadows against a
 * CourseServer on port 18090. Adding widgets fetches courses, caches the response in the "course"
 * preferences and fills every widget; a repeating alarm broadcasts the update again; a resize
 * toggles the header icon; removing the last widget clears the alarm and the first-create flag.
 * The main looper must be idled after each action so queued broadcasts and posted work run. The io
 * scheduler is a trampoline, so fetches finish inline.
 */
package com.xiaomi.aischedule.appwidget;

import static android.appwidget.AppWidgetManager.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.AlarmClock;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService.RemoteViewsFactory;
import android.widget.TextView;

import com.blankj.utilcode.util.SPUtils;
import com.xiaomi.aischedule.R;
import com.xiaomi.aischedule.main.MainActivity;
import com.xiaomi.xiaoailite.application.appwidget.CourseWidgetService;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;
import server.CourseServer;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
public class CourseWidgetProviderTest {
    private Application app;
    private ShadowAppWidgetManager widgets;
    private ShadowAlarmManager alarms;
    private CourseServer server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        SPUtils.getInstance().clear(true);
        // "course" and "Course" are separate preference files: the cached data and setting live in
        // the first, the showIcon flag in the second.
        SPUtils.getInstance("course").clear(true);
        SPUtils.getInstance("Course").clear(true);
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> Schedulers.trampoline());
        // tearDown stops this server so the next test can bind the same fixed port again.
        server = CourseServer.start(18090, CourseServer.DEFAULT_DATA);
        widgets = shadowOf(AppWidgetManager.getInstance(app));
        alarms = shadowOf(app.getSystemService(AlarmManager.class));
    }

    @After
    public void tearDown() {
        server.stop();
        RxJavaPlugins.reset();
    }

    private int[] addWidgets(int count) {
        // createWidgets instantiates the provider and delivers its update; idling lets the fetch
        // and redraw run.
        int[] ids = widgets.createWidgets(CourseWidgetProvider.class, R.layout.layout_course_widget, count);
        idle();
        return ids;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private TextView text(int widgetId, int id) {
        return widgets.getViewFor(widgetId).findViewById(id);
    }

    private JSONArray storedCourses() throws Exception {
        // The cached data is the server's JSON, with status 200 and the course list under
        // courseData.courseInfos.
        JSONObject data = new JSONObject(SPUtils.getInstance("course").getString("data"));
        assertEquals(200, data.getInt("status"));
        return data.getJSONObject("courseData").getJSONArray("courseInfos");
    }

    private void fireAlarm() {
        // Fires whichever alarm is next, which here is the provider's repeating update.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        idle();
    }

    private void assertStartedMain() {
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void updateCachesTodaysCoursesAndFillsEveryWidget() throws Exception {
        int[] ids = addWidgets(2);
        JSONArray courses = storedCourses();
        int today = courses.length();
        assertTrue(today > 0);
        for (int i = 0; i < today; i++) {
            // getDayOfWeek().getValue() runs from 1 for Monday to 7 for Sunday, so every cached
            // course belongs to today.
            assertEquals(LocalDate.now().getDayOfWeek().getValue(), courses.getJSONObject(i).getInt("weekday"));
        }
        // The course setting is cached as well, with 45-minute classes.
        assertEquals(45, new JSONObject(SPUtils.getInstance("course").getString("setting"))
                .getJSONObject("setting").getInt("classMinutes"));
        String title = app.getString(R.string.course_head_num, today);
        for (int id : ids) {
            assertEquals(title, text(id, R.id.course_widget_head_title).getText().toString());
            assertEquals(new SimpleDateFormat("EEE MM/dd").format(new Date()),
                    text(id, R.id.course_widget_head_time).getText().toString());
        }
        // After the first widget is created the first-create flag is stored as false.
        assertFalse(SPUtils.getInstance().getBoolean("first_create_course_widget", true));

        // The alarm's broadcast updates every widget again; with the server down nothing changes.
        TextView second = text(ids[1], R.id.course_widget_head_title);
        second.setText("stale");
        // Corrupting both the view and the cache shows that the alarm's update fetches and redraws
        // again.
        SPUtils.getInstance("course").put("data", "stale");
        fireAlarm();
        assertEquals(title, second.getText().toString());
        assertEquals(today, storedCourses().length());
        server.stop();
        second.setText("stale");
        // With the server stopped, the failed fetch neither redraws the widget nor clears the
        // cached courses.
        fireAlarm();
        assertEquals("stale", second.getText().toString());
        assertEquals(today, storedCourses().length());
    }

    @Test
    public void listShowsOneRowPerCourseAndClicksOpenMainActivity() throws Exception {
        int id = addWidgets(1)[0];
        // The service is told which widget its list belongs to through the standard widget-id
        // extra.
        Intent intent = new Intent(app, CourseWidgetService.class).putExtra(EXTRA_APPWIDGET_ID, id);
        RemoteViewsFactory factory =
                Robolectric.buildService(CourseWidgetService.class, intent).create().get().onGetViewFactory(intent);
        factory.onCreate();
        // onDataSetChanged loads the rows, so getCount is only meaningful after it.
        factory.onDataSetChanged();
        JSONArray courses = storedCourses();
        assertEquals(courses.length(), factory.getCount());
        // The launcher's list shows the factory's rows; a row's click fills in the list's template.
        ListView list = widgets.getViewFor(id).findViewById(R.id.course_widget_list);
        list.setAdapter(new BaseAdapter() {
            public int getCount() { return factory.getCount(); }
            public Object getItem(int i) { return null; }
            public long getItemId(int i) { return factory.getItemId(i); }
            public View getView(int i, View old, ViewGroup parent) {
                RemoteViews row = factory.getViewAt(i);
                row.addFlags(RemoteViews.FLAG_WIDGET_IS_COLLECTION_CHILD); // as RemoteViewsAdapter does
                return row.apply(app, parent);
            }
        });
        // Creates the list's child views so getChildAt returns the rows below.
        shadowOf(list).populateItems();
        // The device's clock app, which answers the reminder's ACTION_SET_ALARM.
        ComponentName clock = new ComponentName("clock", "clock.SetAlarm");
        // Without an activity that answers ACTION_SET_ALARM, the alarm click would start nothing
        // to assert on.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(clock);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(clock, new IntentFilter(AlarmClock.ACTION_SET_ALARM));
        for (int i = 0; i < courses.length(); i++) {
            View row = list.getChildAt(i);
            TextView course = row.findViewById(R.id.course_widget_item_text);
            String text = course.getText().toString();
            assertTrue(text, text.contains(courses.getJSONObject(i).getString("name")));
            // A click on the course text sends a broadcast carrying the row text as "content" and
            // starts MainActivity exactly once.
            course.performClick();
            idle();
            List<Intent> sent = shadowOf(app).getBroadcastIntents();
            assertEquals(text, sent.get(sent.size() - 1).getStringExtra("content"));
            assertStartedMain();
            assertNull(shadowOf(app).getNextStartedActivity());
            // The alarm button starts ACTION_SET_ALARM, with the row text as the alarm message.
            row.findViewById(R.id.course_widget_item_alarm).performClick();
            idle();
            Intent alarm = shadowOf(app).getNextStartedActivity();
            assertEquals(AlarmClock.ACTION_SET_ALARM, alarm.getAction());
            assertEquals(text, alarm.getStringExtra(AlarmClock.EXTRA_MESSAGE));
        }
        // A click on the widget header opens MainActivity as well.
        widgets.getViewFor(id).findViewById(R.id.course_widget_head).performClick();
        idle();
        assertStartedMain();
    }

    @Test
    public void enableResizeAndDeleteFollowTheWidgetsLife() {
        int id = addWidgets(1)[0];
        ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // Request code 2006, a one-minute interval and an ELAPSED_REALTIME alarm first due one
        // second after scheduling; the clock has not moved since then, so now + 1000 matches.
        assertEquals(2006, shadowOf(alarm.operation).getRequestCode());
        assertEquals(60_000, alarm.getIntervalMs());
        assertEquals(AlarmManager.ELAPSED_REALTIME, alarm.getType());
        assertEquals(SystemClock.elapsedRealtime() + 1000, alarm.getTriggerAtMs());

        DisplayMetrics metrics = app.getResources().getDisplayMetrics();
        // Half the screen width in dp: for example, 1080 px at density 2.75 gives 540 / 2.75 = 196
        // dp, so the loop tries 186 and 206.
        int halfScreenDp = (int) (metrics.widthPixels / 2 / metrics.density);
        View icon = widgets.getViewFor(id).findViewById(R.id.course_widget_head_icon);
        for (int widthDp : new int[] {halfScreenDp - 10, halfScreenDp + 10}) {
            Bundle options = new Bundle();
            options.putInt(OPTION_APPWIDGET_MIN_WIDTH, widthDp);
            AppWidgetManager.getInstance(app).updateAppWidgetOptions(id, options);
            idle();
            // The icon flag and the icon's visibility follow whether the widget is wider than half
            // the screen.
            assertEquals(widthDp > halfScreenDp, SPUtils.getInstance("Course").getBoolean("showIcon"));
            assertEquals(widthDp > halfScreenDp ? View.VISIBLE : View.GONE, icon.getVisibility());
        }

        // Removing the last widget: Android sends DELETED, then DISABLED.
        for (String action : new String[] {ACTION_APPWIDGET_DELETED, ACTION_APPWIDGET_DISABLED}) {
            // Explicit broadcasts to the provider, in the order the comment above gives.
            app.sendBroadcast(new Intent(action).setClass(app, CourseWidgetProvider.class).putExtra(EXTRA_APPWIDGET_ID, id));
        }
        idle();
        // Deleting resets the first-create flag to true and cancels the update alarm.
        assertTrue(SPUtils.getInstance().getBoolean("first_create_course_widget"));
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }
}
