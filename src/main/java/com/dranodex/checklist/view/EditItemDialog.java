/*
 * Fills an inflated form with an item's name, quantity, recurring flag and colour when a name is
 * given, and leaves it blank for adding otherwise. On save, onClick reads every field back and
 * hands them to the host activity's Listener, turning the colour spinner's position into a
 * ConfigItem.
 */
package com.dranodex.checklist.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;

import com.dranodex.checklist.R;
import com.dranodex.checklist.features.color.ConfigItem;

/**
 * Adds an item or edits one: name, quantity, recurring and colour.
 */
public class EditItemDialog extends BaseDialog implements DialogInterface.OnClickListener {

    public interface Listener {
        void onItemSaved(String name, int quantity, boolean recurring, ConfigItem configItem);
    }

    // The colours offered after "no colour", light enough to keep the text readable
    static final int[] COLORS = {0xFFFFCDD2, 0xFFC8E6C9, 0xFFBBDEFB, 0xFFFFF9C4};

    private String name;
    private int quantity;
    private boolean isRecurring;
    private ConfigItem config;
    private View view;

    public EditItemDialog() {
    }

    public EditItemDialog(String name, int quantity, boolean isRecurring, ConfigItem config) {
        this.name = name;
        this.quantity = quantity;
        this.isRecurring = isRecurring;
        this.config = config;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        view = getActivity().getLayoutInflater().inflate(R.layout.dialog_edit_item, null);
        // Only an existing item (non-null name) prefills the form; a quantity of 0 or less shows
        // as empty text.
        if (name != null) {
            ((EditText) view.findViewById(R.id.item_name)).setText(name);
            ((EditText) view.findViewById(R.id.item_quantity)).setText(quantity > 0 ? String.valueOf(quantity) : "");
            ((Switch) view.findViewById(R.id.item_recurring)).setChecked(isRecurring);
            // Spinner position 0 stands for no colour, so COLORS[i] sits at position i+1; a colour
            // not in COLORS leaves the spinner at 0, and a null config skips the loop.
            for (int i = 0; config != null && i < COLORS.length; i++) {
                if (COLORS[i] == config.color) {
                    ((Spinner) view.findViewById(R.id.item_color)).setSelection(i + 1);
                }
            }
        }
        return new AlertDialog.Builder(getActivity())
                .setTitle(name == null ? R.string.dlg_add_item : R.string.dlg_edit_item)
                .setView(view)
                .setPositiveButton(R.string.dlg_save, this)
                .setNegativeButton(R.string.dialog_cancel, null)
                .create();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Empty quantity text is passed on as 0.
        String quantityText = ((EditText) view.findViewById(R.id.item_quantity)).getText().toString();
        // Position back to colour: 0 gives a transparent ConfigItem when the item had a config, so
        // its colour is cleared, or null when it had none; position 2, for example, gives
        // COLORS[1].
        int color = ((Spinner) view.findViewById(R.id.item_color)).getSelectedItemPosition();
        ((Listener) getActivity()).onItemSaved(
                ((EditText) view.findViewById(R.id.item_name)).getText().toString(),
                quantityText.isEmpty() ? 0 : Integer.parseInt(quantityText),
                ((Switch) view.findViewById(R.id.item_recurring)).isChecked(),
                color == 0 ? (config == null ? null : new ConfigItem(0, Color.TRANSPARENT))
                        : new ConfigItem(0, COLORS[color - 1]));
    }
}
