/*
 * Shows the change-log text from resources in an alert whose single OK button only dismisses it;
 * BaseDialog passes the dismissal on.
 */
package com.dranodex.checklist.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import com.dranodex.checklist.R;

/**
 * What changed in this version.
 */
public class ChangeLogDialog extends BaseDialog {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.change_log_title)
                .setMessage(R.string.dlg_change_log_text)
                .setPositiveButton(R.string.dlg_ok, null)
                .create();
    }
}
