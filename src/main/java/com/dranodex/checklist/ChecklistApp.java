/*
 * Sets up process-wide state when the app starts and holds it in static fields that the other
 * static methods here read and change. onCreate runs in a fixed order: preferences and config
 * first, then notification channels, then a one-off notification of the first checklist's
 * unchecked items, then background work scheduling, recurring-task loading and a calendar-change
 * receiver. Recurring tasks live in one shared list that is stored as JSON in default preferences
 * under one key. An in-memory log text is kept alongside logcat output. A separate method posts a
 * promotional notification.
 */
package com.dranodex.checklist;

import android.Manifest;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.util.Log;

import androidx.work.Configuration;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.google.gson.Gson;
import com.dranodex.checklist.data.ChecklistDatabase;
import com.dranodex.checklist.data.ChecklistItem;
import com.dranodex.checklist.features.cerberus.CerberusManager;
import com.dranodex.checklist.features.cerberus.CerberusWorker;
import com.dranodex.checklist.features.color.ConfigStore;
import com.dranodex.checklist.features.progress.ProgressManager;
import com.dranodex.checklist.features.recurring.RecurringTask;
import com.dranodex.checklist.features.recurring.RecurringWorker;
import com.dranodex.checklist.features.widget.CalendarChangesReceiver;
import com.dranodex.checklist.features.widget.ChecklistWidget;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

/**
 * Every static method below uses appContext, preferences or workManager, so each one needs
 * onCreate to have run first.
 */
public class ChecklistApp extends Application {

    private static final String TAG = "ChecklistApp";
    private static final String MAIN_CHANNEL = "Checklist";
    private static final String RECURRING_TASKS = "RECURRING_TASKS";
    private static final String cerberusChannelId = "CERBERUS";

    public static String defaultImageUriKey = "default_image_uri";

    /**
     * Shared list that saveRecurringTask, removeRecurringTask and findRecurringTask edit in place;
     * every change is written back whole through saveRecurringTasks.
     */
    public static ArrayList<RecurringTask> recurringTasks = new ArrayList<>();

    static SharedPreferences preferences;
    private CerberusManager cerberusManager;
    public static ProgressManager progressManager;
    private static WorkManager workManager;
    /**
     * Kept so that cancelCerberusWork can cancel only the Cerberus request and leave the hourly
     * recurring request running.
     */
    private static UUID cerberusRequestId;

    public static ArrayList<String> messages;
    /**
     * Stays false unless onCreate finds READ_CALENDAR granted; the receiver is registered only
     * when it is true.
     */
    public static boolean calendarAccess;

    public static String logText = "";

    static Context appContext;
    public static ConfigStore configStore;

    // runs when app is created
    @Override
    public void onCreate() {
        super.onCreate();

        // appContext and preferences have to be set before showNotification below, which reads
        // both.
        appContext = getApplicationContext();
        preferences = PreferenceManager.getDefaultSharedPreferences(appContext);
        configStore = new ConfigStore(appContext);

        // Register channel
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // Channel creation needs API 26 or later; the same ids are passed to the notification
            // builders, so the channel and builder ids must match.
            NotificationChannel channel = new NotificationChannel(ChecklistApp.MAIN_CHANNEL,"Checklist notifications", NotificationManager.IMPORTANCE_HIGH);
            channel.setDescription("Channel for Checklist");

            NotificationChannel cerberus = new NotificationChannel(cerberusChannelId, "Cerberus channel", NotificationManager.IMPORTANCE_HIGH);
            cerberus.setDescription("Channel for Checklist Cerberus");

            NotificationManager manager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(channel);
            manager.createNotificationChannel(cerberus);
        }

        ChecklistDatabase db = new ChecklistDatabase(appContext);
        try {
            db.open();

            // Checklist 0 is made current before reading its name, so the startup notification
            // always shows the first checklist. If open throws, the stack trace is printed and
            // startup goes on without the notification and without closing the database.
            db.setCurrentChecklist(0);

            ArrayList<ChecklistItem> checklistItems = db.getUncheckedItems();
            String currentChecklistName = db.getChecklistName(db.getCurrentChecklist());
            showNotification(checklistItems, currentChecklistName);

            db.close();
        } catch (SQLException e1) {
            e1.printStackTrace();
        }

        cerberusManager = new CerberusManager(appContext);
        progressManager = new ProgressManager(appContext);

        // initialize has to run before getInstance, and only once per process.
        WorkManager.initialize(this, new Configuration.Builder().build());
        workManager = WorkManager.getInstance();

        // Before enqueue recurringWorker, cancel previous workers
        workManager.cancelAllWork();
        Log.e(TAG, "cancelAllWork()");

        PeriodicWorkRequest recurringRequest = new PeriodicWorkRequest.Builder(RecurringWorker.class, 60, TimeUnit.MINUTES).build();
        workManager.enqueue(recurringRequest);

        //Loading recurring data
        loadRecurringTasks();

        enqueueCerberusWork();

        messages = new ArrayList<String>();

        // Check permission for calendar access
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CALENDAR) != PackageManager.PERMISSION_GRANTED) {
            // Permission is not granted
            log(TAG, "Permission READ_CALENDAR NOT GRANTED.");
        }
        else {
            log(TAG, "Permission READ_CALENDAR granted.");
            calendarAccess = true;
        }

        // The filter matches provider-change broadcasts for content URIs under the calendar
        // authority, so CalendarChangesReceiver hears calendar edits while this process is alive.
        if (calendarAccess) {
            Log.d(TAG, "Registering CalendarChangesReceiver..");
            IntentFilter filter = new IntentFilter();
            filter.addAction("android.intent.action.PROVIDER_CHANGED");
            filter.addDataScheme("content");
            filter.addDataAuthority("com.android.calendar", null);
            BroadcastReceiver receiver = new CalendarChangesReceiver();
            registerReceiver(receiver, filter);
        } else {
            Log.e(TAG, "Access to calendar is not granted. Skipped registering receiver.");
        }
    }

    /**
     * Each call makes a fresh 60-minute periodic request and replaces the stored id, so calling it
     * twice without cancelling leaves two Cerberus requests queued with only the second one
     * cancellable.
     */
    public static void enqueueCerberusWork() {
        PeriodicWorkRequest cerberusWork = new PeriodicWorkRequest.Builder(CerberusWorker.class, 60, TimeUnit.MINUTES).build();
        cerberusRequestId = cerberusWork.getId();
        workManager.enqueue(cerberusWork);
        log(TAG, "Enqueued Cerberus work request with id " + cerberusRequestId.toString());
    }

    public static void cancelCerberusWork() {
        workManager.cancelWorkById(cerberusRequestId);
        log(TAG, "Cancelled Cerberus work request with id " + cerberusRequestId.toString());
    }

    /**
     * Tells every placed ChecklistWidget instance that its list view data changed so the widget
     * reloads it; any exception is logged instead of being thrown to the caller.
     */
    public static void refreshWidget() {
        try {
            // Refresh widget
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(appContext);
            int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(appContext, ChecklistWidget.class));
            appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetIds, R.id.widget_lv_id);
            Log.d(TAG, "Widget should be updated.");
        } catch (Exception e) {
            Log.e(TAG, "Failed to update widget! " + e.getMessage());
        }
    }

    /**
     * Serialises the whole list with Gson; an empty list is stored as an empty string instead of
     * "[]".
     */
    static void saveRecurringTasks() {
        SharedPreferences.Editor editor = preferences.edit();

        if (recurringTasks.size() > 0) {
            Gson gson = new Gson();
            String json = gson.toJson(recurringTasks);
            editor.putString(RECURRING_TASKS, json);

            log(TAG, "JSON: " + json);
        } else {
            log(TAG, "Storing an empty recurringTasks list to Preferences..");
            editor.putString(RECURRING_TASKS, "");

        }

        editor.apply();
    }

    /**
     * The load replaces the shared list with the parsed one. Gson returns null for empty input,
     * which is what saveRecurringTasks writes for an empty list; that null, and a failed parse
     * that leaves a previous null, end in a fresh empty list, so callers never see null after
     * this.
     */
    private static void loadRecurringTasks() {

        if (preferences.contains(RECURRING_TASKS)) {
            try {
                Gson gson = new Gson();
                recurringTasks = gson.fromJson(preferences.getString(RECURRING_TASKS, ""), new com.google.gson.reflect.TypeToken<List<RecurringTask>>(){}.getType());
            } catch (Exception e) {
                log(TAG, "Failed to get recurring tasks from Json: " + e.toString());
            }
        } else {
            log(TAG, "mPreferences doesn't contain RECURRING_TASKS");
        }

        if (recurringTasks == null)
            recurringTasks = new ArrayList<>();
    }

    /**
     * Upsert keyed by itemId: the first task with a matching id only has its data field replaced,
     * and other fields of the stored task are kept; with no match the new task is appended. Both
     * paths save the whole list straight away.
     */
    static void saveRecurringTask(RecurringTask newRecurringTask) {
        if (recurringTasks == null)
            loadRecurringTasks();

        if (recurringTasks.size() > 0) {

            for (RecurringTask recurringTask : recurringTasks) {
                if (recurringTask.itemId == newRecurringTask.itemId) {
                    recurringTask.data = newRecurringTask.data;
                    saveRecurringTasks();
                    return;
                }
            }

        }
        recurringTasks.add(newRecurringTask);
        saveRecurringTasks();
    }

    static boolean removeRecurringTask(long id) {
        if (recurringTasks == null)
            loadRecurringTasks();

        RecurringTask recurringToDeleted = null;

        if (recurringTasks.size() > 0) {

            // The loop does not stop at a match, so with duplicate itemIds the last matching task
            // is the one removed and any others stay.
            for (RecurringTask recurringTask : recurringTasks) {
                if (recurringTask.itemId == id) {
                    recurringToDeleted = recurringTask;
                }
            }

        }

        if (recurringToDeleted != null) {
            recurringTasks.remove(recurringToDeleted);
            saveRecurringTasks();
            return true;
        }
            return false;
    }

    /**
     * Returns the stored object itself, not a copy, so changes to it show in the shared list but
     * reach preferences only on the next save.
     */
    static RecurringTask findRecurringTask(long id) {
        if (recurringTasks == null)
            loadRecurringTasks();

        if (recurringTasks.size() > 0) {

            for (RecurringTask recurringTask : recurringTasks) {
                if (recurringTask.itemId == id) {
                    return recurringTask;
                }
            }

        }

        return null;
    }

    /**
     * Each call adds one line such as "14:05:09 ChecklistApp message" to logText and also writes
     * it to logcat at debug level.
     */
    public static void log(String tag, String message) {
        SimpleDateFormat formatter = new SimpleDateFormat("HH:mm:ss");
        String date = formatter.format(Calendar.getInstance().getTime());
        logText += "\n" + date + " " + tag + " " + message;
        Log.d(tag, message);

        // Keep the in-memory log bounded
        if (logText.length() > 25000)
            logText = logText.substring(5000);
    }

    /**
     * Nothing is shown unless the notificationEnabled preference is true (default false) and the
     * list has at least one item. With one item it becomes the title and there is no body text;
     * with two or more the first is the title and the second the body, and later items are not
     * shown.
     */
    static void showNotification(ArrayList<ChecklistItem> checklist, String currentChecklistName) {
        if (!preferences.getBoolean("notificationEnabled", false))
            return;

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(appContext, MAIN_CHANNEL);
        mBuilder.setSmallIcon(R.drawable.small_white_notification_icon_2);
        mBuilder.setColor(appContext.getResources().getColor(R.color.red_material_color));
        Bitmap logo = BitmapFactory.decodeResource(appContext.getResources(), R.drawable.logo);
        mBuilder.setLargeIcon(logo);

        String firstItem = "";
        String secondItem = "";
        if (checklist.size() <= 1) {
            if (checklist.size() == 1) {
                firstItem = checklist.get(0).toString();
            } else {
                return;
            }
        } else {
            firstItem = checklist.get(0).toString();
            secondItem = checklist.get(1).toString();
        }

        if (secondItem.length() > 0)
            mBuilder.setContentText(secondItem);


        mBuilder.setContentTitle(firstItem);
        mBuilder.setSubText(currentChecklistName);
        mBuilder.setStyle(new NotificationCompat.BigTextStyle());
        // Minimum priority only affects devices below API 26; there the channel's high importance
        // is used instead.
        mBuilder.setPriority(NotificationCompat.PRIORITY_MIN);

        mBuilder.setAutoCancel(true);

        // Creates an Intent for the Activity
        Intent notifyIntent =
                new Intent(appContext, ChecklistActivity.class);

        // Sets the PendingIntent into the notification
        mBuilder.setContentIntent(
                PendingIntent.getActivity(
                        appContext,
                        0,
                        notifyIntent,
                        0
                )
        );

        NotificationManagerCompat mNotifyMgr =
                NotificationManagerCompat.from(appContext);

        // Tag MAIN_CHANNEL with id 2 means each new call replaces the previous checklist
        // notification instead of adding another.
        mNotifyMgr.notify(MAIN_CHANNEL, 2, mBuilder.build());
    }

    /**
     * Builds a promotion notification whose tap opens an app store details page for PACKAGE_NAME.
     * The big-picture style set after the big-text style replaces it, so only the picture style is
     * used.
     */
    static void showRocketReplyPromo() {
        String PACKAGE_NAME = "com.example.reply";
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(appContext, MAIN_CHANNEL);
        mBuilder.setSmallIcon(R.drawable.small_white_notification_icon_2);
        mBuilder.setColor(appContext.getResources().getColor(R.color.red_material_color));
        Bitmap logo = BitmapFactory.decodeResource(appContext.getResources(), R.drawable.rocket_reply_logo);
        mBuilder.setLargeIcon(logo);
        mBuilder.setContentTitle(appContext.getString(R.string.rocket_reply_promo_title));
        mBuilder.setContentText(appContext.getString(R.string.rocket_reply_promo_text));
        mBuilder.setStyle(new NotificationCompat.BigTextStyle());
        mBuilder.setAutoCancel(true);

        NotificationCompat.BigPictureStyle bigPicture = new NotificationCompat.BigPictureStyle()
                .bigLargeIcon(BitmapFactory.decodeResource(appContext.getResources(), R.drawable.rocket_reply_logo))
                .bigPicture(BitmapFactory.decodeResource(appContext.getResources(), R.drawable.rocket_reply_banner))
                .setBigContentTitle(appContext.getString(R.string.rocket_reply_promo_title))
                .setSummaryText(appContext.getString(R.string.rocket_reply_promo_text));

        mBuilder.setStyle(bigPicture);

        Intent notifyIntent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://play.google.com/store/apps/details?id=" + PACKAGE_NAME));

        // Sets the PendingIntent into the notification
        mBuilder.setContentIntent(
                PendingIntent.getActivity(
                        appContext,
                        0,
                        notifyIntent,
                        0
                )
        );

        NotificationManagerCompat mNotifyMgr =
                NotificationManagerCompat.from(appContext);

        // Id 77 with the same tag keeps this notification separate from the checklist one, which
        // uses id 2.
        mNotifyMgr.notify(MAIN_CHANNEL, 77, mBuilder.build());
    }
}
