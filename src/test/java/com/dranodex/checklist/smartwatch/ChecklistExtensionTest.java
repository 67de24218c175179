/*
 * Drives the SmartWatch extension as the host would: each action goes through
 * ChecklistExtensionReceiver, and the service intent it starts is fed to one
 * ChecklistReceiverService kept for the whole test. The control's shown lines are then read back.
 * The test expects the checklist name followed by the open items. A tap should check the first
 * open item and set the smartWatchUpdated preference, and with nothing open a tap should change
 * nothing.
 */
package com.dranodex.checklist.smartwatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.dranodex.checklist.data.ChecklistDatabase;
import com.sonyericsson.extras.liveware.extension.util.ExtensionService;

import androidx.work.impl.WorkManagerImpl;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ChecklistExtensionTest {
    @After
    public void resetWorkManager() {
        WorkManagerImpl.setDelegate(null);
    }


    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Null until the first host() call, then reused, so a tap reaches the control made by the
     * earlier start.
     */
    private ServiceController<ChecklistReceiverService> service;

    /** Runs the host's intent through the receiver and service; returns the screen. */
    private List<String> host(String action) {
        Intent intent = new Intent(action).putExtra(ExtensionService.EXTRA_HOST_PACKAGE, "host");
        new ChecklistExtensionReceiver().onReceive(app, intent);
        Intent started = shadowOf(app).getNextStartedService();
        if (service == null) {
            service = Robolectric.buildService(ChecklistReceiverService.class, started).create();
        }
        // Runs onStartCommand with flags 0 and start id 1.
        service.withIntent(started).startCommand(0, 1);
        return service.get().getControlExtension().getShownLines();
    }

    @Test
    public void watchShowsOpenItemsAndTapChecksFirst() throws Exception {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(app);
        ChecklistDatabase db = new ChecklistDatabase(app);
        db.open();
        String name = db.getChecklistName(0);
        db.addItem(0, "milk", 1);
        db.addItem(1, "eggs", 1);
        db.addItem(2, "bread", 1);
        // Marks milk done, so the watch lists eggs then bread.
        db.setItemStatus(0, 0);

        assertEquals(Arrays.asList(name, "eggs", "bread"), host(ExtensionService.ACTION_START));
        assertEquals(Arrays.asList(name, "bread"), host(ExtensionService.ACTION_TAP));
        // Index 1 is eggs, the first open item, now done by the tap.
        assertEquals(0, db.getItems().get(1).getStatus());
        assertTrue(preferences.getBoolean("smartWatchUpdated", false));

        // No item open: only the name shows, a tap changes nothing.
        db.setItemStatus(2, 0);
        // Cleared so the assert below shows whether a tap on an empty list sets it again.
        preferences.edit().putBoolean("smartWatchUpdated", false).apply();
        assertEquals(Arrays.asList(name), host(ExtensionService.ACTION_START));
        assertEquals(Arrays.asList(name), host(ExtensionService.ACTION_TAP));
        assertEquals(0, db.getUncheckedItems().size());
        assertFalse(preferences.getBoolean("smartWatchUpdated", false));
        db.close();
    }
}
