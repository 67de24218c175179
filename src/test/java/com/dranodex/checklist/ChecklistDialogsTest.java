/*
 * Robolectric tests of ChecklistActivity's dialogs and gestures: adding and editing items,
 * creating, renaming and deleting checklists, the swipe menu for moving and deleting items,
 * importing text, the new-item placement setting, help, about and chat, and the change-log, review
 * and rate prompts. Dialogs are reached as the latest shown one after the main looper is idled,
 * and fields are read and written by view id inside it. One database connection is opened lazily
 * per test and its current checklist switched on each read, so items(n) reflects checklist n.
 * After each test the WorkManager delegate and static recurring task list are cleared and the
 * connection closed.
 */
package com.dranodex.checklist;

import static android.content.DialogInterface.*;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DialogFragment;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.preference.PreferenceManager;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import androidx.work.impl.WorkManagerImpl;

import com.dranodex.checklist.data.ChecklistDatabase;
import com.dranodex.checklist.data.ChecklistItem;
import com.dranodex.checklist.features.color.ConfigItem;
import com.dranodex.checklist.features.recurring.RecurringTask;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ChecklistDialogsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    private ChecklistDatabase db;

    @After
    public void reset() {
        WorkManagerImpl.setDelegate(null);
        // The recurring task list is static; clearing it keeps one test's tasks out of the next.
        ChecklistApp.recurringTasks = null;
        if (db != null) {
            db.close();
        }
    }

    private static ChecklistActivity start(Intent intent) {
        // setup() runs the full create-to-resume lifecycle with the given intent, so an action
        // such as "add" or a SEND share is handled during start.
        return Robolectric.buildActivity(ChecklistActivity.class, intent).setup().get();
    }

    private static AlertDialog dialog() {
        // Dialogs are often shown from posted callbacks, so the looper is idled before asking for
        // the latest one.
        shadowOf(getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * The return type is inferred from the caller; asking for the wrong view type fails with a
     * ClassCastException at the call site.
     */
    private static <T extends View> T view(int id) {
        return dialog().findViewById(id);
    }

    private static String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private static void set(int id, String text) {
        ((TextView) view(id)).setText(text);
    }

    private static void press(AlertDialog dialog, int button) {
        // Idling after the click lets the listener's dismiss and database writes finish before the
        // caller asserts.
        dialog.getButton(button).performClick();
        shadowOf(getMainLooper()).idle();
    }

    /** The fragment's dialog, null when it is not shown. */
    private static AlertDialog shown(Activity a, String tag) {
        DialogFragment f = (DialogFragment) a.getFragmentManager().findFragmentByTag(tag);
        // The fragment can also exist without a dialog, which likewise gives null.
        return f == null ? null : (AlertDialog) f.getDialog();
    }

    private ChecklistDatabase db(int checklist) throws Exception {
        // Opened once per test and closed in reset(); each call also moves the current checklist,
        // so later reads through the same object see that checklist.
        if (db == null) {
            db = new ChecklistDatabase(app);
            db.open();
        }
        db.setCurrentChecklist(checklist);
        return db;
    }

    private List<ChecklistItem> items(int checklist) throws Exception {
        return db(checklist).getItems();
    }

    /** A sideways fling on the row, as ListDragController reads it. */
    private static void swipe(ListView lv, int row) {
        // Idling lays out the list so getChildAt(row) returns a view.
        shadowOf(getMainLooper()).idle();
        int y = lv.getChildAt(row).getTop() + 5;
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < 3; i++) {
            // Three events at 0, 10 and 20 ms with x at 10, 160 and 310, all five pixels below the
            // row's top: a 300 pixel sideways move in 20 ms.
            lv.dispatchTouchEvent(MotionEvent.obtain(0, 10 * i, actions[i], 10 + 150 * i, y, 0));
        }
    }

    @Test
    public void quickAddKeepsFieldsAndLongPressEdits() throws Exception {
        // The "add" action opens the item dialog as soon as the activity starts.
        ChecklistActivity a = start(new Intent("add"));
        set(R.id.item_name, "Milk");
        set(R.id.item_quantity, "3");
        ((Switch) view(R.id.item_recurring)).setChecked(true);
        ((Spinner) view(R.id.item_color)).setSelection(2);
        press(dialog(), BUTTON_POSITIVE);
        // New items go after the three default items by default, so the added one is at index 3.
        ChecklistItem milk = items(0).get(3);
        long id = milk.getId();
        // toString gives the item's name, so this checks name and quantity together.
        assertEquals("Milk 3", milk + " " + milk.getQuantity());
        assertNotNull(ChecklistApp.findRecurringTask(id));
        // The chosen colour is stored in configStore under the item's id, apart from the database
        // row.
        int color = ChecklistApp.configStore.find(id).color;

        ListView lv = a.findViewById(R.id.listView);
        lv.getOnItemLongClickListener().onItemLongClick(lv, null, 3, 0);
        // Long-press reopens the dialog filled with the stored name, quantity, recurring flag and
        // colour position.
        assertEquals("Milk3", text(R.id.item_name) + text(R.id.item_quantity));
        assertTrue(((Switch) view(R.id.item_recurring)).isChecked());
        assertEquals(2, ((Spinner) view(R.id.item_color)).getSelectedItemPosition());
        set(R.id.item_name, "Bread");
        set(R.id.item_quantity, "5");
        ((Switch) view(R.id.item_recurring)).setChecked(false);
        press(dialog(), BUTTON_POSITIVE);
        ChecklistItem bread = items(0).get(3);
        // The edit keeps the item's id while changing name and quantity.
        assertEquals(id + "Bread 5", bread.getId() + "" + bread + " " + bread.getQuantity());
        // Switching recurring off removes the task saved for that id; the untouched colour keeps
        // its stored value.
        assertNull(ChecklistApp.findRecurringTask(id));
        assertEquals(color, ChecklistApp.configStore.find(id).color);
        View row = lv.getChildAt(3);
        // Rows show the quantity in parentheses after the name and use the stored colour as
        // background.
        assertEquals("Bread (5)", ((TextView) row.findViewById(R.id.text)).getText().toString());
        assertEquals(color, ((ColorDrawable) row.getBackground()).getColor());

        lv.getOnItemLongClickListener().onItemLongClick(lv, null, 3, 0);
        ((Spinner) view(R.id.item_color)).setSelection(0);
        press(dialog(), BUTTON_POSITIVE);
        // Colour position 0 gives a transparent row, and reopening the dialog shows position 0
        // again.
        assertEquals(Color.TRANSPARENT, ((ColorDrawable) lv.getChildAt(3).getBackground()).getColor());
        lv.getOnItemLongClickListener().onItemLongClick(lv, null, 3, 0);
        assertEquals(0, ((Spinner) view(R.id.item_color)).getSelectedItemPosition());
    }

    @Test
    public void swipeAndChecklistDialogs() throws Exception {
        ChecklistActivity a = Robolectric.setupActivity(ChecklistActivity.class);
        ((DrawerLayout) a.findViewById(R.id.drawer_layout)).openDrawer(Gravity.START, false);
        // With the drawer open, the add action opens the checklist dialog instead of the item
        // dialog.
        a.onAddItemMenuClick(null);
        set(R.id.checklist_title, "Trip");
        press(dialog(), BUTTON_POSITIVE);
        assertEquals(Arrays.asList("Checklist", "Trip"), db(0).getChecklistNames());
        ListView drawer = a.findViewById(R.id.drawerListView);
        drawer.performItemClick(null, 0, 0);

        // Index 1 is the second default item; a recurring task and colour 7 are attached to its id
        // so the move below can be checked to carry them.
        long id = items(0).get(1).getId();
        ChecklistApp.saveRecurringTask(new RecurringTask(id, "daily"));
        ChecklistApp.configStore.save(new ConfigItem(id, 7));
        ListView lv = a.findViewById(R.id.listView);
        swipe(lv, 1);
        // The negative button dismisses the swipe dialog and leaves all three rows.
        press(dialog(), BUTTON_NEGATIVE);
        assertEquals(3, lv.getCount());
        swipe(lv, 1);
        // The second entry of the dialog's list moves the item to the second checklist, where it
        // gets a new id.
        dialog().getListView().performItemClick(null, 1, 1);
        shadowOf(getMainLooper()).idle();
        long moved = items(1).get(0).getId();
        assertEquals("📞 Call parents", items(1).get(0).toString());
        // Recurring task and colour follow the item to its new id and are removed from the old
        // one.
        assertNotNull(ChecklistApp.findRecurringTask(moved));
        assertEquals(7, ChecklistApp.configStore.find(moved).color);
        assertNull(ChecklistApp.findRecurringTask(id));
        assertNull(ChecklistApp.configStore.find(id));
        swipe(lv, 0);
        // The neutral button deletes the swiped item, leaving only the last default item.
        press(dialog(), BUTTON_NEUTRAL);
        assertEquals("[🌴 Prepare for vacation]", items(0).toString());
        assertEquals(1, lv.getCount());

        drawer.getOnItemLongClickListener().onItemLongClick(drawer, null, 0, 0);
        // The first checklist's dialog hides its neutral button, so that checklist cannot be
        // deleted there.
        assertEquals(View.GONE, dialog().getButton(BUTTON_NEUTRAL).getVisibility());
        drawer.getOnItemLongClickListener().onItemLongClick(drawer, null, 1, 0);
        assertEquals("Trip", text(R.id.checklist_title));
        set(R.id.checklist_title, "Holiday");
        // Renaming saves to the database and refreshes the drawer row.
        press(dialog(), BUTTON_POSITIVE);
        assertEquals("Holiday", db(0).getChecklistName(1));
        assertEquals("Holiday", ((TextView) drawer.getChildAt(1).findViewById(R.id.checklist_text)).getText().toString());
        drawer.getOnItemLongClickListener().onItemLongClick(drawer, null, 1, 0);
        // Neutral asks for confirmation and positive confirms deleting the checklist.
        press(dialog(), BUTTON_NEUTRAL);
        press(dialog(), BUTTON_POSITIVE);
        assertEquals(Arrays.asList("Checklist"), db(0).getChecklistNames());
        // Deleting the checklist also drops the recurring task of the item moved into it.
        assertNull(ChecklistApp.findRecurringTask(moved));
    }

    @Test
    public void importsSharedTextAndFromDialog() throws Exception {
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "🏠 Pay the rent 4,Eggs 1500");
        ChecklistActivity a = start(send);
        assertEquals("🏠 Pay the rent 4,Eggs 1500", text(R.id.import_text));
        // Every item is checked before the import is confirmed, so the status asserts show what
        // the import changed.
        a.checkAllItems(null);
        press(dialog(), BUTTON_POSITIVE);
        List<ChecklistItem> items = items(0);
        // "Pay the rent" matched an existing item and now has status 1 and quantity 4, while item
        // 1, not in the text, keeps status 0.
        assertEquals("1 4 0", items.get(0).getStatus() + " " + items.get(0).getQuantity() + " " + items.get(1).getStatus());
        // Eggs is new and appended, its 1500 stored as 999; since Tea later lands at index 4, the
        // rent line was not added a second time.
        assertEquals("Eggs 999", items.get(3) + " " + items.get(3).getQuantity());

        a.importItems(null);
        // Opened from the menu, the import field starts empty.
        assertEquals("", text(R.id.import_text));
        set(R.id.import_text, "Tea");
        press(dialog(), BUTTON_POSITIVE);
        assertEquals("Tea", items(0).get(4).toString());
    }

    @Test
    public void settingNewItemsOnTop() throws Exception {
        ChecklistActivity a = Robolectric.setupActivity(ChecklistActivity.class);
        // The settings switch is found by its tag "newItemBottom"; one click flips it so the next
        // new item goes on top.
        a.showSettings(null);
        ((Switch) dialog().getWindow().getDecorView().findViewWithTag("newItemBottom")).performClick();
        a.onAddItemMenuClick(null);
        set(R.id.item_name, "Top");
        press(dialog(), BUTTON_POSITIVE);
        assertEquals("Top", items(0).get(0).toString());
    }

    @Test
    public void helpAboutAndChatWithoutChatApp() {
        ChecklistActivity a = Robolectric.setupActivity(ChecklistActivity.class);
        // Drains any activity the launch itself started, so the next call returns only what help()
        // starts.
        shadowOf(app).getNextStartedActivity();
        a.help(null);
        assertEquals(QuickTourActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        a.about(null);
        assertEquals("Checklist Version 1.0", shadowOf(dialog()).getTitle() + " " + shadowOf(dialog()).getMessage());
        // With checkActivities on, starting an activity that nothing resolves throws, so chat()
        // falls back to its not-found dialog.
        shadowOf(app).checkActivities(true);
        a.chat(null);
        assertEquals(a.getString(R.string.skype_not_found), shadowOf(dialog()).getMessage());
    }

    @Test
    public void changeLogReviewAndRatePrompts() {
        ChecklistActivity a = Robolectric.setupActivity(ChecklistActivity.class);
        String changeLog = a.getString(R.string.change_log_title);
        assertNull(shown(a, changeLog));
        // After this report of a seven-line import, the next launch shows the change log and
        // stores the current version as lastVersion.
        a.onItemsImported(0, "a\nb\nc\nd\ne\nf\ng");
        a = Robolectric.setupActivity(ChecklistActivity.class);
        assertNotNull(shown(a, changeLog));
        assertEquals("1.0", prefs.getString("lastVersion", ""));
        // That launch also shows the review prompt; declining still sets asked_to_rate_already,
        // and the following launch shows neither dialog.
        press(shown(a, "askForReviewDialog"), BUTTON_NEGATIVE);
        assertTrue(prefs.getBoolean("asked_to_rate_already", false));
        a = Robolectric.setupActivity(ChecklistActivity.class);
        assertNull(shown(a, changeLog));
        assertNull(shown(a, "askForReviewDialog"));

        prefs.edit().putBoolean("asked_to_rate_already", false).commit();
        // Four saved checklists do not trigger the rate prompt; the fifth does and sets
        // ratePrompted.
        for (int i = 1; i < 5; i++) {
            a.onChecklistSaved("List " + i);
        }
        assertFalse(prefs.getBoolean("ratePrompted", false));
        a.onChecklistSaved("List 5");
        assertEquals(a.getString(R.string.rate_app_label), shadowOf(dialog()).getTitle());
        assertTrue(prefs.getBoolean("ratePrompted", false));
        // Comparing shown-dialog counts proves that selecting a drawer entry afterwards opens no
        // further dialog.
        int dialogs = ShadowDialog.getShownDialogs().size();
        ((ListView) a.findViewById(R.id.drawerListView)).performItemClick(null, 5, 5);
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());

        a = Robolectric.setupActivity(ChecklistActivity.class);
        // With the flag reset, a new launch shows the review prompt again; accepting sets the flag
        // and opens the store page for the package.
        press(shown(a, "askForReviewDialog"), BUTTON_POSITIVE);
        assertTrue(prefs.getBoolean("asked_to_rate_already", false));
        assertEquals("market://details?id=com.dranodex.checklist",
                shadowOf(app).getNextStartedActivity().getDataString());
    }
}
