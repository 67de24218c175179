/*
 * Forwards each broadcast it receives to the checklist extension service by retargeting the
 * intent, so the service does all the handling.
 */
package com.dranodex.checklist.smartwatch;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ChecklistExtensionReceiver extends BroadcastReceiver {

    public ChecklistExtensionReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Only the target component changes; the action and extras stay as sent.
        intent.setClass(context, ChecklistReceiverService.class);
        context.startService(intent);
    }

}
