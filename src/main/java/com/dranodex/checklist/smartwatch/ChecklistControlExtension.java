/*
 * Drives a SmartWatch control: on resume and on each tap it opens the checklist database and
 * selects the checklist whose position is stored under lastChecklistPosition (0 when none is
 * stored). It then shows that checklist's name followed by its unchecked items. Before showing, a
 * tap sets status 0 on the first unchecked item and raises the smartWatchUpdated preference flag.
 * The database is opened and closed within each call, so no state is kept between calls.
 */
package com.dranodex.checklist.smartwatch;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.dranodex.checklist.data.ChecklistDatabase;
import com.dranodex.checklist.data.ChecklistItem;
import com.sonyericsson.extras.liveware.extension.util.control.ControlExtension;

import java.sql.SQLException;
import java.util.ArrayList;

/** Shows the current checklist's unchecked items on the SmartWatch; a tap checks the first of them. */
public class ChecklistControlExtension extends ControlExtension {

    public ChecklistControlExtension(Context context, String hostAppPackageName) {
        super(context, hostAppPackageName);
    }

    @Override
    public void onResume() {
        showChecklist(false);
    }

    @Override
    public void onTap() {
        showChecklist(true);
    }

    /** Shows the checklist's name and unchecked items; with checkFirst the first of them is checked first. */
    private void showChecklist(boolean checkFirst) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        ChecklistDatabase database = new ChecklistDatabase(mContext);
        try {
            database.open();
            database.setCurrentChecklist(preferences.getInt("lastChecklistPosition", 0));
            ArrayList<ChecklistItem> items = database.getUncheckedItems();
            if (checkFirst && !items.isEmpty()) {
                Log.d("Checklist/SmartWatch", "Tap checked " + items.get(0));
                // remove(0) both returns the item whose position is written and drops it from the
                // list, so that item is left out of the lines shown below.
                database.setItemStatus(items.remove(0).getPosition(), 0);
                // The phone's list reads this and refreshes.
                preferences.edit().putBoolean("smartWatchUpdated", true).apply();
            }
            ArrayList<String> lines = new ArrayList<>();
            // The first line is always the checklist name; with no unchecked items it is the only
            // line.
            lines.add(database.getChecklistName(database.getCurrentChecklist()));
            for (ChecklistItem item : items) {
                lines.add(item.toString());
            }
            showLines(lines);
            database.close();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }
}
