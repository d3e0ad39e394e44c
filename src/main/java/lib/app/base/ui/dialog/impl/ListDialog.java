/*
 * A single-choice list dialog for the DialogManager queue.
 */
package lib.app.base.ui.dialog.impl;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import java.util.List;

import lib.app.base.ui.dialog.ItemListDialogBase;

/**
 * A single-choice list; checkedIndex -1 checks none.
 */
public class ListDialog extends ItemListDialogBase {
    private final int checkedIndex;

    public ListDialog(Context context, List<String> items, int checkedIndex, OnItemClickListener listener) {
        super(context, items, listener);
        this.checkedIndex = checkedIndex;
    }

    @Override
    public void show(DialogInterface.OnDismissListener onDismiss) {
        showDialog(new AlertDialog.Builder(context)
                .setSingleChoiceItems(items.toArray(new String[0]), checkedIndex,
                        (dialog, which) -> onItemChosen(which))
                .create(), onDismiss);
    }
}
