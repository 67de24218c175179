package com.dranodex.checklist.features.widget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dranodex.checklist.ChecklistApp;

/**
 * Registered by ChecklistApp for calendar provider changes; refreshes the widget.
 */
public class CalendarChangesReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        ChecklistApp.refreshWidget();
    }
}
