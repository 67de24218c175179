package com.dranodex.checklist;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.gms.wearable.g;
import com.google.android.gms.wearable.h;
import com.google.android.gms.wearable.i;
import com.google.android.gms.wearable.j;
import com.google.android.gms.wearable.o;
import com.google.android.gms.wearable.r;
import com.google.android.gms.wearable.s;
import com.google.android.gms.wearable.t;
import com.google.android.gms.wearable.u;
import com.google.b.e;
import com.dranodex.checklist.data.ChecklistDatabase;
import com.dranodex.checklist.data.ChecklistItem;
import com.dranodex.checklist.features.cerberus.CerberusManager;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Answers watch data events on /get, /add and /toggle and replies with the whole current checklist
 * on /update.
 */
public class WearOSListenerService extends u implements
        g.a {

    private Context appContext;
    private ChecklistDatabase checklistDb;
    private SharedPreferences preferences;

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d("Checklist/Listener", "onCreate");

        appContext = getApplicationContext();
        preferences = PreferenceManager.getDefaultSharedPreferences(appContext);

        // Load tasks from database:
        checklistDb = new ChecklistDatabase(appContext);
        try {
            checklistDb.open();
            // Reopens the checklist last chosen on the phone, falling back to the first.
            checklistDb.selectChecklist(preferences.getInt("lastChecklistPosition", 0));
        } catch (SQLException e1) {
            e1.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        Log.d("Checklist/Listener", "onDestroy");
    }

    /**
     * Inserts at index = current row count, i.e. the bottom; when "newItemBottom" is off it is
     * then moved to the top. With 3 rows the item goes to 3, then to 0.
     */
    private void addItem(String itemValue, int itemState) {
        boolean newItemBottom = preferences.getBoolean("newItemBottom", true);

        int currentChecklistPosition = checklistDb.getRows().size();
        checklistDb.insertItem(currentChecklistPosition, itemValue, itemState);

        if (!preferences.getBoolean("newItemBottom", true)) {
            checklistDb.moveItem(currentChecklistPosition, 0);
        }
    }

    private void saveUpdateTime() {
        SharedPreferences.Editor editor = preferences.edit();
        // Stored as a decimal string of epoch milliseconds, not a long; readers must parse it.
        editor.putString("wearUpdate", Long.toString(System.currentTimeMillis()));
        editor.apply();
    }

    @Override
    public void a(final i dataEvents) {
        Log.d("Checklist/Listener", "onDataChanged!");

        // Get events
        final List<h> events = com.google.android.gms.common.data.g.a(dataEvents);

        for (h event : events) {
            final int eventType = event.c();
            // 1: data item changed
            if (eventType == 1) {
                String path = event.b().b().getPath();

                Log.d("Checklist/Listener", "onDataChanged: " + path);

                // Paths are compared exactly; each event matches at most one of the branches.
                if(path.equals("/get")) {
                    sendChecklistUpdate();
                }

                if(path.equals("/add")) {
                    final r dataMapItem = r.a(com.google.android.gms.wearable.m.a(event.b()));
                    String itemValue = dataMapItem.a().c("item");
                    Log.d("Checklist/Listener", "Adding new item: " + itemValue);

                    addItem(itemValue, 0);
                    saveUpdateTime();
                    sendChecklistUpdate();
                }

                if(path.equals("/toggle")) {

                    // Assign current data map
                    final r dataMapItem = r.a(com.google.android.gms.wearable.m.a(event.b()));

                    int spinnerPosition = dataMapItem.a().b("position");
                    int spinnerState = dataMapItem.a().b("state");
                    String log = "Changed " + Long.toString(spinnerPosition) + " state to " + Integer.toString(spinnerState);
                    Log.d("Checklist/Listener", log);

                    // Update value in database:
                    checklistDb.setItemState(spinnerPosition, spinnerState);

                    // Only state 0 triggers the optional reorder and the Cerberus refresh.
                    if(spinnerState == 0) {

                        boolean moveToBottom = preferences.getBoolean("moveCheckedToBottom", false);

                        // Move that item down if enabled
                        if(moveToBottom) {
                            // Last index of the list, e.g. 4 when there are 5 rows; no move if the
                            // item is already there.
                            int newPosition = checklistDb.getRows().size() - 1;
                            if(spinnerPosition != newPosition) {
                                checklistDb.moveItem(spinnerPosition, newPosition);
                                Log.d("Checklist/Listener", "Reordered from " + Integer.toString(spinnerPosition) + " to " + Integer.toString(newPosition));
                            }
                        }

                        CerberusManager.refresh();
                    }

                    // Send changes for all wearables
                    sendChecklistUpdate();

                    // Save last update for sync control
                    saveUpdateTime();
                }
            }
            else
                Log.d("Checklist/Listener", "Event type is not TYPE_CHANGED!");
        }
    }

    @Override
    public void a(o messageEvent) {
        String message = "onMessageReceived: ";
        message += (messageEvent.a().equals("/data-item-received") ?  "/data-item-received" : "UNKNOWN");
        Log.d("Checklist/Listener", message);
    }

    public void sendChecklistUpdate() {
        // Get data
        r dataMapItem = r.a("/update");
        // The timestamp makes every payload differ from the previous one, even when the items are
        // unchanged.
        dataMapItem.a().a("timestamp", System.currentTimeMillis());

        ArrayList<ChecklistItem> checklist = checklistDb.getItems();
        e gson = new e();
        String checklistJson = gson.a(checklist);
        dataMapItem.a().a("items", checklistJson);
        // Items travel as one JSON string, with the unchecked count and list name as separate
        // fields.
        dataMapItem.a().a("unchecked", checklistDb.getUncheckedItems().size());
        String checklistName = checklistDb.getChecklistName(checklistDb.getLastChecklistId());
        dataMapItem.a().a("checklist", checklistName);

        Log.d("Checklist/Listener", "Checklist name: " + checklistName);
        Log.d("Checklist/Listener", checklistJson);
        // Update data
        final s request = dataMapItem.b();
        request.e();

        // Send data
        t.a(getApplicationContext()).a(request).a(new com.google.android.gms.d.a<j>() {
            @Override
            public void a(j dataItem) {
                Log.d("Checklist/Listener", "onSuccess sending update: " + dataItem);
            }
        });
    }
}
