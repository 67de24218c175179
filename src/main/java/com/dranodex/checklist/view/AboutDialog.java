/*
 * Shows an alert with the app name as title and the version formatted into dlg_about_version;
 * setVersionName must be called before the dialog is created, or null is formatted in.
 */
package com.dranodex.checklist.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import com.dranodex.checklist.R;

/**
 * The app's name and version.
 */
public class AboutDialog extends BaseDialog {

    private String versionName;

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.app_name)
                .setMessage(getString(R.string.dlg_about_version, versionName))
                .setPositiveButton(R.string.dlg_ok, null)
                .create();
    }
}
