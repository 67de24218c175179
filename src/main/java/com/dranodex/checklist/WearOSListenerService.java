/*
 * Syncs the checklist with paired wearables through the Wear Data Layer. Incoming data items are
 * routed by path: /get only replies, /add inserts an item, and /toggle sets an item's state and
 * may reorder it. Each handled path ends by publishing an /update data item holding the current
 * checklist as JSON, its unchecked count and name. One database connection is opened in onCreate
 * for the checklist last used on the phone, shared by all events, and closed in onDestroy.
 */
package com.dranodex.checklist;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.gms.common.data.FreezableUtils;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.wearable.DataClient;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.Wearable;
import com.google.android.gms.wearable.WearableListenerService;
import com.google.gson.Gson;
import com.dranodex.checklist.data.ChecklistDatabase;
import com.dranodex.checklist.data.ChecklistItem;
import com.dranodex.checklist.features.cerberus.CerberusManager;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class WearOSListenerService extends WearableListenerService implements
        DataClient.OnDataChangedListener {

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
            // Uses the last checklist position saved in preferences, or 0 if none, so wearable
            // edits land in the list the phone last showed.
            checklistDb.setCurrentChecklist(preferences.getInt("lastChecklistPosition", 0));
        } catch (SQLException e1) {
            e1.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        Log.d("Checklist/Listener", "onDestroy");
        checklistDb.close();
        super.onDestroy();
    }

    /**
     * Always inserts at the end first and then moves it to the top when newItemBottom is false;
     * with three items, the new one goes in at index 3 and then moves to index 0.
     */
    private void addItem(String itemValue, int quantity) {
        boolean newItemBottom = preferences.getBoolean("newItemBottom", true);

        int position = checklistDb.getItems().size();
        checklistDb.addItem(position, itemValue, quantity);

        if (!newItemBottom) {
            checklistDb.moveItem(position, 0);
        }
    }

    /**
     * Stores the current time in milliseconds as a string under wearUpdate, recording when a
     * wearable last changed the data.
     */
    private void saveUpdateTime() {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("wearUpdate", Long.toString(System.currentTimeMillis()));
        editor.apply();
    }

    @Override
    public void onDataChanged(final DataEventBuffer dataEvents) {
        Log.d("Checklist/Listener", "onDataChanged!");

        // Get events
        final List<DataEvent> events = FreezableUtils.freezeIterable(dataEvents);

        for (DataEvent event : events) {
            if (event.getType() == DataEvent.TYPE_CHANGED) {
                String path = event.getDataItem().getUri().getPath();

                Log.d("Checklist/Listener", "onDataChanged: " + path);

                if(path.equals("/get")) {
                    sendChecklistUpdate();
                }

                // Items from a wearable are always added with quantity 0, and the update time is
                // saved before the new list is sent back.
                if(path.equals("/add")) {
                    final PutDataMapRequest dataMapItem = PutDataMapRequest.createFromDataMapItem(DataMapItem.fromDataItem(event.getDataItem()));
                    String itemValue = dataMapItem.getDataMap().getString("item");
                    Log.d("Checklist/Listener", "Adding new item: " + itemValue);

                    addItem(itemValue, 0);
                    saveUpdateTime();
                    sendChecklistUpdate();
                }

                // The position sent by the wearable is used directly as the database index, so
                // both sides must agree on item order; each update sent back keeps the wearable in
                // line after reordering.
                if(path.equals("/toggle")) {

                    // Assign current data map
                    final PutDataMapRequest dataMapItem = PutDataMapRequest.createFromDataMapItem(DataMapItem.fromDataItem(event.getDataItem()));

                    int position = dataMapItem.getDataMap().getInt("position");
                    int state = dataMapItem.getDataMap().getInt("state");
                    Log.d("Checklist/Listener", "Changed " + Long.toString(position) + " state to " + Integer.toString(state));

                    // Update value in database:
                    checklistDb.setItemStatus(position, state);

                    // Only state 0 can trigger a move and a Cerberus refresh. With five items and
                    // moveCheckedToBottom on, position 2 moves to index 4; an item already at
                    // index 4 stays put.
                    if(state == 0) {

                        boolean moveToBottom = preferences.getBoolean("moveCheckedToBottom", false);

                        // Move that item down if enabled
                        if(moveToBottom) {
                            int newPosition = checklistDb.getItems().size() - 1;
                            if(position != newPosition) {
                                checklistDb.moveItem(position, newPosition);
                                Log.d("Checklist/Listener", "Reordered from " + Integer.toString(position) + " to " + Integer.toString(newPosition));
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

    /**
     * Only logs the path; no message changes any data.
     */
    @Override
    public void onMessageReceived(MessageEvent messageEvent) {
        String message = "onMessageReceived: ";
        message += (messageEvent.getPath().equals("/data-item-received") ?  "/data-item-received" : "UNKNOWN");
        Log.d("Checklist/Listener", message);
    }

    public void sendChecklistUpdate() {
        // Get data
        PutDataMapRequest dataMapItem = PutDataMapRequest.create("/update");
        dataMapItem.getDataMap().putLong("timestamp", System.currentTimeMillis());

        ArrayList<ChecklistItem> checklist = checklistDb.getItems();
        Gson gson = new Gson();
        String checklistJson = gson.toJson(checklist);
        dataMapItem.getDataMap().putString("items", checklistJson);
        dataMapItem.getDataMap().putInt("unchecked", checklistDb.getUncheckedItems().size());
        String checklistName = checklistDb.getChecklistName(checklistDb.getCurrentChecklist());
        dataMapItem.getDataMap().putString("checklist", checklistName);

        Log.d("Checklist/Listener", "Checklist name: " + checklistName);
        Log.d("Checklist/Listener", checklistJson);
        // Update data
        final PutDataRequest request = dataMapItem.asPutDataRequest();
        // Urgent requests are sent to connected nodes right away instead of being batched.
        request.setUrgent();

        // Send data
        Wearable.getDataClient(getApplicationContext()).putDataItem(request).addOnSuccessListener(new OnSuccessListener<DataItem>() {
            @Override
            public void onSuccess(DataItem dataItem) {
                Log.d("Checklist/Listener", "onSuccess sending update: " + dataItem);
            }
        });
    }
}
