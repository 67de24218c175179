package com.dranodex.checklist.view;

import android.app.DialogFragment;
import android.content.DialogInterface;

/**
 * Passes the dismissal of a dialog on to the host activity, when it listens for it.
 */
abstract class BaseDialog extends DialogFragment {

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (getActivity() instanceof DialogInterface.OnDismissListener) {
            ((DialogInterface.OnDismissListener) getActivity()).onDismiss(dialog);
        }
    }
}
