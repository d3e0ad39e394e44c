/*
 * A two-button confirmation dialog for the DialogManager queue. Its text and listener are set
 * through setters and read only when show runs, so set them before the entry reaches the front of
 * the queue.
 */
package lib.app.base.ui.dialog.impl;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

import lib.app.base.ui.dialog.DialogBase;

/**
 * A title, a message and two buttons; the confirm listener gets the clicked button.
 */
public class ConfirmDialog extends DialogBase {
    private final Context context;
    private String title;
    private String message;
    private String cancelButtonText;
    private String confirmButtonText;
    private View.OnClickListener onConfirmListener;

    public ConfirmDialog(Context context) {
        this.context = context;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setCancelButtonText(String cancelButtonText) {
        this.cancelButtonText = cancelButtonText;
    }

    public void setConfirmButtonText(String confirmButtonText) {
        this.confirmButtonText = confirmButtonText;
    }

    public void setOnConfirmListener(View.OnClickListener onConfirmListener) {
        this.onConfirmListener = onConfirmListener;
    }

    @Override
    public void show(DialogInterface.OnDismissListener onDismiss) {
        showDialog(new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setNegativeButton(cancelButtonText, null)
                .setPositiveButton(confirmButtonText, (dialog, which) -> {
                    if (onConfirmListener != null) {
                        // which is the positive button's constant, so getButton returns the
                        // confirm Button itself. This gives a View.OnClickListener the View it
                        // expects.
                        onConfirmListener.onClick(((AlertDialog) dialog).getButton(which));
                    }
                })
                .create(), onDismiss);
    }
}
