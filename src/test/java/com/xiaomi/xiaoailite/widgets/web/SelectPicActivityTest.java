/*
 * Robolectric checks of SelectPicActivity, the screen that answers a web page's file request with
 * a picture. A callback is registered statically before each activity is built, and it records
 * every answer into answers. The activity opens with a two-item list: position 0 leads to the
 * camera, through a permission explanation when CAMERA is not granted, and position 1 leads to the
 * gallery. Helpers click list items, idle the main looper so posted work runs, and read back the
 * intent started for result, which tests then answer with receiveResult. Every path is expected to
 * end in exactly one answer, a Uri array or null, with the activity finishing.
 */
package com.xiaomi.xiaoailite.widgets.web;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import app.widgets.web.WebClientManager;

import com.blankj.utilcode.util.UtilsTransActivity;
import com.blankj.utilcode.util.Utils;
import com.xiaomi.widgets.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SelectPicActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * One entry per onFileChoose call, in call order; a null entry is an answer with no file, so
     * the size shows whether the picker answered more than once.
     */
    private final List<Uri[]> answers = new ArrayList<>();
    /**
     * FileChooseCallback is an inner class of WebClientManager, so it needs an enclosing instance,
     * here a throwaway one.
     */
    private final WebClientManager.FileChooseCallback callback = new WebClientManager().new FileChooseCallback() {
        @Override
        public void onFileChoose(Uri[] uris) {
            answers.add(uris);
        }
    };
    private ActivityController<SelectPicActivity> controller;

    @Before
    public void setUp() throws Exception {
        Utils.init(app);
        // FileProvider caches its roots across tests, while each test gets its own files folder.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        // This must come before the activity is built: setup runs onCreate, and
        // withoutCallbackTheScreenClosesAtOnce shows that with no callback the activity finishes
        // straight away.
        SelectPicActivity.setFileChooseCallback(callback);
        // setup drives the activity to resumed, so the choice list is already showing when a test
        // begins.
        controller = Robolectric.buildActivity(SelectPicActivity.class).setup();
    }

    /**
     * The most recently shown AlertDialog: the choice list at first, and the camera permission
     * explanation after click(0).
     */
    private AlertDialog latestDialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Dialogs report their dismissal through the main looper. */
    private void dismiss(AlertDialog dialog) {
        dialog.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The item click posts its work, so the looper is idled before a test looks for a started
     * activity or a new dialog.
     */
    private void click(int position) {
        shadowOf(latestDialog()).clickOnItem(position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Reading the started intent removes it from the shadow's queue, so each call sees only what
     * this click started.
     */
    private ShadowActivity.IntentForResult choose(int position) {
        click(position);
        return shadowOf(controller.get()).getNextStartedActivityForResult();
    }

    /**
     * assertArrayEquals passes for two nulls, so the same check covers the no-file answers.
     */
    private void assertAnsweredOnce(Uri[] expected) {
        assertEquals(1, answers.size());
        assertArrayEquals(expected, answers.get(0));
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void galleryPictureReachesTheCallback() {
        ShadowAlertDialog list = shadowOf(latestDialog());
        assertEquals(2, list.getItems().length);
        assertEquals(app.getResources().getStringArray(R.array.widget_picture_select_style)[1], list.getItems()[1]);
        // Position 1 starts a gallery pick limited to images.
        ShadowActivity.IntentForResult pick = choose(1);
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        assertEquals("image/*", pick.intent.getType());
        Uri picture = Uri.parse("content://media/external/images/media/7");
        // The picked Uri arrives as the result's data and is passed on as a one-element array.
        shadowOf(controller.get()).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picture));
        assertAnsweredOnce(new Uri[]{picture});
    }

    @Test
    public void cameraWithPermissionReturnsTheProviderUri() {
        // With CAMERA already granted, position 0 skips the explanation dialog and starts the
        // capture at once.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        ShadowActivity.IntentForResult capture = choose(0);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        // The camera is told to write to this Uri, and the picker later hands back this same Uri;
        // its authority is the package name plus ".fileprovider".
        Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals(app.getPackageName() + ".fileprovider", output.getAuthority());
        assertTrue(output.getPath().contains("photo_"));
        // With RESULT_OK and no result intent at all, the answer is still the output Uri that was
        // given to the camera.
        shadowOf(controller.get()).receiveResult(capture.intent, Activity.RESULT_OK, null);
        assertAnsweredOnce(new Uri[]{output});
        // Some camera apps answer with an intent that has no data.
        answers.clear();
        // The callback is registered again so the second result is judged as one fresh answer.
        SelectPicActivity.setFileChooseCallback(callback);
        shadowOf(controller.get()).receiveResult(capture.intent, Activity.RESULT_OK, new Intent());
        assertAnsweredOnce(new Uri[]{output});
    }

    @Test
    public void confirmedPermissionRequestStartsTheCameraWhenGranted() {
        // Without the grant, position 0 first shows an explanation dialog carrying the camera
        // permission message.
        click(0);
        AlertDialog explanation = latestDialog();
        assertEquals(app.getString(R.string.widgets_camera_permission_message),
                shadowOf(explanation).getMessage().toString());
        // Granting before the positive button is pressed lets the request succeed at once, so the
        // capture intent follows.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        explanation.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE,
                shadowOf(controller.get()).getNextStartedActivityForResult().intent.getAction());
        // Starting the camera is not an answer; the callback waits for the camera's result.
        assertTrue(answers.isEmpty());
    }

    @Test
    public void deniedForeverOpensSettingsAndAnswersNull() {
        click(0);
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The permission request is started from the application, not from the picker, so its
        // intent is read from the application's shadow.
        Intent request = shadowOf(app).getNextStartedActivity();
        // Robolectric only records started activities, so UtilsTransActivity is built by hand from
        // that intent to receive the request.
        UtilsTransActivity asking = Robolectric.buildActivity(
                UtilsTransActivity.class, request).setup().get();
        assertEquals(Manifest.permission.CAMERA, shadowOf(asking).getLastRequestedPermission().requestedPermissions[0]);
        // The denial is delivered straight to the asking activity, using the request code it sent.
        asking.onRequestPermissionsResult(shadowOf(asking).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        // After the denial, the picker opens this app's details page in system settings and
        // answers null.
        Intent settings = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertAnsweredOnce(null);
    }

    @Test
    public void dismissingTheExplanationAnswersNull() {
        click(0);
        // Closing the explanation without choosing counts as a refusal and gives one null answer.
        dismiss(latestDialog());
        assertAnsweredOnce(null);
    }

    @Test
    public void dismissingTheListAnswersNullOnceEvenAfterClose() {
        dismiss(latestDialog());
        // The destroy after the list was dismissed must not answer a second time.
        controller.destroy();
        assertAnsweredOnce(null);
    }

    @Test
    public void canceledResultAndClosingTheScreenAnswerNull() {
        ShadowActivity.IntentForResult pick = choose(1);
        shadowOf(controller.get()).receiveResult(pick.intent, Activity.RESULT_CANCELED, null);
        assertAnsweredOnce(null);

        answers.clear();
        SelectPicActivity.setFileChooseCallback(callback);
        // A second picker, built after re-registering, is closed while its gallery pick is still
        // outstanding.
        ActivityController<SelectPicActivity> second = Robolectric.buildActivity(SelectPicActivity.class).setup();
        click(1);
        // Destroying the picker with a pick pending answers null, once.
        second.destroy();
        assertEquals(1, answers.size());
        assertNull(answers.get(0));
    }

    @Test
    public void withoutCallbackTheScreenClosesAtOnce() {
        // The setUp activity's list is dismissed first, so its null answer is out of the way
        // before answers is cleared.
        dismiss(latestDialog());
        answers.clear();
        SelectPicActivity.setFileChooseCallback(null);
        // With no callback registered, the new picker finishes during setup and nothing is
        // recorded.
        assertTrue(Robolectric.buildActivity(SelectPicActivity.class).setup().get().isFinishing());
        assertTrue(answers.isEmpty());
    }
}
