/*
 * The base of every entry in the DialogManager queue. A subclass builds its dialog in show and
 * passes it to showDialog together with the queue's listener.
 */
package lib.app.base.ui.dialog;

import android.app.Dialog;
import android.content.DialogInterface;

/**
 * An entry of the dialog queue (DialogManager): shown when its turn comes, it calls back once it is
 * over so that the next entry can show.
 */
public abstract class DialogBase {
    /**
     * Set only by showDialog.
     */
    private Dialog dialog;

    /**
     * The dialog on screen, null before the entry shows or for an entry that shows none.
     */
    public Dialog getDialog() {
        return dialog;
    }

    public abstract void show(DialogInterface.OnDismissListener onDismiss);

    /**
     * The listener is attached and the dialog stored before show, so DialogManager can read
     * getDialog right after show returns, and any dismissal, even an immediate one, reaches the
     * queue.
     */
    protected void showDialog(Dialog dialog, DialogInterface.OnDismissListener onDismiss) {
        this.dialog = dialog;
        dialog.setOnDismissListener(onDismiss);
        dialog.show();
    }
}
