/*
 * Shows the swiped item's text in the title, the checklist names as a list, and delete and cancel
 * buttons. Every outcome, including cancelling by back or an outside touch, ends in one
 * onSwipeAction call on the host activity.
 */
package com.dranodex.checklist.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.dranodex.checklist.R;

import java.util.ArrayList;

/**
 * Asks what to do with a swiped item: delete it, move it to a checklist, or cancel.
 */
public class SwipeItemDialog extends BaseDialog implements DialogInterface.OnClickListener {

    /** action 0: cancel, 1: delete, 2: move to the checklist at position */
    public interface Listener {
        void onSwipeAction(int action, int position);
    }

    private ArrayList<String> checklistNames;
    private String itemText;

    public SwipeItemDialog(ArrayList<String> checklistNames, String itemText) {
        this.checklistNames = checklistNames;
        this.itemText = itemText;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(getString(R.string.dlg_swipe_title, itemText))
                .setItems(checklistNames.toArray(new String[0]), this)
                .setNeutralButton(R.string.dialog_delete, this)
                .setNegativeButton(R.string.dialog_cancel, this)
                .create();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // List taps pass the row index, 0 or more, while button constants are negative; tapping
        // the third name, for example, reports action 2 with position 2.
        if (which >= 0) {
            ((Listener) getActivity()).onSwipeAction(2, which);
        } else if (which == DialogInterface.BUTTON_NEUTRAL) {
            ((Listener) getActivity()).onSwipeAction(1, 0);
        } else {
            ((Listener) getActivity()).onSwipeAction(0, 0);
        }
    }

    /**
     * Back or an outside touch also reports action 0, so the listener hears an outcome either way.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        ((Listener) getActivity()).onSwipeAction(0, 0);
    }
}
