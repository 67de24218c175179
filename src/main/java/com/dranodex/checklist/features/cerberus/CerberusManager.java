package com.dranodex.checklist.features.cerberus;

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
 * The Cerberus reminder: with the "cerberos_pref" setting on, a notification on the CERBERUS channel
 * tells how many items of the current checklist are still open and names the first one.
 */
public class CerberusManager {

    private static final String CHANNEL = "CERBERUS";
    private static final int NOTIFICATION_ID = 1;

    private static CerberusManager instance;

    private final Context context;

    public CerberusManager(Context context) {
        this.context = context;
        instance = this;
    }

    /**
     * Recomputes the reminder through the manager ChecklistApp created, on the main thread once the
     * current event is over, so that it reads the state the event leaves.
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
        ArrayList<ChecklistItem> openItems = new ArrayList<>();
        if (preferences.getBoolean("cerberos_pref", false)) {
            ChecklistDatabase db = new ChecklistDatabase(context);
            try {
                db.open();
                db.setCurrentChecklist(preferences.getInt("lastChecklistPosition", 0));
                openItems = db.getUncheckedItems();
                db.close();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }

        if (openItems.isEmpty()) {
            manager.cancel(CHANNEL, NOTIFICATION_ID);
            return;
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL)
                .setSmallIcon(R.drawable.small_white_notification_icon_2)
                .setContentTitle(context.getString(R.string.cerberus_open_items, openItems.size()))
                .setContentText(openItems.get(0).toString());
        manager.notify(CHANNEL, NOTIFICATION_ID, builder.build());
    }
}
