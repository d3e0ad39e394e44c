/*
 * A privacy consent dialog that waits in the DialogManager queue. Either button closes it, which
 * lets the queue go on to the next entry; declining also finishes the Activity.
 */
package base.app.schedule.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.blankj.utilcode.util.SPUtils;
import com.xiaomi.aischedule.R;

import base.app.schedule.AppConfig;
import lib.app.base.ui.dialog.DialogBase;

/**
 * Asks the user to agree to the privacy policy: agreeing is remembered, declining closes the app.
 */
public class PrivacyDialog extends DialogBase {
    private final Activity activity;

    public PrivacyDialog(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void show(DialogInterface.OnDismissListener onDismiss) {
        // setCancelable(false) means the back key and taps outside do nothing, so the user must
        // press one of the two buttons.
        showDialog(new AlertDialog.Builder(activity)
                .setTitle(R.string.privacy_title)
                .setMessage(R.string.privacy_message)
                .setCancelable(false)
                .setPositiveButton(R.string.privacy_agree, (dialog, which) -> SPUtils.getInstance()
                        .put(AppConfig.instance.getKEY_PRIVACY_PROTECTION_AGREED(), true))
                .setNegativeButton(R.string.privacy_decline, (dialog, which) -> activity.finish())
                .create(), onDismiss);
    }
}
