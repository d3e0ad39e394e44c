/*
 * Base for queued dialogs that offer a list of strings. A subclass's click handler calls
 * onItemChosen with the index.
 */
package lib.app.base.ui.dialog;

import android.content.Context;

import java.util.List;

/**
 * A queue dialog that lists items; choosing one tells the listener, then dismisses the list.
 */
public abstract class ItemListDialogBase extends DialogBase {
    protected final Context context;
    /**
     * The position passed to the listener is an index into this list.
     */
    protected final List<String> items;
    private final OnItemClickListener listener;

    protected ItemListDialogBase(Context context, List<String> items, OnItemClickListener listener) {
        this.context = context;
        this.items = items;
        this.listener = listener;
    }

    /**
     * The listener first hears which item was chosen, then onPrepareBeforeDismiss, and only then
     * is the dialog dismissed, which lets DialogManager show the next entry. getDialog must be
     * set, which means showDialog must have run; that holds for any click.
     */
    protected void onItemChosen(int position) {
        if (listener != null) {
            listener.onItemClick(position);
            listener.onPrepareBeforeDismiss();
        }
        getDialog().dismiss();
    }

    public interface OnItemClickListener {
        void onItemClick(int position);

        /**
         * Called after a choice, before the list is dismissed.
         */
        void onPrepareBeforeDismiss();
    }
}
