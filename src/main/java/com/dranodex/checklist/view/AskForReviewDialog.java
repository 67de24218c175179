/*
 * Offers a review prompt with yes and no buttons, both handled by onClick.
 */
package com.dranodex.checklist.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.dranodex.checklist.R;

/**
 * Asks once for a review; yes opens the app's store page.
 */
public class AskForReviewDialog extends BaseDialog implements DialogInterface.OnClickListener {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.dlg_review_title)
                .setMessage(R.string.dlg_review_message)
                .setPositiveButton(R.string.dlg_review_yes, this)
                .setNegativeButton(R.string.dlg_review_no, this)
                .create();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Either button stores asked_to_rate_already; dismissing by back or an outside touch does
        // not reach onClick and leaves the flag unset.
        PreferenceManager.getDefaultSharedPreferences(getActivity()).edit()
                .putBoolean("asked_to_rate_already", true).apply();
        if (which == DialogInterface.BUTTON_POSITIVE) {
            // Only the positive button starts a view intent, for the market: URI carrying the
            // app's package id.
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=com.dranodex.checklist")));
        }
    }
}
