/*
 * Each row starts from ArrayAdapter's own getView, which inflates or reuses the row and fills the
 * text view with the item's toString. The row is then restyled from the item's state, from the
 * preferences fetched once in the constructor and read again for every row, and from the colour
 * ChecklistApp.configStore holds for the item's id.
 */
package com.dranodex.checklist;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Paint;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.dranodex.checklist.data.ChecklistItem;
import com.dranodex.checklist.features.color.ConfigItem;

import java.util.List;

/**
 * Rows of the current checklist: the name with the quantity beside it when above 0, struck through
 * when checked, smaller when checked and the "shrinkChecked" preference is on, on the item's colour.
 */
public class ItemAdapter extends ArrayAdapter<ChecklistItem> {

    private final int textViewResourceId;
    private final SharedPreferences preferences;

    public ItemAdapter(Context context, int resource, int textViewResourceId, List<ChecklistItem> objects) {
        super(context, resource, textViewResourceId, objects);
        this.textViewResourceId = textViewResourceId;
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = super.getView(position, convertView, parent);
        ChecklistItem item = getItem(position);
        TextView text = row.findViewById(textViewResourceId);
        if (item.getQuantity() > 0) {
            // Replaces the plain name, e.g. Milk with quantity 2 shows "Milk (2)"; with quantity 0
            // the name set by super.getView stays.
            text.setText(item + " (" + item.getQuantity() + ")");
        }
        // 0: checked
        boolean checked = item.getStatus() == 0;
        if (checked) {
            text.setPaintFlags(text.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        } else {
            // Recycled rows may still carry the strike of a checked item, so the flag is cleared
            // explicitly here.
            text.setPaintFlags(text.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
        }
        boolean shrink = checked && preferences.getBoolean("shrinkChecked", false);
        // Set on every row for the same reason: 12sp when shrunk, otherwise 18sp.
        text.setTextSize(TypedValue.COMPLEX_UNIT_SP, shrink ? 12 : 18);
        ConfigItem config = ChecklistApp.configStore.find(item.getId());
        // Transparent when no colour is stored, so a reused row drops a colour it showed before.
        row.setBackgroundColor(config != null ? config.color : Color.TRANSPARENT);
        return row;
    }
}
