/*
 * Robolectric test of the phone's listener for watch messages: it answers /get, /add and /toggle
 * with an /update carrying the checklist name and unchecked count, and stops reacting once
 * destroyed. It reuses MainWearActivityTest's recording listener, and the lastChecklistPosition
 * preference picks which checklist is served.
 */
package com.dranodex.checklist;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.dranodex.checklist.data.ChecklistDatabase;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.Wearable;

import androidx.work.impl.WorkManagerImpl;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WearOSListenerServiceTest {
    @After
    public void resetWorkManager() {
        WorkManagerImpl.setDelegate(null);
    }

    private final Context app = RuntimeEnvironment.getApplication();
    private List<DataMapItem> sent;

    /** Puts a watch request and returns the service's /update answer. */
    private DataMap send(String path, String item, int position, int state) {
        PutDataMapRequest request = PutDataMapRequest.create(path);
        request.getDataMap().putString("item", item);
        request.getDataMap().putInt("position", position);
        request.getDataMap().putInt("state", state);
        Wearable.getDataClient(app).putDataItem(request.asPutDataRequest());
        ShadowLooper.idleMainLooper();
        return MainWearActivityTest.last(sent, "/update");
    }

    @Test
    public void answersGetAddAndToggleWithUpdates() throws Exception {
        sent = MainWearActivityTest.listen();
        ChecklistDatabase db = new ChecklistDatabase(app);
        db.open();
        db.addChecklist("Work", 1);
        db.setCurrentChecklist(1);
        db.addItem(0, "A", 0);
        db.addItem(1, "B", 0);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // Checklist 1, "Work", is served, and checked items are moved to the end.
        prefs.edit().putInt("lastChecklistPosition", 1).putBoolean("moveCheckedToBottom", true).commit();
        ServiceController<WearOSListenerService> service = Robolectric.buildService(WearOSListenerService.class).create();

        DataMap answer = send("/get", null, 0, 0);
        assertEquals("Work", answer.getString("checklist"));
        assertEquals(2, answer.getInt("unchecked"));

        // By default new items are appended.
        send("/add", "C", 0, 0);
        assertEquals("[A, B, C]", db.getItems().toString());
        prefs.edit().putBoolean("newItemBottom", false).commit();
        // With newItemBottom off, D goes first and the count rises to 4.
        assertEquals(4, send("/add", "D", 0, 0).getInt("unchecked"));
        assertEquals("[D, A, B, C]", db.getItems().toString());

        // Toggling position 0 with state 0 lowers the count to 3 and moves D to the end, as
        // moveCheckedToBottom asks.
        assertEquals(3, send("/toggle", null, 0, 0).getInt("unchecked"));
        assertEquals("[A, B, C, D]", db.getItems().toString());
        // State 1 on position 3, where D now is, brings the count back to 4.
        assertEquals(4, send("/toggle", null, 3, 1).getInt("unchecked"));

        // After destroy the service no longer reacts, so the add of E leaves the items unchanged.
        service.destroy();
        PutDataMapRequest add = PutDataMapRequest.create("/add");
        add.getDataMap().putString("item", "E");
        Wearable.getDataClient(app).putDataItem(add.asPutDataRequest());
        ShadowLooper.idleMainLooper();
        assertEquals("[A, B, C, D]", db.getItems().toString());
    }
}
