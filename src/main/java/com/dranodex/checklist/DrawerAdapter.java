/*
 * Shows the checklists in the drawer through ArrayAdapter, whose rows display each Checklist's
 * toString, which is the checklist name.
 */
package com.dranodex.checklist;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.dranodex.checklist.data.Checklist;

import java.util.List;

/**
 * Rows of the drawer: one checklist name each.
 */
public class DrawerAdapter extends ArrayAdapter<Checklist> {

    public DrawerAdapter(Context context, int resource, int textViewResourceId, List<Checklist> objects) {
        super(context, resource, textViewResourceId, objects);
    }
}
