/*
 * Builds one Switch per preference key in a vertical layout, labelled from dlg_settings_labels and
 * checked from the stored value or its default. Each switch carries its key as tag, so the single
 * onCheckedChanged callback knows which preference to write; changes are saved at once, and OK
 * only closes.
 */
package com.dranodex.checklist.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;

import com.dranodex.checklist.R;

/**
 * A switch for each preference the app reads; each switch carries its key as tag.
 */
public class SettingsDialog extends BaseDialog implements CompoundButton.OnCheckedChangeListener {

    /**
     * KEYS and DEFAULTS are parallel arrays of seven entries; index i pairs a key with its
     * default, and the labels array needs at least as many entries.
     */
    static final String[] KEYS = {"split", "vibroEnabled", "newItemBottom", "moveCheckedToBottom",
            "removeEnabled", "notificationEnabled", "cerberos_pref"};
    static final boolean[] DEFAULTS = {false, true, true, false, true, false, false};

    private SharedPreferences preferences;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        String[] labels = getResources().getStringArray(R.array.dlg_settings_labels);
        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(48, 24, 48, 0);
        for (int i = 0; i < KEYS.length; i++) {
            Switch key = new Switch(getActivity());
            key.setText(labels[i]);
            key.setTag(KEYS[i]);
            // The value is set before the listener is attached, so filling the switch writes
            // nothing back.
            key.setChecked(preferences.getBoolean(KEYS[i], DEFAULTS[i]));
            key.setOnCheckedChangeListener(this);
            layout.addView(key);
        }
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.dlg_settings_title)
                .setView(layout)
                .setPositiveButton(R.string.dlg_ok, null)
                .create();
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean isChecked) {
        // The tag is the KEYS entry set when the switch was built; apply writes asynchronously.
        preferences.edit().putBoolean((String) button.getTag(), isChecked).apply();
    }
}
