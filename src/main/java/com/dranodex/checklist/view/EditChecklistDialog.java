/*
 * Wraps an inflated EditText prefilled with the given name; a null name means adding, and the
 * title is picked from that. Save and, when canDelete is set, delete are routed through onClick to
 * the host activity, which must implement Listener.
 */
package com.dranodex.checklist.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.EditText;

import com.dranodex.checklist.R;

/**
 * Adds a checklist or renames one, offering to delete it when allowed.
 */
public class EditChecklistDialog extends BaseDialog implements DialogInterface.OnClickListener {

    public interface Listener {
        void onChecklistSaved(String name);

        void onDeleteChecklist();
    }

    private String name;
    private boolean canDelete;
    private EditText nameText;

    /**
     * Leaves name null and canDelete false, so the dialog opens as an add dialog with no delete
     * button.
     */
    public EditChecklistDialog() {
    }

    public EditChecklistDialog(String name, boolean canDelete) {
        this.name = name;
        this.canDelete = canDelete;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        nameText = (EditText) getActivity().getLayoutInflater().inflate(R.layout.dialog_edit_checklist, null);
        nameText.setText(name);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle(name == null ? R.string.dlg_add_checklist : R.string.dlg_rename_checklist)
                .setView(nameText)
                .setPositiveButton(R.string.dlg_save, this)
                .setNegativeButton(R.string.dialog_cancel, null);
        if (canDelete) {
            builder.setNeutralButton(R.string.dialog_delete, this);
        }
        return builder.create();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Cancel has a null listener, so only save and delete reach here; any button but the
        // neutral one saves the edited text, which may be empty.
        if (which == DialogInterface.BUTTON_NEUTRAL) {
            ((Listener) getActivity()).onDeleteChecklist();
        } else {
            ((Listener) getActivity()).onChecklistSaved(nameText.getText().toString());
        }
    }
}
