/*
 * Puts a runtime permission request into the dialog queue. When its turn comes, the request goes
 * out through the utility library. Whatever the user answers, the caller's callback runs first and
 * the queue's listener runs after it, so the next entry is shown.
 */
package lib.app.base.ui.dialog.impl;

import android.content.DialogInterface;

import com.blankj.utilcode.util.PermissionUtils;

import java.util.List;

import lib.app.base.ui.dialog.DialogBase;

/**
 * Asks for permissions when its turn in the dialog queue comes; the system shows the dialog.
 */
public class PermissionRequest extends DialogBase {
    private final String[] permissions;
    private final PermissionUtils.FullCallback callback;

    public PermissionRequest(String[] permissions, PermissionUtils.FullCallback callback) {
        this.permissions = permissions;
        this.callback = callback;
    }

    @Override
    public void show(DialogInterface.OnDismissListener onDismiss) {
        // The caller's callback is wrapped, not passed through, so the queue advances after either
        // answer.
        PermissionUtils.permission(permissions).callback(new PermissionUtils.FullCallback() {
            @Override
            public void onGranted(List<String> permissionsGranted) {
                callback.onGranted(permissionsGranted);
                // null because no Dialog of this class exists; DialogManager then notifies no
                // status listeners, and getDialog stays null.
                onDismiss.onDismiss(null);
            }

            @Override
            public void onDenied(List<String> permissionsDeniedForever, List<String> permissionsDenied) {
                callback.onDenied(permissionsDeniedForever, permissionsDenied);
                onDismiss.onDismiss(null);
            }
        }).request();
    }
}
