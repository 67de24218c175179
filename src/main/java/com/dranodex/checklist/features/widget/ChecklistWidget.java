/*
 * Binds each widget instance's list to ChecklistWidgetService, which supplies the rows, and gives
 * the list one pending intent template to ChecklistActivity that each row's fill-in intent
 * completes.
 */
package com.dranodex.checklist.features.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.dranodex.checklist.ChecklistActivity;
import com.dranodex.checklist.R;

/**
 * Home-screen widget listing the unchecked items of the checklist last selected; a tap opens the app.
 */
public class ChecklistWidget extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        for (int appWidgetId : appWidgetIds) {
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_layout);
            // The service's factory produces the rows; this only points the list at it.
            views.setRemoteAdapter(R.id.widget_lv_id, new Intent(context, ChecklistWidgetService.class));
            // Row taps merge their fill-in intent into this template, so every row opens
            // ChecklistActivity.
            views.setPendingIntentTemplate(R.id.widget_lv_id,
                    PendingIntent.getActivity(context, 0, new Intent(context, ChecklistActivity.class), 0));
            appWidgetManager.updateAppWidget(appWidgetId, views);
        }
    }
}
