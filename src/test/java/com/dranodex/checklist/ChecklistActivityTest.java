/*
 * Robolectric tests that drive ChecklistActivity through its public callbacks, list taps, drags,
 * menu actions and dialog buttons, then check the database through a fresh connection, the default
 * preferences, started intents and notifications. Helpers wrap the recurring steps: start builds a
 * resumed activity, next pops the next intent it started, idle runs queued main-thread work, and
 * click presses a button on the latest alert. Several tests call next once right after start to
 * consume the quick-tour intent of the first start, so later checks see only their own intents.
 */
package com.dranodex.checklist;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.app.Activity.RESULT_OK;
import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;
import androidx.work.impl.WorkManagerImpl;

import com.android.billingclient.api.Purchase;
import com.dranodex.checklist.data.ChecklistDatabase;
import com.dranodex.checklist.features.color.ConfigItem;
import com.dranodex.checklist.view.DefaultImageActivity;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.DataMapItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class ChecklistActivityTest {
    /**
     * The toString of the three sample items seeded on a first start in the default locale, in
     * list order.
     */
    private static final String SAMPLES = "[🏠 Pay the rent, 📞 Call parents, 🌴 Prepare for vacation]";
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    /**
     * Saved so reset can restore the default locale that a test changes.
     */
    private final Locale locale = Locale.getDefault();

    @Before
    public void grantCalendar() {
        shadowOf(app).grantPermissions("android.permission.READ_CALENDAR");
    }

    @After
    public void reset() {
        // Clears the static WorkManager delegate so no instance carries over into the next test.
        WorkManagerImpl.setDelegate(null);
        Locale.setDefault(locale);
    }

    private static ChecklistActivity start() {
        return Robolectric.setupActivity(ChecklistActivity.class);
    }

    private ChecklistDatabase db() throws Exception {
        // Each call opens a new connection, so reads see what the activity wrote.
        ChecklistDatabase db = new ChecklistDatabase(app);
        db.open();
        return db;
    }

    private String items() throws Exception {
        return "" + db().getItems();
    }

    private static Intent next(Activity a) {
        // Returns and removes the next started intent, or null when none is left, so each call
        // sees a different intent.
        return shadowOf(a).getNextStartedActivity();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Clicks the list row at position through performItemClick, with a null view and id 0.
     */
    private static void tap(Activity a, int position) {
        ((ListView) a.findViewById(R.id.listView)).performItemClick(null, position, 0);
    }

    private static void click(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        idle();
    }

    private static Menu menu(Activity a) {
        // A PopupMenu anchored on the list supplies an empty Menu, which onCreateOptionsMenu fills
        // so tests can run its items directly.
        Menu m = new PopupMenu(a, a.findViewById(R.id.listView)).getMenu();
        a.onCreateOptionsMenu(m);
        return m;
    }

    private static void touch(View v, int action, int x, int y) {
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    /** Presses the drag handle (a row's second view) of row from and releases over row to. */
    private static void drag(ListView lv, int from, int to) {
        ViewGroup row = (ViewGroup) lv.getChildAt(from);
        // Presses one pixel inside the handle's left edge and the row's top, then releases one
        // pixel below the target row's top, so the release falls within that row.
        touch(lv, MotionEvent.ACTION_DOWN, row.getChildAt(1).getLeft() + 1, row.getTop() + 1);
        touch(lv, MotionEvent.ACTION_UP, 1, lv.getChildAt(to).getTop() + 1);
    }

    @Test
    public void firstStartSeedsSamplesAndOpensTourNextStartShowsColours() throws Exception {
        // The first start opens the quick tour and seeds the samples.
        assertEquals(QuickTourActivity.class.getName(), next(start()).getComponent().getClassName());
        assertEquals(SAMPLES, items());
        // Gives the item at position 1, Call parents, a red colour before the second start.
        ChecklistApp.configStore.save(new ConfigItem(db().getItemId(1), Color.RED));
        ChecklistActivity a = start();
        // No tour on the second start, and the samples are not seeded again.
        assertNull(next(a));
        assertEquals(SAMPLES, items());
        ListView lv = a.findViewById(R.id.listView);
        assertEquals(Color.RED, ((ColorDrawable) lv.getChildAt(1).getBackground()).getColor());
    }

    @Test
    public void russianFirstStartSeedsRussianListsAndPromoOnce() throws Exception {
        // A Russian default locale seeds Russian lists instead: five items in the current
        // checklist and five in a second one.
        Locale.setDefault(new Locale("ru"));
        start();
        ChecklistDatabase db = db();
        assertEquals("[🚨 Проверить штрафы, 📞 Позвонить родителям, 💳 Пополнить баланс кредитки,"
                + " 🌴 Составить список вещей, 🏠 Заплатить за квартиру]", db.getItems().toString());
        db.setCurrentChecklist(1);
        assertEquals("Список продуктов", db.getChecklistName(1));
        assertEquals("[🍎 Красные яблоки, 🍋 Лимоны, 🍉 Арбуз, 🍗 Курица, 🍞 Хлеб белый]", db.getItems().toString());
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        // The first start posts a notification with tag Checklist and id 77; once it is cancelled,
        // a second start does not post it again.
        assertNotNull(shadowOf(nm).getNotification("Checklist", 77));
        nm.cancelAll();
        start();
        assertNull(shadowOf(nm).getNotification("Checklist", 77));
    }

    @Test
    public void tapChecksToBottomUnchecksAndOpensLinkOrDialer() throws Exception {
        // With moveCheckedToBottom set, a checked row moves below the unchecked ones, which shifts
        // the positions tapped below.
        prefs.edit().putBoolean("moveCheckedToBottom", true).commit();
        ChecklistActivity a = start();
        next(a);
        // Adds a row with a link and one with a phone number, at positions 3 and 4.
        a.onItemSaved("Docs https://example.org/a.", 0, false, null);
        a.onItemSaved("Call +1 555-123-4567", 0, false, null);
        // Tapping the plain first item only checks it and starts nothing; it moves to the bottom,
        // so position 2 now holds the link row.
        tap(a, 0);
        assertNull(next(a));
        tap(a, 2);
        Intent view = next(a);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The link is taken from the text without its trailing full stop.
        assertEquals("https://example.org/a", view.getDataString());
        // Checking the link row moved it down as well, so position 2 now holds the phone row,
        // which starts the dialer.
        tap(a, 2);
        Intent dial = next(a);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("+1 555-123-4567", dial.getData().getSchemeSpecificPart());
        // In storage the checked rows follow the unchecked ones, in the order they were checked.
        assertEquals("[📞 Call parents, 🌴 Prepare for vacation, 🏠 Pay the rent, Docs https://example.org/a.,"
                + " Call +1 555-123-4567]", items());
        // Position 2 is now the checked rent row; tapping it unchecks it, and no item is deleted.
        tap(a, 2);
        assertEquals("[📞 Call parents, 🌴 Prepare for vacation, 🏠 Pay the rent]", db().getUncheckedItems().toString());
        assertEquals(5, db().getItems().size());
    }

    @Test
    public void dragReordersItemsAndDrawerSwitchesAndReordersChecklists() throws Exception {
        ChecklistActivity a = start();
        ListView lv = a.findViewById(R.id.listView);
        // Dragging row 0 onto row 2 moves Pay the rent to the end, both in storage and in the
        // adapter.
        drag(lv, 0, 2);
        assertEquals("[📞 Call parents, 🌴 Prepare for vacation, 🏠 Pay the rent]", items());
        assertEquals("🏠 Pay the rent", lv.getItemAtPosition(2).toString());
        // Saving a new name adds a checklist and switches to it, empty.
        a.onChecklistSaved("Work");
        assertEquals("Work", a.getActionBar().getTitle());
        assertEquals(0, lv.getCount());
        ListView drawer = a.findViewById(R.id.drawerListView);
        drawer.performItemClick(null, 0, 0);
        assertEquals("Checklist", a.getActionBar().getTitle());
        assertEquals(3, lv.getCount());
        // Lets the drawer lay out its rows before one is dragged.
        idle();
        // Moving Work above Checklist keeps Checklist current; a later item goes to Checklist at
        // its new position 1, and a fresh start reopens it.
        drag(drawer, 1, 0);
        assertEquals("[Work, Checklist]", db().getChecklistNames().toString());
        assertEquals("Checklist", a.getActionBar().getTitle());
        a.onItemSaved("Slides", 0, false, null);
        ChecklistDatabase db = db();
        db.setCurrentChecklist(1);
        assertEquals("Slides", db.getItems().get(3).toString());
        assertEquals("Checklist", start().getActionBar().getTitle());
    }

    @Test
    public void menuChecksResetsDeletesAllAndShrinksChecked() throws Exception {
        ChecklistActivity a = start();
        Menu m = menu(a);
        ListView lv = a.findViewById(R.id.listView);
        m.performIdentifierAction(R.id.check_all, 0);
        assertEquals("[]", db().getUncheckedItems().toString());
        idle();
        // Text size of a checked row before shrinking, compared after shrinkChecked has stored its
        // flag and the list has redrawn.
        float size = ((TextView) lv.getChildAt(0).findViewById(R.id.text)).getTextSize();
        m.performIdentifierAction(R.id.shrinkChecked, 0);
        idle();
        assertTrue(prefs.getBoolean("shrinkChecked", false));
        assertTrue(((TextView) lv.getChildAt(0).findViewById(R.id.text)).getTextSize() < size);
        m.performIdentifierAction(R.id.reset_all, 0);
        assertEquals(SAMPLES, db().getUncheckedItems().toString());
        // delete_all only asks: the items stay until the positive button confirms.
        m.performIdentifierAction(R.id.delete_all, 0);
        assertEquals(SAMPLES, items());
        click(BUTTON_POSITIVE);
        assertEquals("[]", items());
        assertEquals(0, lv.getCount());
    }

    /**
     * Starts an export, picks the mode with the given dialog button, and returns the text of the
     * send intent wrapped as EXTRA_INTENT in the started intent.
     */
    private static String export(Activity a, int button) {
        ((ChecklistActivity) a).exportItems(null);
        click(button);
        Intent send = next(a).getParcelableExtra(Intent.EXTRA_INTENT);
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void exportSendsUncheckedOnlyOrAll() {
        ChecklistActivity a = start();
        next(a);
        tap(a, 0);
        // After Pay the rent is checked, the positive button exports only unchecked items and the
        // negative one all of them, one per line, each ending in a newline.
        assertEquals("📞 Call parents\n🌴 Prepare for vacation\n", export(a, BUTTON_POSITIVE));
        assertEquals("🏠 Pay the rent\n📞 Call parents\n🌴 Prepare for vacation\n", export(a, BUTTON_NEGATIVE));
    }

    @Test
    public void scanAddsResultOrOffersScannerDownload() throws Exception {
        ChecklistActivity a = start();
        next(a);
        a.scanBarcode(null);
        Intent scan = next(a);
        assertEquals("com.google.zxing.client.android.SCAN", scan.getAction());
        // The scan result is stored as a new fourth item.
        shadowOf(a).receiveResult(scan, RESULT_OK, new Intent().putExtra("SCAN_RESULT", "4006381333931"));
        assertEquals("4006381333931", db().getItems().get(3).toString());
        // From here on, starting an activity with no handler fails, so the second scan shows the
        // download offer.
        shadowOf(app).checkActivities(true);
        a.scanBarcode(null);
        assertEquals("Barcode app not found. Download?",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void defaultImagePickStoresUriThenShowsItOrAsksForStorage() {
        ChecklistActivity a = start();
        next(a);
        a.onImagePickerClick(null);
        Intent pick = next(a);
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // A resource URI of the app's logo is returned as the pick result.
        String uri = "android.resource://com.dranodex.checklist/" + R.drawable.logo;
        shadowOf(a).receiveResult(pick, RESULT_OK, new Intent().setData(Uri.parse(uri)));
        // The picked URI is stored under default_image_uri, and the image screen is started.
        assertEquals(uri, prefs.getString("default_image_uri", null));
        assertEquals(DefaultImageActivity.class.getName(), next(a).getComponent().getClassName());
        // A separately built image activity asks for storage permission on setup; after the grant
        // and its result for request code 11, it shows a drawable.
        ActivityController<DefaultImageActivity> asking = Robolectric.buildActivity(DefaultImageActivity.class).setup();
        String[] storage = shadowOf(asking.get()).getLastRequestedPermission().requestedPermissions;
        assertArrayEquals(new String[] {READ_EXTERNAL_STORAGE}, storage);
        shadowOf(app).grantPermissions(READ_EXTERNAL_STORAGE);
        asking.get().onRequestPermissionsResult(11, storage, new int[] {PackageManager.PERMISSION_GRANTED});
        idle();
        ImageView image = asking.get().findViewById(R.id.default_image_id);
        assertNotNull(image.getDrawable());
    }

    /** The ad view's visibility once the activity is created, then once the ad's answer has come. */
    private static String ads() {
        ActivityController<ChecklistActivity> c = Robolectric.buildActivity(ChecklistActivity.class).create();
        View ad = c.get().findViewById(R.id.adView);
        // Visibility right after create, before queued work runs.
        int created = ad.getVisibility();
        idle();
        return created + " " + ad.getVisibility();
    }

    @Test
    public void adsLoadPastFourteenItemsUntilAPurchaseRemovesThem() throws Exception {
        // With only the three samples, the ad view stays gone.
        String hidden = View.GONE + " " + View.GONE;
        assertEquals(hidden, ads());
        ChecklistDatabase db = db();
        // Twelve more items make fifteen, so the ad view is shown at creation and gone again once
        // idle.
        for (int i = 3; i < 15; i++) db.addItem(i, "Item " + i, 0);
        assertEquals(View.VISIBLE + " " + View.GONE, ads());
        ChecklistActivity a = start();
        // Starting the purchase alone grants nothing: the flag stays false and the menu still
        // offers removal.
        a.removeAds(null);
        assertFalse(prefs.getBoolean("adsfree", false));
        assertTrue(menu(a).findItem(R.id.remove_ads).isVisible());
        // A purchase update with response code 0 for the adsfree product stores the flag, keeps
        // the ad view gone and hides the menu item.
        a.onPurchasesUpdated(0, Collections.singletonList(
                new Purchase("{\"productId\":\"adsfree\",\"orderId\":\"GPA.1\"}")));
        assertTrue(prefs.getBoolean("adsfree", false));
        assertEquals(hidden, ads());
        assertFalse(menu(a).findItem(R.id.remove_ads).isVisible());
    }

    @Test
    public void tapSendsWearUpdateWhenWearAppInstalled() throws Exception {
        PackageInfo wear = new PackageInfo();
        wear.packageName = "com.google.android.wearable.app";
        // Installing a package under the wearable app's name makes the activity send updates.
        shadowOf(app.getPackageManager()).installPackage(wear);
        // Collects the data items sent, through MainWearActivityTest's listener.
        List<DataMapItem> sent = MainWearActivityTest.listen();
        tap(start(), 0);
        idle();
        DataMap update = MainWearActivityTest.last(sent, "/update");
        // After the tap checks Pay the rent, two items remain unchecked, while the items JSON
        // still starts with it, id 1.
        assertEquals(2, update.getInt("unchecked"));
        assertTrue(update.getString("items").startsWith("[{\"id\":1,\"name\":\"🏠 Pay the rent\""));
    }
}
