/*
 * Lets the user edit the text to import and pick the target checklist from a spinner of checklist
 * names, preselected at currentPosition. On the import button, onClick passes the chosen spinner
 * index and the edited text to the host activity, which must implement Listener; cancel only
 * dismisses.
 */
package com.dranodex.checklist.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import com.dranodex.checklist.R;

import java.util.ArrayList;

/**
 * Imports lines of text as items into a chosen checklist.
 */
public class ImportItemsDialog extends BaseDialog implements DialogInterface.OnClickListener {

    public interface Listener {
        void onItemsImported(int position, String text);
    }

    private ArrayList<String> checklistNames;
    private int currentPosition;
    private String text;
    private View view;

    /**
     * currentPosition must be a valid index into checklistNames, since it becomes the spinner's
     * initial selection.
     */
    public ImportItemsDialog(ArrayList<String> checklistNames, int currentPosition, String text) {
        this.checklistNames = checklistNames;
        this.currentPosition = currentPosition;
        this.text = text;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        view = getActivity().getLayoutInflater().inflate(R.layout.dialog_import_items, null);
        ((EditText) view.findViewById(R.id.import_text)).setText(text);
        Spinner target = view.findViewById(R.id.import_target);
        // The spinner's positions follow checklistNames, so the index later passed to
        // onItemsImported is a position in that list.
        target.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, checklistNames));
        target.setSelection(currentPosition);
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.menu_import)
                .setView(view)
                .setPositiveButton(R.string.dlg_import, this)
                .setNegativeButton(R.string.dialog_cancel, null)
                .create();
    }

    /**
     * Only the positive button has this listener, so every call here is an import.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        ((Listener) getActivity()).onItemsImported(
                ((Spinner) view.findViewById(R.id.import_target)).getSelectedItemPosition(),
                ((EditText) view.findViewById(R.id.import_text)).getText().toString());
    }
}
