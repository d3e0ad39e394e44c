/*
 * Checks that DialogManager shows one dialog at a time: a second askForShow is held until the
 * first dialog is dismissed, and the held dialog is not even created before then.
 */
package lib.app.base.ui.dialog.impl;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DialogManagerTest {
    @Test
    public void secondDialogShowsOnlyAfterTheFirstIsDismissed() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ConfirmDialog first = new ConfirmDialog(activity);
        ConfirmDialog second = new ConfirmDialog(activity);
        DialogManager.getInstance().askForShow(first);
        DialogManager.getInstance().askForShow(second);
        assertTrue(first.getDialog().isShowing());
        // A null dialog means the second request has not been built or shown yet.
        assertNull(second.getDialog());

        first.getDialog().dismiss();
        // Idling runs the dismiss handling that shows the next held dialog.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(first.getDialog().isShowing());
        assertTrue(second.getDialog().isShowing());
        // Dismissed so the shared DialogManager instance is left with nothing showing.
        second.getDialog().dismiss();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
