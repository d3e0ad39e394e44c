/*
 * A process-wide queue that keeps at most one dialog on screen. askForShow adds an entry and
 * starts the queue only when nothing is showing. Each entry's dismiss callback tells the listeners
 * and then shows the next entry, so entries come up in the order asked. This only advances when an
 * entry calls back. All calls are expected on the main thread, because the queue and the showing
 * field have no locking.
 */
package lib.app.base.ui.dialog.impl;

import android.app.Dialog;

import androidx.annotation.NonNull;

import java.util.ArrayDeque;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.CopyOnWriteArrayList;

import lib.app.base.ui.dialog.DialogBase;

/**
 * Shows queued dialogs one at a time: the next one when the shown one is dismissed. Listeners hear
 * of every dialog shown and dismissed.
 */
public final class DialogManager {
    private static final DialogManager INSTANCE = new DialogManager();

    private final Queue<DialogBase> queue = new ArrayDeque<>();
    /**
     * Copy-on-write, so a listener can add or remove listeners from inside a callback without
     * breaking the loops below.
     */
    private final List<DialogStatusListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Non-null while an entry is out; it becomes null again when the queue runs dry.
     */
    private DialogBase showing;

    private DialogManager() {
    }

    public static DialogManager getInstance() {
        return INSTANCE;
    }

    public void askForShow(DialogBase dialog) {
        queue.add(dialog);
        // With an entry already out, the new one waits until that entry's callback calls showNext.
        if (showing == null) {
            showNext();
        }
    }

    public void addOnDialogStatusListener(DialogStatusListener listener) {
        listeners.add(listener);
    }

    public void removeOnDialogStatusListener(DialogStatusListener listener) {
        listeners.remove(listener);
    }

    private void showNext() {
        DialogBase next = queue.poll();
        // Cleared when the queue is empty, so the next askForShow starts the queue again.
        showing = next;
        if (next == null) {
            return;
        }
        next.show(dismissed -> {
            // PermissionRequest passes null, so the listeners hear nothing for entries that show
            // no Dialog of their own.
            if (dismissed instanceof Dialog) {
                for (DialogStatusListener listener : listeners) {
                    listener.onDismissed((Dialog) dismissed);
                }
            }
            showNext();
        });
        // Checked after show, once showDialog has set the dialog; entries without one, such as
        // PermissionRequest, send no onShowed.
        if (next.getDialog() != null) {
            for (DialogStatusListener listener : listeners) {
                listener.onShowed(next.getDialog());
            }
        }
    }

    public interface DialogStatusListener {
        void onShowed(@NonNull Dialog dialog);

        void onDismissed(@NonNull Dialog dialog);
    }
}
