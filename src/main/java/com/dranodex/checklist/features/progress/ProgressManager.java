package com.dranodex.checklist.features.progress;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import com.dranodex.checklist.R;
import com.dranodex.checklist.data.ChecklistDatabase;
import com.dranodex.checklist.data.ChecklistItem;

import java.sql.SQLException;
import java.util.ArrayList;

/**
 * With "notificationEnabled" on, shows the current checklist's checked and total count as a
 * progress bar on the main channel; removed once every item is checked.
 */
public class ProgressManager {

    private static final String CHANNEL = "Checklist";
    // ChecklistApp uses ids 2 and 77 under the same tag
    private static final int NOTIFICATION_ID = 3;

    private static ProgressManager instance;

    private final Context context;

    public ProgressManager(Context context) {
        this.context = context;
        instance = this;
    }

    /**
     * Recomputes the progress notification through the manager ChecklistApp created, on the main
     * thread once the current event is over, so that it reads the state the event leaves.
     */
    public static void refresh() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                instance.update();
            }
        });
    }

    void update() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        NotificationManagerCompat manager = NotificationManagerCompat.from(context);
        ArrayList<ChecklistItem> items = new ArrayList<>();
        String name = "";
        if (preferences.getBoolean("notificationEnabled", false)) {
            ChecklistDatabase db = new ChecklistDatabase(context);
            try {
                db.open();
                db.setCurrentChecklist(preferences.getInt("lastChecklistPosition", 0));
                items = db.getItems();
                name = db.getChecklistName(db.getCurrentChecklist());
                db.close();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }

        int checked = 0;
        for (ChecklistItem item : items) {
            // 1: unchecked, 0: checked
            if (item.getStatus() == 0) {
                checked++;
            }
        }
        if (checked == items.size()) {
            manager.cancel(CHANNEL, NOTIFICATION_ID);
            return;
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL)
                .setSmallIcon(R.drawable.small_white_notification_icon_2)
                .setContentTitle(name)
                .setContentText(context.getString(R.string.progress_checked, checked, items.size()))
                .setProgress(items.size(), checked, false);
        manager.notify(CHANNEL, NOTIFICATION_ID, builder.build());
    }
}
