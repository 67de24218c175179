/*
 * Robolectric tests of the application object's startup and background work: notification
 * channels, the two periodic workers, the unchecked-items and progress notifications, stored
 * recurring tasks and the home-screen widget. Every test uses the one application instance, and
 * restart() runs its onCreate again to mimic a launch over the same preferences and database.
 * Workers run synchronously through run(), while settle() drains work that WorkManager started on
 * its own threads. The static recurring task list is emptied before each test and the WorkManager
 * delegate cleared after it.
 */
package com.dranodex.checklist;

import static android.app.Notification.*;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.RemoteViewsService.RemoteViewsFactory;
import android.widget.TextView;
import androidx.work.Data;
import androidx.work.ListenableWorker.Result;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;
import androidx.work.impl.WorkManagerImpl;

import com.dranodex.checklist.data.ChecklistDatabase;
import com.dranodex.checklist.features.cerberus.CerberusWorker;
import com.dranodex.checklist.features.recurring.RecurringTask;
import com.dranodex.checklist.features.recurring.RecurringWorker;
import com.dranodex.checklist.features.widget.ChecklistWidget;
import com.dranodex.checklist.features.widget.ChecklistWidgetService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.UUID;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ChecklistAppTest {
    ChecklistApp app = (ChecklistApp) RuntimeEnvironment.getApplication();
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    @Before
    public void clearRecurringTasks() {
        // The list is static, so without this a task saved by one test would still be there in the
        // next.
        ChecklistApp.recurringTasks = new ArrayList<>();
    }

    @After
    public void resetWorkManager() {
        WorkManagerImpl.setDelegate(null);
    }

    /**
     * Mimics an app launch: onCreate runs again on the same object, so what it reads from
     * preferences, the database and stored recurring tasks is read afresh.
     */
    void restart() {
        WorkManagerImpl.setDelegate(null);
        app.onCreate();
    }

    void pref(String key, boolean on) {
        // commit writes synchronously, unlike apply, so a restart() or worker on the next line
        // already sees the value.
        prefs.edit().putBoolean(key, on).commit();
    }

    ChecklistDatabase db() throws Exception {
        ChecklistDatabase db = new ChecklistDatabase(app);
        db.open();
        return db;
    }

    Bundle note(String tag, int id) {
        // Looks up by tag and id in the shadow NotificationManager; a cancelled or never-posted
        // notification gives null, which the tests check with assertNull.
        Notification n = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(tag, id);
        return n == null ? null : n.extras;
    }

    int live(Class<?> worker) throws Exception {
        int n = 0;
        // WorkManager tags each request with its worker's class name, so this finds all work for
        // that class; enqueued, running and blocked entries count, while succeeded, failed and
        // cancelled ones do not.
        for (WorkInfo i : WorkManager.getInstance(app).getWorkInfosByTag(worker.getName()).get()) {
            if (!i.getState().isFinished()) n++;
        }
        return n;
    }

    // Waits until work enqueued here or by earlier tests has run on WorkManager's own threads.
    void settle() throws Exception {
        WorkManagerImpl wm = WorkManagerImpl.getInstance(app);
        // Repeats until the processor holds no work and no executor thread is active; the cast
        // assumes the configured executor is a ThreadPoolExecutor.
        do {
            shadowOf(getMainLooper()).idle();
            live(Worker.class);
            live(Worker.class);
        } while (wm.getProcessor().hasWork()
                || ((ThreadPoolExecutor) wm.getConfiguration().getExecutor()).getActiveCount() > 0);
    }

    // Runs the worker, then what it posted to the main thread.
    Result run(Class<? extends Worker> c) throws Exception {
        // Builds the worker through its (Context, WorkerParameters) constructor with empty input,
        // no tags, a run attempt count of 1 and a task executor that runs each Runnable inline,
        // then calls doWork on this thread, so no scheduling or constraints apply.
        Result result = c.getConstructor(android.content.Context.class, WorkerParameters.class).newInstance(app,
                new WorkerParameters(UUID.randomUUID(), Data.EMPTY, Collections.<String>emptyList(),
                new WorkerParameters.RuntimeExtras(), 1, Runnable::run, null, null, null, null)).doWork();
        // Anything the worker posted to the main thread, such as notification updates, runs here
        // before the result is returned.
        shadowOf(getMainLooper()).idle();
        return result;
    }

    /**
     * Clicks the row as a user tap would, then idles the main thread so the database change and
     * notification updates are done before the caller asserts.
     */
    void tap(ChecklistActivity a, int pos) {
        ((ListView) a.findViewById(R.id.listView)).performItemClick(null, pos, 0);
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void startMakesChannelsEnqueuesWorkAndShowsUncheckedItems() throws Exception {
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        assertNotNull(nm.getNotificationChannel("Checklist"));
        assertNotNull(nm.getNotificationChannel("CERBERUS"));
        assertEquals(1, live(RecurringWorker.class));
        assertEquals(1, live(CerberusWorker.class));
        pref("notificationEnabled", true);
        restart();
        // Notifications are on but the database holds no items yet, so the summary with id 2 is
        // not posted.
        assertNull(note("Checklist", 2));
        ChecklistDatabase db = db();
        db.addItem(0, "Milk", 0);
        db.addItem(1, "Bread", 0);
        pref("notificationEnabled", false);
        restart();
        assertNull(note("Checklist", 2));
        pref("notificationEnabled", true);
        restart();
        // With items present and the preference on, the summary's title is the first unchecked
        // item, its text the second and its subtext the first checklist's name.
        Bundle e = note("Checklist", 2);
        assertEquals("Milk", e.getString(EXTRA_TITLE));
        assertEquals("Bread", e.getString(EXTRA_TEXT));
        assertEquals(app.getString(R.string.first_checklist_name), e.getString(EXTRA_SUB_TEXT));
        // Three restarts still leave one RecurringWorker, so enqueueing at startup does not pile
        // up copies.
        assertEquals(1, live(RecurringWorker.class));
    }

    @Test
    public void recurringTasksSurviveRestartAreReplacedByIdAndRemoved() {
        ChecklistApp.saveRecurringTask(new RecurringTask(5, "Gym"));
        ChecklistApp.saveRecurringTask(new RecurringTask(6, "Run"));
        // Same id 5 as Gym, so this replaces that task instead of adding a third.
        ChecklistApp.saveRecurringTask(new RecurringTask(5, "Swim"));
        // Dropping the in-memory list shows that the two tasks present after restart were read
        // from storage.
        ChecklistApp.recurringTasks = new ArrayList<>();
        restart();
        assertEquals(2, ChecklistApp.recurringTasks.size());
        assertEquals("Swim", ChecklistApp.findRecurringTask(5).data);
        assertTrue(ChecklistApp.removeRecurringTask(5));
        assertFalse(ChecklistApp.removeRecurringTask(5));
        assertTrue(ChecklistApp.removeRecurringTask(6));
        // Added to the list directly, without saveRecurringTask, so the restart below loses it.
        ChecklistApp.recurringTasks.add(new RecurringTask(7, "unsaved"));
        restart();
        assertTrue(ChecklistApp.recurringTasks.isEmpty());
    }

    @Test
    public void recurringWorkerUnchecksRecurringItemsInEveryChecklist() throws Exception {
        ChecklistDatabase db = db();
        db.addChecklist("Trip", 1);
        // The items go into checklist 1, not the first one, so the worker has to reach beyond
        // checklist 0.
        db.setCurrentChecklist(1);
        long id = db.addItem(0, "Tent", 0);
        db.addItem(1, "Map", 0);
        db.checkAllItems();
        // Only Tent's id is recurring; after checkAllItems both items share one status and the
        // worker should change Tent's alone, which is why the two statuses below differ.
        ChecklistApp.saveRecurringTask(new RecurringTask(id, "Tent"));
        assertEquals(Result.success(), run(RecurringWorker.class));
        assertEquals(1, db.getItems().get(0).getStatus());
        assertEquals(0, db.getItems().get(1).getStatus());
    }

    @Test
    public void cerberusRemindsOfOpenItemsFollowsChecksAndStopsWhenSwitchedOff() throws Exception {
        pref("cerberos_pref", true);
        ChecklistActivity a = Robolectric.setupActivity(ChecklistActivity.class);
        settle();
        run(CerberusWorker.class);
        // The activity's three default items are open; the title counts them and the text names
        // the first.
        assertEquals("Open items: 3", note("CERBERUS", 1).getString(EXTRA_TITLE));
        assertEquals("🏠 Pay the rent", note("CERBERUS", 1).getString(EXTRA_TEXT));
        // Checking an item updates the reminder at once, without another worker run.
        tap(a, 0);
        assertEquals("Open items: 2", note("CERBERUS", 1).getString(EXTRA_TITLE));
        assertEquals("📞 Call parents", note("CERBERUS", 1).getString(EXTRA_TEXT));
        tap(a, 1);
        tap(a, 2);
        assertNull(note("CERBERUS", 1));
        tap(a, 2);
        // Unchecking an item does not bring the cancelled reminder back by itself; it returns only
        // at the next worker run.
        assertNull(note("CERBERUS", 1));
        run(CerberusWorker.class);
        assertEquals("🌴 Prepare for vacation", note("CERBERUS", 1).getString(EXTRA_TEXT));
        assertEquals(1, live(CerberusWorker.class));
        pref("cerberos_pref", false);
        // Committing the preference off cancels the periodic worker straight away.
        assertEquals(0, live(CerberusWorker.class));
        tap(a, 2);
        assertNull(note("CERBERUS", 1));
    }

    @Test
    public void progressShowsCheckedOfTotalAndClearsWhenAllChecked() {
        pref("notificationEnabled", true);
        ChecklistActivity a = Robolectric.setupActivity(ChecklistActivity.class);
        tap(a, 1);
        // Progress notification id 3 shows one of the three default items checked.
        assertEquals(1, note("Checklist", 3).getInt(EXTRA_PROGRESS));
        assertEquals(3, note("Checklist", 3).getInt(EXTRA_PROGRESS_MAX));
        tap(a, 0);
        tap(a, 2);
        assertNull(note("Checklist", 3));
    }

    @Test
    public void widgetListsOpenItemsFollowsChecksAndCalendarChanges() throws Exception {
        ChecklistActivity a = Robolectric.setupActivity(ChecklistActivity.class);
        RemoteViewsFactory f = Robolectric.setupService(ChecklistWidgetService.class).onGetViewFactory(new Intent());
        // The factory reloads only in onDataSetChanged, so it is called after each change before
        // counting.
        f.onDataSetChanged();
        assertEquals(3, f.getCount());
        tap(a, 0);
        f.onDataSetChanged();
        assertEquals(2, f.getCount());
        // Checked items drop out of the widget list, so row 0 is now the second default item.
        assertEquals("📞 Call parents", ((TextView) f.getViewAt(0).apply(app, null)).getText().toString());
        AppWidgetManager m = AppWidgetManager.getInstance(app);
        int w = shadowOf(m).createWidget(ChecklistWidget.class, R.layout.widget_layout);
        assertNotNull(((ListView) shadowOf(m).getViewFor(w)).getOnItemClickListener());
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR);
        // Calendar permission is granted before restart so the launch runs with it; settle
        // finishes startup work and the log is cleared, so the first entry read below comes from
        // the broadcast.
        restart();
        settle();
        ShadowLog.clear();
        app.sendBroadcast(new Intent("android.intent.action.PROVIDER_CHANGED", Uri.parse("content://com.android.calendar")));
        shadowOf(getMainLooper()).idle();
        assertEquals("Widget should be updated.", ShadowLog.getLogsForTag("ChecklistApp").get(0).msg);
    }
}
