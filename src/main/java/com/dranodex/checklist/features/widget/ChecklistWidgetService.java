/*
 * Gives the widget list a factory that, on each data change, opens a fresh database, selects the
 * checklist at the saved lastChecklistPosition and keeps its unchecked items in memory. The count,
 * the row views and the ids are then served from that list until the next reload.
 */
package com.dranodex.checklist.features.widget;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.dranodex.checklist.R;
import com.dranodex.checklist.data.ChecklistDatabase;
import com.dranodex.checklist.data.ChecklistItem;

import java.sql.SQLException;
import java.util.ArrayList;

/**
 * Feeds ChecklistWidget's list with the unchecked items of the checklist at "lastChecklistPosition".
 */
public class ChecklistWidgetService extends RemoteViewsService {

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        // The factory keeps the application context, which outlives this service.
        return new ItemsFactory(getApplicationContext());
    }

    static class ItemsFactory implements RemoteViewsFactory {

        private final Context context;
        /**
         * Starts empty so getCount gives 0 until the first load succeeds.
         */
        private ArrayList<ChecklistItem> items = new ArrayList<>();

        ItemsFactory(Context context) {
            this.context = context;
        }

        @Override
        public void onCreate() {
        }

        /** Reloads the items; runs on creation and on every notifyAppWidgetViewDataChanged. */
        @Override
        public void onDataSetChanged() {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            ChecklistDatabase db = new ChecklistDatabase(context);
            try {
                db.open();
                // The position the app saved, or 0 when none was saved.
                db.setCurrentChecklist(preferences.getInt("lastChecklistPosition", 0));
                items = db.getUncheckedItems();
                db.close();
            } catch (SQLException e) {
                // On failure the items from the previous load stay shown.
                e.printStackTrace();
            }
        }

        @Override
        public void onDestroy() {
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public RemoteViews getViewAt(int position) {
            RemoteViews row = new RemoteViews(context.getPackageName(), R.layout.widget_item);
            // toString gives the item's name.
            row.setTextViewText(R.id.widget_item_text, items.get(position).toString());
            // Filled into the list's template: opens ChecklistActivity
            row.setOnClickFillInIntent(R.id.widget_item_text, new Intent());
            return row;
        }

        @Override
        public RemoteViews getLoadingView() {
            // Null lets the host show its default loading view.
            return null;
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }

        @Override
        public long getItemId(int position) {
            // Database ids serve as the row ids.
            return items.get(position).getId();
        }

        @Override
        public boolean hasStableIds() {
            // Database ids don't change across reloads, so the host can keep rows matched to their
            // items.
            return true;
        }
    }
}
