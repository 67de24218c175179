/*
 * Runs the main checklist screen: the current checklist's items sit in a drag-sortable list, and
 * all checklists sit in a side drawer. ChecklistDatabase holds the data, while ItemAdapter and
 * DrawerAdapter keep in-memory copies that each handler updates by hand, so adapter positions must
 * always match database positions. Dialogs report back through the Listener callbacks, which use
 * pendingMode, editIndex, selectedItem and selectedPosition, set before the dialog opened, to
 * decide whether to add, edit, delete or move. Most item changes end in saveAndRefresh, which
 * raises a preference flag, updates the notification, pushes a wearable data item and refreshes
 * the widget. Billing and ad setup both depend on an "adsfree" preference, and the activity
 * recreates itself when that preference turns on.
 */
package com.dranodex.checklist;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.FragmentManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.Wearable;
import com.google.gson.Gson;
import com.dranodex.checklist.data.Checklist;
import com.dranodex.checklist.data.ChecklistDatabase;
import com.dranodex.checklist.data.ChecklistItem;
import com.dranodex.checklist.features.cerberus.CerberusManager;
import com.dranodex.checklist.features.color.ConfigItem;
import com.dranodex.checklist.features.color.ConfigStore;
import com.dranodex.checklist.features.progress.ProgressManager;
import com.dranodex.checklist.features.recurring.RecurringTask;
import com.dranodex.checklist.framework.DragSortListView;
import com.dranodex.checklist.framework.LinkExtractor;
import com.dranodex.checklist.framework.ListDragController;
import com.dranodex.checklist.view.AboutDialog;
import com.dranodex.checklist.view.AskForReviewDialog;
import com.dranodex.checklist.view.ChangeLogDialog;
import com.dranodex.checklist.view.DefaultImageActivity;
import com.dranodex.checklist.view.EditChecklistDialog;
import com.dranodex.checklist.view.EditItemDialog;
import com.dranodex.checklist.view.ImportItemsDialog;
import com.dranodex.checklist.view.SettingsDialog;
import com.dranodex.checklist.view.SwipeItemDialog;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map.Entry;
import java.util.Set;

public class ChecklistActivity extends Activity
        implements DialogInterface.OnDismissListener,
        SharedPreferences.OnSharedPreferenceChangeListener,
        PurchasesUpdatedListener,
        EditChecklistDialog.Listener, EditItemDialog.Listener, ImportItemsDialog.Listener, SwipeItemDialog.Listener
{
    /**
     * Main item list; listFloatManager gives it drag-to-reorder through a handle and
     * swipe-to-remove, which lands in removeListener.
     */
    private DragSortListView listView;
    private DragSortListView drawerListView;

    /**
     * Opened in initViews and closed in onDestroy. Its position-based methods (getItemId,
     * setItemStatus, deleteItem, moveItem) work on whichever checklist setCurrentChecklist last
     * chose.
     */
    private ChecklistDatabase database;
    /**
     * Rows mirror the current checklist in database order, so index i here and position i in the
     * database must name the same item after every change.
     */
    private ItemAdapter adapter;
    private DrawerAdapter drawerAdapter;

    private SharedPreferences preferences;
    /**
     * Each ListDragController is also registered as its list's touch listener, so it sees the
     * touches that start drags and swipes.
     */
    private ListDragController listFloatManager;
    private ListDragController drawerFloatManager;
    private ActionBarDrawerToggle drawerToggle;
    private DrawerLayout drawerLayout;
    private MenuItem shrinkMenuItem;
    private MenuItem removeAdsMenuItem;
    /**
     * Kept in step by the drawer toggle callbacks; onAddItemMenuClick reads it to decide between
     * adding a checklist and adding an item.
     */
    private boolean drawerOpen = false;
    // 0: add, 2: edit item, 3: edit checklist
    private int pendingMode = 0;
    /**
     * Position of the item or checklist being edited, shared by both kinds of edit; pendingMode
     * tells which one it is. The edit paths reset it to -1 when they finish.
     */
    private int editIndex = -1;
    /**
     * Cached copy of the "vibroEnabled" preference, reloaded on every preference change; it
     * controls the short buzz after a swipe delete or move.
     */
    private boolean vibrateEnabled = true;
    /**
     * Cached copy of "newItemBottom". It decides whether addItem leaves a new item at the end or
     * moves it to index 0, and several callers use it to work out where that item ended up.
     */
    private boolean newItemAtBottom = true;
    private Context appContext;

    Analytics analytics = new Analytics();

    private AdView adView;
    private TextView overlayView;
    /**
     * Set by a long press on an item so that a click delivered after it does not also toggle the
     * item; dialog dismissal, item save, checklist selection and initViews clear it.
     */
    private boolean suppressItemClick;
    private BillingClient billingClient;

    /**
     * Runs for user drags and is also called directly by addItem and the click handler to move
     * items from code. The database move happens first, then the adapter row is moved to match.
     * Example: drop(5, 0) in a six-item list puts the last item on top.
     */
    private DragSortListView.DropListener itemReorderListener
            = new DragSortListView.DropListener()
    {
        @Override
        public void drop(int from, int to)
        {
            if (from != to)
            {
                database.moveItem(from, to);
                // The adapter has not changed yet, so index from still holds the moved item.
                ChecklistItem item = adapter.getItem(from);
                adapter.remove(item);
                adapter.insert(item, to);
                Log.d("Checklist/Main", "Reordered from " + Integer.toString(from) +
                        " to " + Integer.toString(to));
                // Every real move is saved and pushed to the notification, wearable and widget.
                saveAndRefresh();
            }
        } 
    };

    /**
     * Reorders checklists in the drawer. The item list is left alone because the open checklist
     * does not change.
     */
    private DragSortListView.DropListener drawerReorderListener
            = new DragSortListView.DropListener()
    {
        @Override
        public void drop(int from, int to) {
            if (from != to) {
                database.moveChecklist(from, to);
                Checklist tmp = drawerAdapter.getItem(from);
                drawerAdapter.remove(tmp);
                drawerAdapter.insert(tmp, to);
                // Stores whatever position the database reports as current after the move, so the
                // next start reopens the same checklist.
                preferences.edit().putInt("lastChecklistPosition", database.getCurrentChecklist()).apply();
            }
        }
    };

    /**
     * Set by removeListener before the swipe dialog opens; onSwipeAction reads this pair to know
     * which row to delete or move.
     */
    private ChecklistItem selectedItem;
    private int selectedPosition;

    /**
     * Makes the checklist at a drawer position current, stores it as "lastChecklistPosition" for
     * initViews on the next start, reloads the items and title, closes the drawer, and pushes a
     * wearable update. onSwipeAction, onDeleteChecklist and setupFirstStart also call it to switch
     * checklists briefly while they work.
     */
    private void selectChecklist(int position) {
        suppressItemClick = false;
        database.setCurrentChecklist(position);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("lastChecklistPosition", position);
        editor.apply();
        refreshList();
        updateTitle();

        // Close the drawer
        drawerLayout.closeDrawers();

        saveChecklistPosition(position);
        sendWearUpdate();

        // The rating prompt appears the first time a checklist at position 5 or later (the sixth
        // or beyond) is opened; the stored "ratePrompted" flag keeps it from showing again.
        if (position > 4 && !preferences.getBoolean("ratePrompted", false))
        {
            showRateDialog();
            editor.putBoolean("ratePrompted", true);
            editor.commit();
        }
    }

    /**
     * Adds a new item to the end of the current checklist in the database and the adapter. Unless
     * fromInbox is set, it then moves the item to the top when new items go first. Example: with
     * three items the row is created at position 3, and top placement then calls drop(3, 0). Every
     * caller in this class passes fromInbox as false.
     */
    private void addItem(String text, int quantity, boolean fromInbox)
    {
        int position = adapter.getCount();
        long id = database.addItem(position, text, quantity);
        ChecklistItem tmpItem = new ChecklistItem();
        tmpItem.setId(id);
        tmpItem.setName(text);
        // Status 1 means unchecked, the same value the click handler uses.
        tmpItem.setStatus(1);
        tmpItem.setQuantity(quantity);
        adapter.add(tmpItem);
        // The drop call already runs saveAndRefresh, so the top-placement path saves twice.
        if ((! fromInbox) && (! newItemAtBottom))
        {
            itemReorderListener.drop(position, 0);
        }
        saveAndRefresh();
    }

    /**
     * Records the chosen position under "checklistPositionChangedTo", a key separate from
     * "lastChecklistPosition".
     */
    private void saveChecklistPosition(int checklistPos)
    {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("checklistPositionChangedTo", checklistPos);
        Log.d("Checklist/Main", "SharedPrefs: checklistPositionChangedTo = " +
                Integer.toString(checklistPos));
        editor.apply();
    }

    private void openContent(String itemString)
    {
        if (itemString.startsWith("www"))
        {
            ChecklistApp.log("Checklist/Main", "Text starts with www. "
                    + "Adding http prefix to " + itemString);
            Uri webpageUrl = Uri.parse("http://" + itemString);
            Intent intent = new Intent(Intent.ACTION_VIEW, webpageUrl);
            // NEW_TASK makes the browser open in its own task, outside this activity's stack.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try
            {
                startActivity(intent);
                ChecklistApp.log("Checklist/Main", "Started activity to open a www link: "
                        + webpageUrl.toString());

            } catch (ActivityNotFoundException ex)
            {
                ChecklistApp.log("Checklist/Main", "Failed to start activity to open a www link. "
                        + ex.toString());
            }
        }
        else if (itemString.contains("http"))
        {
            try
            {
                List<String> urlList = LinkExtractor.findUrls(itemString);
                if (urlList.size() > 0)
                {
                    ChecklistApp.log("Checklist/Main", "Processing first URL found: " + urlList.get(0));
                    Uri webpageUrl = Uri.parse(urlList.get(0));
                    Intent intent = new Intent(Intent.ACTION_VIEW, webpageUrl);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    try
                    {
                        startActivity(intent);
                        ChecklistApp.log("Checklist/Main", "Started activity to open a web link: "
                                + webpageUrl.toString());
                    } catch (ActivityNotFoundException ex)
                    {
                        ChecklistApp.log("Checklist/Main", "Failed to start activity to open a web link. "
                                + ex.toString());
                    }
                }
            } catch (Exception e)
            {
                ChecklistApp.log("Checklist/Main", "Tried to extract a web link but FAILED with error: "
                        + e.toString());
            }
        }
        else
        {
            String phone = LinkExtractor.findPhoneNumber(itemString);
            if (phone != null)
            {
                ChecklistApp.log("Checklist/Main", "Detected a phone number. Calling " + phone);
                // ACTION_DIAL only opens the dialer with the number filled in; the user must still
                // place the call.
                Intent intent = new Intent(Intent.ACTION_DIAL,
                        Uri.fromParts("tel", phone, null));
                startActivity(intent);
            }
        }
    }

    /**
     * Opens the edit dialog for the item at a list position. pendingMode 2 and editIndex tell
     * onItemSaved to update that row rather than add a new one. The database ID at that position
     * is used to look up the recurring task and color config, so the dialog opens with their
     * current state.
     */
    private void editItem(int position)
    {
        pendingMode = 2;
        editIndex = position;
        FragmentManager fm = getFragmentManager();
        ChecklistItem item = adapter.getItem(position);
        String itemName = item.toString();
        int quantity = item.getQuantity();
        long id = database.getItemId(editIndex);
        boolean isRecurring = ChecklistApp.findRecurringTask(id) != null;
        ConfigItem config = ChecklistApp.configStore.find(id);
        EditItemDialog inputDialog =
                new EditItemDialog(itemName, quantity, isRecurring, config);
        inputDialog.show(fm, "fragment_edit_name");
    }

    // Handles results from the barcode scanner and the image picker
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 101 comes from scanBarcode: the scanned text becomes a new item with quantity 0.
        if (requestCode == 101 && resultCode == RESULT_OK) {
            addItem(data.getStringExtra("SCAN_RESULT"), 0, false);
        }
        // Code 102 comes from onImagePickerClick. The chosen URI is stored under
        // defaultImageUriKey, and once that value is longer than two characters the menu opens
        // DefaultImageActivity directly instead of the picker.
        if (requestCode == 102
                && resultCode == RESULT_OK) {

            Uri imageUri = data.getData();
            if (imageUri != null) {
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString(ChecklistApp.defaultImageUriKey, imageUri.toString());
                editor.apply();
                Intent intent = new Intent(this, DefaultImageActivity.class);
                startActivity(intent);
            }
        }
    }

    /**
     * Handles the Intent the activity was started with. Shared plain text opens ImportItemsDialog
     * filled with that text and the current checklist preselected, and the custom action "add"
     * opens an empty item dialog. At the end the action is cleared, so a later call with the same
     * Intent does not open the dialogs again.
     */
    private void handleIncomingIntent()
    {
        Intent intent = getIntent();
        String action = intent.getAction();
        String type = intent.getType();

        if (Intent.ACTION_SEND.equals(action) && type != null)
        {
            if ("text/plain".equals(type))
            {
                String text = intent.getStringExtra(Intent.EXTRA_TEXT);
                if (text != null)
                {
                    ImportItemsDialog inputDialog =
                            new ImportItemsDialog(
                                    database.getChecklistNames(),
                                    database.getCurrentChecklist(),
                                    text);
                    FragmentManager fm = getFragmentManager();
                    inputDialog.show(fm, "ImportItemsFragment");

                    Bundle bundle = new Bundle();
                    bundle.putString("item_category", "importItemsDialog");
                    bundle.putString("content", text);
                    analytics.logEvent("processIntent", bundle);
                }
            }
        }

        // Handle a click on the quick add item
        if (action != null && action.equals("add"))
        {
            // Mode 0 makes onItemSaved add a new item.
            pendingMode = 0;
            FragmentManager fm = getFragmentManager();
            EditItemDialog inputDialog = new EditItemDialog();
            inputDialog.show(fm, "fragment_edit_name");
        }
        getIntent().setAction("");
    }

    /**
     * Shows the change log once per version name by comparing it with the stored "lastVersion".
     * The first-start branch of setupFirstStart does not call this method, so "lastVersion" stays
     * empty until the second launch, which then shows the log once.
     */
    private void showChangeLogIfUpdated()
    {
        try
        {
            PackageInfo pInfo = getPackageManager().getPackageInfo(
                    getPackageName(), 0);
            // Detect app version name
            String currentVersionName = pInfo.versionName;
            String lastVersionName = preferences.getString("lastVersion", "");
            if (! currentVersionName.equals(lastVersionName))
            {
                FragmentManager fm = getFragmentManager();
                ChangeLogDialog inputDialog = new ChangeLogDialog();
                inputDialog.show(fm, getString(R.string.change_log_title));
                // Write the current version name
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString("lastVersion", currentVersionName);
                editor.apply();
            }
        } catch (NameNotFoundException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Runs once, while "firstStart" is still true. It fills the lists with sample items, starts
     * the quick tour, and clears the flag. On later starts it only checks the change log.
     */
    private void setupFirstStart()
    {
        boolean firstStart = preferences.getBoolean("firstStart", true);
        if (firstStart)
        {
            Locale defaultLocale = Locale.getDefault();
            String localeString = defaultLocale.getDisplayLanguage();
            // The test compares the default locale's display language name with a fixed string, so
            // it only matches when that name is exactly the Russian self-name.
            if (localeString.equals("русский"))
            {
                addItem("🚨 Проверить штрафы", 0, false);
                addItem("📞 Позвонить родителям", 0, false);
                addItem("💳 Пополнить баланс кредитки", 0, false);
                addItem("🌴 Составить список вещей", 0, false);
                addItem("🏠 Заплатить за квартиру", 0, false);

                // The second checklist is given position 1, which assumes only the default
                // checklist at position 0 exists on first start.
                long id = database.addChecklist("Список продуктов", 1);
                Checklist listItem =
                        new Checklist();
                listItem.setId(id);
                listItem.setName("Список продуктов");
                listItem.setPosition(1);
                drawerAdapter.add(listItem);
                // addItem always writes to the current checklist, so the new checklist is selected
                // before its items are added, and position 0 is selected again afterwards.
                selectChecklist(1);

                addItem("🍎 Красные яблоки", 5, false);
                addItem("🍋 Лимоны", 3, false);
                addItem("🍉 Арбуз", 1, false);
                addItem("🍗 Курица", 1, false);
                addItem("🍞 Хлеб белый", 1, false);
                selectChecklist(0);
            }
            else
            {
                addItem("🏠 Pay the rent", 0, false);
                addItem("📞 Call parents", 0, false);
                addItem("🌴 Prepare for vacation", 0, false);
            }
            final Intent quickTourIntent = new Intent(this, QuickTourActivity.class);
            startActivity(quickTourIntent);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean("firstStart", false);
            editor.apply();
        }
        else
        {
            showChangeLogIfUpdated();
        }
    }

    /**
     * Must run after preferences is set. It opens the database, restores the last checklist, and
     * builds both adapters before any view uses them. It then wires up the drawer toggle, drawer
     * drag-sorting and long-press editing, registers the preference listener, and starts the
     * asynchronous billing connection.
     */
    private void initViews()
    {
        suppressItemClick = false;
        database = new ChecklistDatabase(this);
        try
        {
            database.open();
            // Defaults to position 0, the first checklist, when nothing has been stored yet.
            int lastChecklistPosition = preferences.getInt("lastChecklistPosition", 0);
            database.setCurrentChecklist(lastChecklistPosition);
            adapter =
                    new ItemAdapter(this, R.layout.list_item_handle_right, R.id.text,
                            database.getItems());
            drawerAdapter = new DrawerAdapter(this,
                    R.layout.drawer_list_item, R.id.checklist_text, database.getChecklists());
        } catch (SQLException e) {
            e.printStackTrace();
        }

        // enabling action bar app icon and behaving it as toggle button
        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setHomeButtonEnabled(true);

        drawerLayout = findViewById(R.id.drawer_layout);

        drawerLayout.setDrawerShadow(R.drawable.drawer_shadow,
                Gravity.START);

        // The toggle keeps drawerOpen up to date and invalidates the options menu on each open and
        // close.
        drawerToggle = new ActionBarDrawerToggle(
                this,                  /* host Activity */
                drawerLayout,         /* DrawerLayout object */
                R.drawable.ic_drawer,  /* nav drawer icon to replace 'Up' caret */
                R.string.drawer_open,  /* "open drawer" description */
                R.string.drawer_close  /* "close drawer" description */
        )
        {
            // Called when a drawer has settled in a completely open state
            @Override
            public void onDrawerOpened(View view)
            {
                invalidateOptionsMenu();
                drawerOpen = true;
            }

            // Called when a drawer has settled in a completely closed state
            @Override
            public void onDrawerClosed(View drawerView) {
                invalidateOptionsMenu();
                drawerOpen = false;
            }
        };

        // Set the drawer toggle as the DrawerListener
        drawerLayout.setDrawerListener(drawerToggle);

        drawerListView = findViewById(R.id.drawerListView);
        drawerListView.setAdapter(drawerAdapter);
        drawerListView.setDropListener(drawerReorderListener);
        // the drag controller
        drawerFloatManager =
                new ListDragController(drawerListView);
        // Drags in the drawer start only from the view with this handle ID in each row.
        drawerFloatManager.setDragHandleId(R.id.drawer_drag_handle);
        drawerListView.setFloatViewManager(drawerFloatManager);
        drawerListView.setOnTouchListener(drawerFloatManager);
        drawerListView.setDragEnabled(true);
        drawerFloatManager.setBackgroundColor(Color.GRAY);
        drawerListView.setOnItemClickListener(new ChecklistActivity.DrawerItemClickListener());
        // A long press on a checklist records its position and opens the rename/delete dialog;
        // returning false leaves the event unconsumed.
        drawerListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
        {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
            {
                editIndex = position;
                showEditChecklistDialog();
                return false;
            }
        });

        updateTitle();
        // From here on every preference write, including those made by this class, triggers
        // onSharedPreferenceChanged.
        preferences.registerOnSharedPreferenceChangeListener(this);

        // Establish connection to billing service
        billingClient = BillingClient.newBuilder(this)
                .setListener(this)
                .build();
        // Once billing connects, the in-app purchases already owned are checked, so an ads-free
        // purchase made earlier (for example before a reinstall) is applied again.
        BillingClientStateListener billingClientStateListener = new BillingClientStateListener()
        {
            @Override
            public void onBillingSetupFinished(int billingResponseCode)
            {
                // 0: OK
                if (billingResponseCode == 0)
                {
                    ChecklistApp.log("Checklist/Main", "onBillingSetupFinished");
                    List<Purchase> purchasesList =
                            billingClient.queryPurchases("inapp").getPurchasesList();
                    // A null list is treated as having nothing to restore.
                    if (purchasesList == null)
                    {
                        ChecklistApp.log("Checklist/Main", "getPurchasesList is null");
                        return;
                    }
                    for (Purchase purchase : purchasesList)
                    {
                        ChecklistApp.log("Checklist/Main", purchase.toString());
                        String sku = purchase.getSku();
                        // Any purchase other than "adsfree" is only logged and reported.
                        if (! "adsfree".equals(sku))
                        {
                            ChecklistApp.log("Checklist/Main", "Incorrect SKU: " + purchase.getSku());
                            Bundle bundle = new Bundle();
                            bundle.putString("item_category", "BILLING");
                            bundle.putString("content", purchase.getSku());
                            analytics.logEvent("Incorrect_SKU", bundle);
                            continue;
                        }
                        // If the flag is already set the activity is not recreated again, which
                        // stops a recreate loop each time billing connects.
                        if (preferences.getBoolean("adsfree", false))
                        {
                            ChecklistApp.log("Checklist/Main", "Already purchased adsfree " + purchase.a());
                        }
                        else
                        {
                            ChecklistApp.log("Checklist/Main", "Just purchased adsfree " + purchase.a());
                            SharedPreferences.Editor editor = preferences.edit();
                            editor.putBoolean("adsfree", true);
                            editor.apply();
                            // Recreating runs onCreate again, which reads the new flag and hides
                            // the ad view.
                            recreate();
                        }
                    }
                } else
                {
                    Bundle bundle = new Bundle();
                    bundle.putString("item_category", "BILLING");
                    bundle.putString("content", Integer.toString(billingResponseCode));
                    analytics.logEvent("Billing_Setup_Failed", bundle);
                }
            }

            // A lost connection is only logged; nothing here reconnects.
            @Override
            public void onBillingServiceDisconnected()
            {
                ChecklistApp.log("Checklist/Main", "onBillingServiceDisconnected");
            }
        };
        billingClient.startConnection(billingClientStateListener);

    }

    /**
     * Asks the user to rate the app. "Rate it" opens the store app's page, or the store's web page
     * when no app handles the market URI; both choices are reported to analytics.
     */
    private void showRateDialog()
    {
        Bundle bundle = new Bundle();
        bundle.putString("item_category", "USER SATISFACTION");
        analytics.logEvent("CALLED_RATE_THIS_APP", bundle);
        new Builder(this)
                .setTitle(R.string.rate_app_label)
                .setMessage(getString(R.string.ask_to_rate))
                .setPositiveButton(R.string.rate_it, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Uri uri = Uri.parse("market://details?id=com.dranodex.checklist");
                        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                        try
                        {
                            startActivity(goToMarket);
                        }
                        catch (ActivityNotFoundException e)
                        {
                            startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("http://play.google.com/store/apps/details?id=com.dranodex.checklist")));
                        }
                        Bundle bundle = new Bundle();
                        bundle.putString("item_category", "USER SATISFACTION");
                        analytics.logEvent("PROCEED_TO_GOOGLE_PLAY", bundle);
                    }
                })
                .setNegativeButton(R.string.no_thanks, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        Bundle bundle = new Bundle();
                        bundle.putString("item_category", "USER SATISFACTION");
                        analytics.logEvent("CANCELLED_RATE_THIS_APP", bundle);
                    }
                }).show();
    }

    /**
     * Sets the action bar title to the current checklist's name.
     */
    private void updateTitle() {
        getActionBar().setTitle(database.getChecklistName(database.getCurrentChecklist()));
    }

    /**
     * Publishes a change made to the current checklist. It raises the "phoneUpdated" flag and
     * updates the notification, the wearable data item and the widget. It does not reload the
     * adapter, so callers must update it first.
     */
    private void saveAndRefresh()
    {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("phoneUpdated", true);
        Log.d("Checklist/Main", "editor.putBoolean(\"phoneUpdated\", true);");
        editor.apply();
        updateNotification();
        sendWearUpdate();
        ChecklistApp.refreshWidget();
    }

    /**
     * The notification receives the current checklist's unchecked items together with its name.
     */
    private void updateNotification()
    {
        String checklistName = database.getChecklistName(database.getCurrentChecklist());
        ChecklistApp.showNotification(database.getUncheckedItems(), checklistName);
    }

    /**
     * Rebuilds the adapter from the database. Bulk database operations use it because they change
     * rows the adapter cannot update one by one. It does not push wearable or widget updates.
     */
    private void refreshList()
    {
        adapter.clear();
        adapter.addAll(database.getItems());
        adapter.notifyDataSetChanged();
        updateTitle();
        updateNotification();
    }

    /**
     * pendingMode 3 makes onChecklistSaved rename the checklist at editIndex, and
     * onDeleteChecklist reads the same editIndex.
     */
    private void showEditChecklistDialog() {
        // If you click on the first checklist in the drawer, you cannot delete it.
        boolean canDelete = editIndex > 0;
        pendingMode = 3;
        FragmentManager fm = getFragmentManager();
        EditChecklistDialog inputDialog =
                new EditChecklistDialog(database.getChecklistName(editIndex), canDelete);
        inputDialog.show(fm, "edit_checklist");
    }

    /**
     * Offers the review dialog once the user has more than 3 checklists or more than 9 items in
     * the current one, for example 4 checklists or 10 items, unless "asked_to_rate_already" is
     * set. This method does not set that flag.
     */
    private void maybeAskForReview()
    {
        boolean askedPreviously = preferences.getBoolean("asked_to_rate_already", false);
        if ( (! askedPreviously) &&
                ( drawerAdapter.getCount() > 3 || adapter.getCount() > 9)
                )
        {
            FragmentManager fm = getFragmentManager();
            AskForReviewDialog inputDialog =
                    new AskForReviewDialog();
            inputDialog.show(fm, "askForReviewDialog");
        }
    }

    /**
     * Does nothing unless onCreate found the wearable companion app. The data item at "/update"
     * carries the current items as JSON, the unchecked count and the checklist name. The timestamp
     * makes each put differ from the last, and the Data Layer reports only changed data.
     */
    public void sendWearUpdate() {
        if (wearAvailable)
        {
            PutDataMapRequest dataMap = PutDataMapRequest.create("/update");
            dataMap.getDataMap().putLong("timestamp", System.currentTimeMillis());
            ArrayList<ChecklistItem> items = database.getItems();
            String itemsString = new Gson().toJson(items);
            Log.d("Checklist/Main", itemsString);
            dataMap.getDataMap().putString("items", itemsString);
            dataMap.getDataMap().putInt("unchecked", database.getUncheckedItems().size());
            dataMap.getDataMap().putString("checklist", database.getChecklistName(database.getCurrentChecklist()));
            PutDataRequest request = dataMap.asPutDataRequest();
            // Urgent requests are sent to connected devices right away instead of being batched.
            request.setUrgent();
            Wearable.getDataClient(getApplicationContext())
                    .putDataItem(request)
                    .addOnSuccessListener(new OnSuccessListener<DataItem>() {
                        @Override
                        public void onSuccess(DataItem dataItem) {
                            Log.d("Checklist/Main", "onSuccess sending update: " + dataItem);
                        }
                    });
        }
    }

    /**
     * Called when some action is initiated from the swipe dialog:
     * 0 refreshes the list, 1 deletes the item, 2 moves it to another checklist.
     */
    @Override
    public void onSwipeAction(int action, int newChecklistPos)
    {
        // The ID is read before any branch changes the list, because both delete and move need the
        // ID of the row that was swiped.
        long id = database.getItemId(selectedPosition);

        switch (action)
        {
            // A refresh returns early, skipping the manager refreshes at the end.
            case 0:
                refreshList();
                return;
            case 1:
                Log.println(Log.INFO, "Checklist/Main", "Deleting item '" + selectedItem.toString() +
                        "' from position " + selectedPosition + "..");
                // Recurring tasks and color configs are keyed by item ID, so they are removed
                // together with the item.
                boolean deletedRecurringTask = ChecklistApp.removeRecurringTask(id);
                if (deletedRecurringTask)
                {
                    Log.d("Checklist/Main", "Deleted recurring task " + id);
                    Bundle bundle = new Bundle();
                    bundle.putString("item_category", "RECURRING");
                    bundle.putString("content", selectedItem.toString());
                    analytics.logEvent("DELETED_RECURRING_TASK", bundle);
                }
                ChecklistApp.configStore.remove(id);
                database.deleteItem(selectedPosition);
                adapter.remove(selectedItem);
                Toast.makeText(getApplicationContext(),
                        getString(R.string.delete_item) + " '" + selectedItem.toString() + "'",
                        Toast.LENGTH_SHORT).show();
                if (vibrateEnabled)
                {
                    try {
                        // Any failure to get or use the vibrator is only printed, and the delete
                        // still completes.
                        Vibrator vibrator = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);
                        vibrator.vibrate(50L);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                saveAndRefresh();
                break;
            // A move is a delete plus a re-add: the item gets a new ID in the target checklist,
            // and addItem makes it unchecked again. The recurring task and color config are read
            // under the old ID first, then stored again under the new one.
            case 2:
                String oldChecklist = database.getChecklistName(database.getCurrentChecklist());
                String newChecklist = database.getChecklistName(newChecklistPos);
                Log.d("Checklist/Main", "Moved item '" + selectedItem.toString()
                        + "' from checklist '" + oldChecklist
                        + "' to '" + newChecklist + "'");
                // Handle recurring tasks
                RecurringTask recurringTask = ChecklistApp.findRecurringTask(id);
                // Handle colored tasks
                ConfigItem configItem = ChecklistApp.configStore.find(id);
                // Move will delete the original item
                database.deleteItem(selectedPosition);
                adapter.remove(selectedItem);
                // Saved before switching, so the original checklist can be shown again at the end.
                int oldChecklistPosition = database.getCurrentChecklist();
                selectChecklist(newChecklistPos);
                // The re-add goes into the target checklist, which is now current, with the same
                // name and quantity.
                addItem(selectedItem.toString(), selectedItem.getQuantity(), false);
                if (recurringTask != null)
                {
                    Log.e("Checklist/Main", "Delete recurring " +
                            "task " + Long.toString(recurringTask.itemId) + " while MOVING");
                    ChecklistApp.removeRecurringTask(recurringTask.itemId);
                    // The new row is at index 0 when new items go on top; otherwise it is last.
                    // Example: a target with 4 items gets the new row at index 4.
                    int newPosition = 0;
                    if (newItemAtBottom)
                    {
                        newPosition = adapter.getCount() - 1;
                    }
                    Log.e("Checklist/Main", "New position " + newPosition);
                    // Reads the new item's ID while the target checklist is still current.
                    recurringTask.itemId = database.getItemId(newPosition);
                    Log.e("Checklist/Main", "New id = " + recurringTask.itemId);
                    ChecklistApp.saveRecurringTask(recurringTask);
                    Toast.makeText(getApplicationContext(), getString(R.string.move_to_text)
                                    + " '" + newChecklist + "'",
                            Toast.LENGTH_SHORT).show();
                    Bundle bundle = new Bundle();
                    bundle.putString("item_category", "RECURRING");
                    bundle.putString("content", selectedItem.toString() + " -> " + newChecklist);
                    analytics.logEvent("MOVED_RECURRING_TASK", bundle);
                }
                else
                {
                    Log.e("Checklist/Main", "Not a recurring task");
                }
                if (configItem != null)
                {
                    Log.e("Checklist/Main", "Delete colored " +
                            "task " + Long.toString(configItem.itemId) + " while MOVING");
                    ChecklistApp.configStore.remove(configItem.itemId);
                    int newPosition = 0;
                    if (newItemAtBottom)
                    {
                        newPosition = adapter.getCount() - 1;
                    }
                    Log.e("Checklist/Main", "New position " + newPosition);
                    configItem.itemId = database.getItemId(newPosition);
                    Log.e("Checklist/Main", "New id = " + configItem.itemId);
                    ChecklistApp.configStore.save(configItem);
                }
                else
                {
                    Log.e("Checklist/Main", "Not a colored task");
                }
                // Switching back reloads the original list, so the removed row disappears from
                // view.
                selectChecklist(oldChecklistPosition);
                if (vibrateEnabled)
                {
                    try {
                        Vibrator vibrator = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);
                        vibrator.vibrate(50L);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
            default:
                return;
        }

        // Both a delete and a move change checked counts, so these managers are refreshed.
        CerberusManager.refresh();
        ProgressManager.refresh();
    }

    /**
     * Called with the text of selected items from the Share dialog
     */
    @Override
    public void onItemsImported(int mode, String importString)
    {
        // The mode value is the checklist position chosen in the import dialog. Setting it
        // directly, without selectChecklist, leaves "lastChecklistPosition" unchanged and the
        // drawer as it was.
        database.setCurrentChecklist(mode);
        refreshList();
        // Prepare data structures
        HashMap<String, ChecklistItem> existingItems =
                database.getItemsByName();
        LinkedHashMap<String, Integer> importedItems =
                new LinkedHashMap<>();
        // Text is split into lines. With fewer than three lines, commas also act as separators, so
        // "milk, eggs" becomes two items.
        String [] linesArray = importString.split("\n");
        if (linesArray.length < 3) // Too few lines in the selection
        {
            linesArray = importString.split(",|\n");
        }
        for (String line : linesArray)
        {
            line = line.trim();
            int quantity = 0;
            // A last word that parses as a number becomes the quantity, capped at 999, and is
            // removed from the name. "apples 12" gives apples with quantity 12, and "cola 5000"
            // gives quantity 999. Otherwise the parse error is printed and the quantity stays 0.
            String [] words = line.split(" ");
            // Maybe the quantity is added to the item name
            if (words.length > 1)
            {
                try
                {
                    quantity = Integer.parseInt(words[words.length - 1]);
                    if (quantity > 999) {
                        quantity = 999;
                    }
                    line = line.substring(0, line.lastIndexOf(" "));
                } catch (NumberFormatException nfe)
                {
                    nfe.printStackTrace();
                }
            }
            // Process the line
            ChecklistItem existing =
                    existingItems.get(line.toUpperCase());
            // Case: item exists
            if (existing != null)
            {
                // An existing item is updated in place: it is unchecked and gets the imported
                // quantity, which is 0 when the line had no number. Its stored position is used as
                // the adapter index, so it relies on the refreshList above.
                int position = existing.getPosition();
                database.updateItem(position, existing.toString(), quantity);
                database.setItemStatus(position, 1);
                adapter.getItem(position).setQuantity(quantity);
                adapter.getItem(position).setStatus(1);
            }
            // Case: it's a new item
            else
            {
                // New names are kept in first-seen order; a repeated name keeps its first place
                // and takes the last quantity seen.
                importedItems.put(line, quantity);
            }
        }
        // Add to the database
        if (newItemAtBottom)
        {
            Set<Entry<String, Integer>> entrySet = importedItems.entrySet();
            for (Iterator<Entry<String, Integer>> it = entrySet.iterator(); it.hasNext();)
            {
                Entry<String, Integer> entry = it.next();
                addItem(entry.getKey(), entry.getValue(), false);
            }
        }
        else
        {
            // In top mode each addItem moves its item to index 0, so adding in reverse order
            // leaves the list in import order. Example: a, b, c are added as c, b, a and end up a,
            // b, c.
            List<String> reverseOrderedKeys =
                    new ArrayList<String>(importedItems.keySet());
            Collections.reverse(reverseOrderedKeys);
            for (String key : reverseOrderedKeys)
            {
                addItem(key, importedItems.get(key), false);
            }
        }
        saveAndRefresh();
        Bundle bundle = new Bundle();
        bundle.putString("item_category", "TASKS");
        bundle.putString("content", importString);
        analytics.logEvent("IMPORT", bundle);
    }


    /**
     * Receives the result of the purchase flow. Code 0 with purchases applies the ads-free flag,
     * reports it and recreates the activity; code 1 is reported as a cancellation. Any other code
     * is only logged by the first line.
     */
    @Override
    public void onPurchasesUpdated(int responseCode, List<Purchase> purchases)
    {
        ChecklistApp.log("Checklist/Main", "onPurchasesUpdated code: " + Integer.toString(responseCode));
        // 0: OK, 1: user cancelled
        if (responseCode == 0 && purchases != null)
        {
            for (Purchase purchase : purchases)
            {
                String sku = purchase.getSku();
                if (! "adsfree".equals(sku))
                {
                    ChecklistApp.log("Checklist/Main", "Incorrect SKU: " + purchase.getSku());
                    Bundle bundle = new Bundle();
                    bundle.putString("item_category", "BILLING");
                    bundle.putString("content", purchase.getSku());
                    analytics.logEvent("Incorrect_SKU", bundle);
                    continue;
                }
                ChecklistApp.log("Checklist/Main", "Purchased adsfree " + purchase.a());
                SharedPreferences.Editor editor = preferences.edit();
                editor.putBoolean("adsfree", true);
                editor.apply();
                Bundle bundle = new Bundle();
                bundle.putString("item_category", "BILLING");
                bundle.putString("content", purchase.a());
                analytics.logEvent("Purchased_ADSFREE", bundle);
                recreate();
            }
        } else if (responseCode == 1)
        {
            Bundle bundle = new Bundle();
            bundle.putString("item_category", "BILLING");
            analytics.logEvent("User_cancelled_purchase_flow", bundle);
        }
    }

    /**
     * Called when user adds a new checklist or edits an existing one
     */
    @Override
    public void onChecklistSaved(String checklistName) {
        // Case: add a new checklist item
        if (pendingMode != 3)
        {
            // Any mode other than 3 adds a new checklist at the end of the drawer and opens it.
            // Example: with 3 checklists the new one gets position 3.
            int drawerSize = drawerAdapter.getCount();
            long id = database.addChecklist(checklistName, drawerSize);
            Checklist checklist =
                    new Checklist();
            checklist.setId(id);
            checklist.setName(checklistName);
            checklist.setPosition(drawerSize);
            drawerAdapter.add(checklist);
            selectChecklist(drawerSize);
        }
        // Case: edit an existing checklist item
        else
        {
            // Rename path: the database, the drawer row and the title are all updated, and
            // editIndex is released.
            database.renameChecklist(checklistName, editIndex);
            drawerAdapter.getItem(editIndex).setName(checklistName);
            drawerAdapter.notifyDataSetChanged();
            editIndex = -1;
            updateTitle();
        }
        saveAndRefresh();
        // Resetting the mode makes the next dialog result default to adding.
        pendingMode = 0;
    }

    /**
     * Called when the user adds a new item or edits an existing one
     */
    @Override
    public void onItemSaved(String name, int quantity, boolean recurring, ConfigItem configItem)
    {
        // Any mode other than 2 adds. addItem has already saved, so only the recurring task and
        // color config, keyed by the new item's ID, are handled here.
        if (pendingMode != 2)
        {
            addItem(name, quantity, false);
            // The new item is at index 0 in top mode, otherwise at the last index.
            int newItemPosition = 0;
            if (newItemAtBottom)
            {
                newItemPosition = adapter.getCount() - 1;
            }
            if (recurring)
            {
                RecurringTask recurringTask = new RecurringTask(database.getItemId(newItemPosition), name);
                ChecklistApp.saveRecurringTask(recurringTask);
                Bundle bundle = new Bundle();
                bundle.putString("item_category", "RECURRING");
                bundle.putString("content", name);
                analytics.logEvent("ADDED_RECURRING_TASK", bundle);
            }
            if (configItem != null)
            {
                configItem.itemId = database.getItemId(newItemPosition);
                ChecklistApp.configStore.save(configItem);
            }
        }
        else
        {
            // Edit path: the database and adapter row at editIndex are updated in place, so the
            // item's ID stays the same.
            database.updateItem(editIndex, name, quantity);
            adapter.getItem(editIndex).setName(name);
            adapter.getItem(editIndex).setQuantity(quantity);
            long id = database.getItemId(editIndex);
            if (recurring)
            {
                RecurringTask task = new RecurringTask(id, name);
                ChecklistApp.saveRecurringTask(task);
                Bundle bundle = new Bundle();
                bundle.putString("item_category", "RECURRING");
                bundle.putString("content", name);
                analytics.logEvent("UPDATED_RECURRING_TASK", bundle);
            }
            else
            {
                // If the item was no longer recurring after the update, delete the task entry
                ChecklistApp.removeRecurringTask(id);
            }
            // A null config leaves any existing color config for the item unchanged.
            if (configItem != null)
            {
                configItem.itemId = id;
                ChecklistApp.configStore.save(configItem);
            }
            adapter.notifyDataSetChanged();
            editIndex = -1;
            saveAndRefresh();
        }
        pendingMode = 0;
        // The long press that opened the edit set this flag; it is cleared so the next click
        // toggles again.
        suppressItemClick = false;
    }

    /**
     * Called when the user selects the about option in the menu
     */
    public void about(MenuItem mi) {
        // Shows the about dialog with the installed version name; if the package lookup fails, the
        // error is printed and no dialog appears.
        try
        {
            PackageInfo pInfo = getPackageManager().getPackageInfo(
                    getPackageName(), 0);
            // Detect app version name
            String versionName = pInfo.versionName;
            FragmentManager fm = getFragmentManager();
            AboutDialog inputDialog = new AboutDialog();
            inputDialog.setVersionName(versionName);
            inputDialog.show(fm, "about");

            Bundle bundle = new Bundle();
            bundle.putString("item_category", "ChecklistActivity");
            analytics.logEvent("OPENED_ABOUT_PAGE", bundle);
        } catch (NameNotFoundException e)
        {
            e.printStackTrace();
        }

    }

    @Override
    public void onDeleteChecklist()
    {
        // Asks for confirmation before deleting the checklist at editIndex, which the long-press
        // handler set in the drawer.
        new Builder(this)
                .setTitle(R.string.delete_checklist)
                .setMessage(getString(R.string.confirm_delete_checklist) + " '" + database.getChecklistName(editIndex) + "'?")
                .setPositiveButton(R.string.dialog_delete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // The drawer entry is captured before selectChecklist, which the next step
                        // calls.
                        Checklist listItem =
                                drawerAdapter.getItem(editIndex);
                        // The checklist is made current so that getItems returns its items, whose
                        // recurring tasks and color configs are then removed by ID.
                        selectChecklist(editIndex);
                        for (ChecklistItem item : database.getItems())
                        {
                            ChecklistApp.removeRecurringTask(item.getId());
                            ChecklistApp.configStore.remove(item.getId());
                            Log.e("Checklist/Main", "Deleted recurring task " + item.getId());
                        }
                        database.deleteChecklist(editIndex);
                        drawerAdapter.remove(listItem);
                        // After the delete, position 0 is opened; showEditChecklistDialog never
                        // allows deleting that checklist.
                        selectChecklist(0);
                        saveAndRefresh();
                    }
                })
                .setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                    }
                }).show();
    }

    /**
     * When the chat app is missing, this offers to open a store search for its package; the dialog
     * has no negative button.
     */
    public void showSkypeMissingDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Warning");
        builder.setMessage(R.string.skype_not_found);
        String buttonText = getString(R.string.yes);
        builder.setPositiveButton(buttonText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Download Skype
                Uri uri = Uri.parse("market://search?q=pname:com.skype.raider");
                Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(goToMarket);
            }
        });
        builder.show();
    }

    /**
     * The explicit component means only that app's main activity can handle the chat URI; if it is
     * not installed, the install prompt appears.
     */
    public void chat(MenuItem item) {
        Bundle bundle = new Bundle();
        bundle.putString("item_category", "USER SATISFACTION");
        analytics.logEvent("CHAT_WITH_DEVELOPER", bundle);
        Intent voipIntent = new Intent(Intent.ACTION_VIEW);
        voipIntent.setData(Uri.parse("skype:" + "support.contact" + "?chat"));
        voipIntent.setComponent(new ComponentName("com.skype.raider",
                        "com.skype.raider.Main"));
        voipIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try
        {
            startActivity(voipIntent);
        } catch (ActivityNotFoundException ex)
        {
            Log.d("Checklist/Main", "Skype not found. Install?");
            showSkypeMissingDialog();
        }
    }

    /**
     * Called from the menu to mark all items
     */
    public void checkAllItems(MenuItem item)
    {
        // Bulk change in the database, so the list is reloaded before the change is published.
        database.checkAllItems();
        refreshList();
        saveAndRefresh();
    }

    // Prompts the user to download the app if barcode scanner is not found
    public void showBarcodeMissingDialog()
    {
        // Shown when scanBarcode finds no app for the scan action; "Yes" opens a store search for
        // the scanner package.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Warning");
        builder.setMessage("Barcode app not found. Download?");
        String buttonText = "Yes";
        builder.setPositiveButton(buttonText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Download barcode reader
                String packageName = "com.google.zxing.client.android";
                Uri uri = Uri.parse("market://search?q=pname:" + packageName);
                Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(goToMarket);
            }
        });
        builder.show();
    }

    /**
     * After confirmation, removes every item in the current checklist. Each item's recurring task
     * and color config are removed first, while their IDs can still be read from the database.
     */
    public void deleteAllItems(MenuItem item)
    {
        new Builder(this)
                .setTitle(R.string.delete_all_items)
                .setMessage(getString(R.string.confirm_delete_all_items) + "?")
                .setPositiveButton(R.string.dialog_delete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        for (ChecklistItem item : database.getItems())
                        {
                            boolean deletedRecurringTask = ChecklistApp.removeRecurringTask(item.getId());
                            if (deletedRecurringTask)
                            {
                                Log.e("Checklist/Main", "Deleted recurring task " + item.getId());
                            }
                            ChecklistApp.configStore.remove(item.getId());
                        }
                        database.deleteAllItems();
                        // The adapter is cleared directly instead of being reloaded, because the
                        // checklist is now empty.
                        adapter.clear();
                        saveAndRefresh();
                    }
                })
                .setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).show();
    }

    /**
     * Shares the current checklist as plain text through the system chooser, with the checklist
     * name as the subject. The positive button exports with exportItems(false) and the negative
     * button with exportItems(true); analytics labels them as unchecked-only and including
     * completed.
     */
    public void exportItems(final MenuItem item)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.export_dialog_title);
        builder.setMessage(R.string.export_dialog_message);
        builder.setPositiveButton(R.string.export_dialog_positive, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_SUBJECT,
                        database.getChecklistName(database.getCurrentChecklist()));
                String exportString = database.exportItems(false);
                sendIntent.putExtra(Intent.EXTRA_TEXT, exportString);
                startActivity(Intent.createChooser(sendIntent,
                        getString(R.string.export_title)));
                Bundle bundle = new Bundle();
                bundle.putString("item_category", "TASKS");
                bundle.putString("value", "UNCHECKED ONLY");
                bundle.putString("content", exportString);
                analytics.logEvent("EXPORT", bundle);
            }
        });
        builder.setNegativeButton(R.string.export_dialog_negative, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_SUBJECT,
                        database.getChecklistName(database.getCurrentChecklist()));
                String exportString = database.exportItems(true);
                sendIntent.putExtra(Intent.EXTRA_TEXT, exportString);
                startActivity(Intent.createChooser(sendIntent,
                        getString(R.string.export_title)));
                Bundle bundle = new Bundle();
                bundle.putString("item_category", "TASKS");
                bundle.putString("value", "INCLUDING COMPLETED");
                bundle.putString("content", exportString);
                analytics.logEvent("EXPORT", bundle);
            }
        });
        builder.show();
    }

    //Help
    public void help(MenuItem item) {
        // Opens the same quick tour shown on first start.
        Intent myIntent = new Intent(getApplicationContext(), QuickTourActivity.class);
        startActivity(myIntent);
        Bundle bundle = new Bundle();
        bundle.putString("item_category", "USER SATISFACTION");
        analytics.logEvent("OPENED_HELP_PAGE", bundle);
    }

    public void importItems(MenuItem mi)
    {
        // Opens the import dialog with empty text and the current checklist preselected; the
        // result arrives in onItemsImported.
        ImportItemsDialog inputDialog =
                new ImportItemsDialog(
                        database.getChecklistNames(),
                        database.getCurrentChecklist(),
                        "");
        FragmentManager fm = getFragmentManager();
        inputDialog.show(fm, "ImportItemsFragment");
    }

    /**
     * Called from the add menu item
     */
    public void onAddItemMenuClick(MenuItem btn)
    {
        // While the drawer is open the add button creates a checklist, otherwise an item; mode 0
        // makes both callbacks add rather than edit.
        pendingMode = 0;
        FragmentManager fm = getFragmentManager();
        if (drawerOpen)
        {
            EditChecklistDialog inputDialog =
                    new EditChecklistDialog();
            inputDialog.show(fm, "edit_checklist");
        }
        else
        {
            EditItemDialog inputDialog = new EditItemDialog();
            inputDialog.show(fm, "fragment_edit_name");
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        // The drawer toggle must receive configuration changes to keep its icon state correct.
        drawerToggle.onConfigurationChanged(newConfig);
    }

    /**
     * Setup order matters here. Preferences and the config store are created before initViews uses
     * them, the split option before the window content exists, then views, ads and list wiring.
     * First-start seeding and intent handling run last, when the adapters exist.
     */
    @SuppressLint("WrongViewCast")
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        appContext = getApplicationContext();
        preferences = PreferenceManager.getDefaultSharedPreferences(
                getApplicationContext());

        // If calendar access is already granted, ChecklistApp.calendarAccess is set; otherwise a
        // request with code 1 is made and the flag is left unchanged here.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_CALENDAR)
                != PackageManager.PERMISSION_GRANTED)
        {
            ChecklistApp.log("Checklist/Main", "Requesting permission READ_CALENDAR..");
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.READ_CALENDAR},
                    1);
        }
        else
        {
            ChecklistApp.log("Checklist/Main", "Permission READ_CALENDAR granted.");
            ChecklistApp.calendarAccess = true;
        }

        ChecklistApp.configStore = new ConfigStore(appContext);

        // Split action bar when the option is set
        if (preferences.getBoolean("split", false)) {
            // Window UI options only take effect when set before the content view is created;
            // changing "split" later recreates the activity to apply it.
            getWindow().setUiOptions(ActivityInfo.UIOPTION_SPLIT_ACTION_BAR_WHEN_NARROW);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.drawer_relative);
        initViews();

        Locale defaultLocale = Locale.getDefault();
        // The promo notification is shown at most once, and only when the display language is
        // Russian.
        if ( (defaultLocale.getDisplayLanguage().equals("русский")) && (! preferences.getBoolean(
                "ROCKET_REPLY_PROMO_SHOWN", false)) )
        {
            ChecklistApp.log("Checklist/Main", "Showing Rocket Reply promo notification..");
            ChecklistApp.showRocketReplyPromo();
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean("ROCKET_REPLY_PROMO_SHOWN", true);
            editor.apply();
        }

        // Wearable updates are enabled only if the wearable companion app's package is among the
        // installed applications.
        List<ApplicationInfo> packages = getPackageManager().getInstalledApplications(PackageManager.GET_META_DATA);
        for (ApplicationInfo packageInfo : packages) {
            if(packageInfo.packageName.equals("com.google.android.wearable.app")) {
                wearAvailable = true;
            }
        }

        adView = findViewById(R.id.adView);
        overlayView = findViewById(R.id.overlay);
        overlayView.setVisibility(View.GONE);
        boolean adsfreePurchased = preferences.getBoolean("adsfree", false);
        // Ads stay hidden after the ads-free purchase or while usage is small: at most 4
        // checklists and at most 14 items in the open one. Example: a fifth checklist, or a
        // fifteenth item at start, makes ads load.
        if ( (adsfreePurchased) ||
                (drawerAdapter.getCount() <= 4 &&
                adapter.getCount() <= 14) )
        {
            adView.setVisibility(View.GONE);
            overlayView.setVisibility(View.GONE);
        }
        else
        {
            // Initialize the Mobile Ads SDK with an AdMob App ID.
            MobileAds.initialize(this,
                    "ca-app-pub-XXXXXXXXXXXXXXXX~XXXXXXXXXX");
            AdRequest adRequest =
                    new AdRequest.Builder().build();
            adView.loadAd(adRequest);
            // Add a listener
            adView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded()
                {
                    super.onAdLoaded();
                    Bundle bundle = new Bundle();
                    bundle.putString("item_category", "ADS");
                    analytics.logEvent("onAdLoaded", bundle);
                }

                @Override
                public void onAdFailedToLoad(int errorCode)
                {
                    super.onAdFailedToLoad(errorCode);
                    // Error codes 0 to 3 are reported under the names this handler gives them;
                    // other codes are not reported, but still hide the ad.
                    if (errorCode == 3)
                    {
                        Bundle bundle = new Bundle();
                        bundle.putString("item_category", "ADS");
                        bundle.putString("value", "ERROR_CODE_NO_FILL");
                        analytics.logEvent("onAdFailedToLoad", bundle);
                    }
                    if (errorCode == 0)
                    {
                        Bundle bundle = new Bundle();
                        bundle.putString("item_category", "ADS");
                        bundle.putString("value", "ERROR_CODE_INTERNAL_ERROR");
                        analytics.logEvent("onAdFailedToLoad", bundle);
                    }
                    if (errorCode == 1)
                    {
                        Bundle bundle = new Bundle();
                        bundle.putString("item_category", "ADS");
                        bundle.putString("value", "ERROR_CODE_INVALID_REQUEST");
                        analytics.logEvent("onAdFailedToLoad", bundle);
                    }
                    if (errorCode == 2)
                    {
                        Bundle bundle = new Bundle();
                        bundle.putString("item_category", "ADS");
                        bundle.putString("value", "ERROR_CODE_NETWORK_ERROR");
                        analytics.logEvent("onAdFailedToLoad", bundle);
                    }
                    // Hide ads in case of any error
                    adView.setVisibility(View.GONE);
                    overlayView.setVisibility(View.GONE);
                }

                @Override
                public void onAdOpened()
                {
                    super.onAdOpened();
                    Bundle bundle = new Bundle();
                    bundle.putString("item_category", "ADS");
                    analytics.logEvent("onAdOpened", bundle);
                }

                @Override
                public void onAdClosed()
                {
                    super.onAdClosed();
                    Bundle bundle = new Bundle();
                    bundle.putString("item_category", "ADS");
                    analytics.logEvent("onAdClosed", bundle);
                }

                @Override
                public void onAdLeftApplication()
                {
                    super.onAdLeftApplication();
                    Bundle bundle = new Bundle();
                    bundle.putString("item_category", "ADS");
                    analytics.logEvent("onAdLeftApplication", bundle);
                }
            });
        }

        listView = findViewById(R.id.listView);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // Skips the click that follows a long press, while the edit dialog is open.
                if (suppressItemClick)
                {
                    return;
                }
                ChecklistItem clickedItem = adapter.getItem(position);
                int itemStatus;
                // 1: unchecked, 0: checked
                if (clickedItem.getStatus() == 1)
                {
                    // Opening a link or dialing happens only when an item goes from unchecked to
                    // checked, never when it is unchecked again.
                    openContent(clickedItem.toString());
                    CerberusManager.refresh();
                    ProgressManager.refresh();
                    itemStatus = 0;
                }
                else
                {
                    itemStatus = 1;
                }
                // The database status changes first; the row is then removed and re-inserted at
                // the same index so the adapter redraws it with the new status.
                database.setItemStatus(position, itemStatus);
                adapter.remove(clickedItem);
                clickedItem.setStatus(itemStatus);
                adapter.insert(clickedItem, position);
                // With "moveCheckedToBottom" on, a newly checked item that is not already last is
                // dragged to the end by code, and the drop saves the change. Example: in six
                // items, checking index 2 calls drop(2, 5).
                if (itemStatus == 0 && preferences.getBoolean("moveCheckedToBottom", false)
                        && position != adapter.getCount() - 1)
                {
                    itemReorderListener.drop(position, adapter.getCount() - 1);
                }
                else
                {
                    saveAndRefresh();
                }
            }
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
            {
                // Marks the long press so the click handler ignores the click that follows it.
                suppressItemClick = true;
                // Launch the Edit dialog
                editItem(position);
                return false;
            }
        });
        listView.setDropListener(itemReorderListener);
        listView.setRemoveListener(removeListener);
        // the drag controller
        listFloatManager =
                new ListDragController(listView);
        listFloatManager.setDragHandleId(R.id.drag_handle);
        // Lets a swipe remove rows; the removal goes to removeListener, which decides whether to
        // ask first.
        listFloatManager.setRemoveEnabled(true);
        listView.setFloatViewManager(listFloatManager);
        listView.setOnTouchListener(listFloatManager);
        listView.setDragEnabled(true);
        listFloatManager.setBackgroundColor(Color.GRAY);

        // maybeAskForReview and setupFirstStart need the adapters built in initViews, so they run
        // after it.
        maybeAskForReview();

        setupFirstStart();

        // Handle share and quick add intents
        handleIncomingIntent();

        Bundle bundle = new Bundle();
        bundle.putString("item_category", "ACTIVITY");
        bundle.putString("content", "ChecklistActivity");
        analytics.logEvent("onCreate", bundle);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.items_menu, menu);
        // The preference listener's "shrinkChecked" branch uses shrinkMenuItem, which is assigned
        // here.
        shrinkMenuItem = menu.findItem(R.id.shrinkChecked);
        removeAdsMenuItem = menu.findItem(R.id.remove_ads);
        // The remove-ads entry is hidden once the purchase is recorded.
        if (preferences.getBoolean("adsfree", false))
        {
            removeAdsMenuItem.setVisible(false);
        }
        // Calling the listener by hand sets the shrink icon and also loads the vibrate and
        // new-item-position preferences from storage.
        onSharedPreferenceChanged(preferences, "shrinkChecked");
        return true;
    }

    @Override
    public void onDismiss(DialogInterface dialog)
    {
        // Closing any dialog re-enables item clicks that a long press disabled.
        suppressItemClick = false;
    }

    public void onImagePickerClick(MenuItem mi)
    {
        // The stored image URI is treated as present when it is longer than two characters;
        // otherwise the image picker opens, and its result arrives in onActivityResult with code
        // 102.
        String defaultImageUriString = preferences.getString(ChecklistApp.defaultImageUriKey, "");
        if (defaultImageUriString.length() > 2)
        {
            Intent intent = new Intent(this, DefaultImageActivity.class);
            startActivity(intent);
        }
        else
        {
            Intent pickPhoto = new Intent(Intent.ACTION_PICK);
            pickPhoto.setType("image/*");
            startActivityForResult(pickPhoto, 102);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Activate the navigation drawer toggle
        if (drawerToggle.onOptionsItemSelected(item))
        {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Releases what onCreate took: the billing connection, the database and the preference listener.
        billingClient.endConnection();
        database.close();
        preferences.unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        drawerToggle.syncState();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Runs on every preference write, including those this class makes. Each branch matches a
     * specific key, but the vibrate and new-item-position caches are reloaded on any change.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
    {
        if (key.equals("shrinkChecked"))
        {
            if (preferences.getBoolean("shrinkChecked", false)) {
                shrinkMenuItem.setIcon(R.drawable.show);
            } else {
                shrinkMenuItem.setIcon(R.drawable.hide);
            }
            adapter.notifyDataSetChanged();
        }

        vibrateEnabled = preferences.getBoolean("vibroEnabled", true);
        newItemAtBottom = preferences.getBoolean("newItemBottom", true);

        // The "smartWatchUpdated" flag is consumed here: the list is reloaded, then the flag is
        // set back to false. That write calls this method again, but the flag is now false, so
        // there is no loop.
        if (preferences.getBoolean("smartWatchUpdated", false))
        {
            refreshList();
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean("smartWatchUpdated", false);
            editor.apply();
        }

        if (key.equals("split"))
        {
            // Recreating applies the new split action bar option in onCreate.
            recreate();
        }
        if (key.equals("wearUpdate"))
        {
            refreshList();
        }

        // Turning the "cerberos_pref" option on schedules the background work and turning it off
        // cancels it; each change is reported to analytics.
        if (key.equals("cerberos_pref"))
        {
            Bundle bundle;
            if (preferences.getBoolean("cerberos_pref", false))
            {
                ChecklistApp.enqueueCerberusWork();
                bundle = new Bundle();
                bundle.putString("item_category", "CERBERUS");
                analytics.logEvent("CERBERUS_ENABLED", bundle);
            }
            else
            {
                ChecklistApp.cancelCerberusWork();
                bundle = new Bundle();
                bundle.putString("item_category", "CERBERUS");
                analytics.logEvent("CERBERUS_DISABLED", bundle);
            }
        }
    }

    /**
     * Starts the purchase flow for the "adsfree" in-app product; its result arrives in
     * onPurchasesUpdated.
     */
    public void removeAds(MenuItem item)
    {
        // Start purchase flow
        BillingFlowParams billingFlowParams =
                BillingFlowParams.newBuilder().setSku("adsfree").setType("inapp").build();
        billingClient.launchBillingFlow(this, billingFlowParams);
    }

    public void resetAllItems(MenuItem item)
    {
        // Bulk reset in the database, then a reload and publish, the same pattern as
        // checkAllItems.
        database.resetAllItems();
        refreshList();
        saveAndRefresh();
    }

    public void scanBarcode(MenuItem item)
    {
        // Asks any installed app that handles the scan action; the result comes back to
        // onActivityResult with code 101.
        Intent intent = new Intent("com.google.zxing.client.android.SCAN");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        try
        {
            startActivityForResult(intent, 101);
        }
        catch (ActivityNotFoundException e)
        {
            showBarcodeMissingDialog();
        }
    }

    public void showSettings(MenuItem item)
    {
        FragmentManager fm = getFragmentManager();
        SettingsDialog inputDialog =
                new SettingsDialog();
        inputDialog.show(fm, "settings");
    }

    /**
     * Executed on the menu item click
     */
    public void shrinkChecked(MenuItem item)
    {
        // Only flips the stored "shrinkChecked" value; the preference listener then updates the
        // icon and redraws the list.
        boolean currentState = preferences.getBoolean("shrinkChecked",
                false);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("shrinkChecked", ! currentState);
        editor.apply();
    }

    /**
     * Runs when a row is swiped away. It records the row in selectedPosition and selectedItem.
     * When "removeEnabled" is on (the default), SwipeItemDialog asks whether to delete or move the
     * item; otherwise the item is deleted at once through onSwipeAction(1, 0), where the second
     * argument is not used for a delete.
     */
    private DragSortListView.RemoveListener removeListener = new DragSortListView.RemoveListener()
    {
        @Override
        public void remove(int which)
        {
            selectedPosition = which;
            selectedItem = adapter.getItem(selectedPosition);
            boolean removeEnabled = preferences.getBoolean("removeEnabled", true);
            if (removeEnabled)
            {
                // Ask the user to provide the target checklist
                FragmentManager fm = getFragmentManager();
                SwipeItemDialog inputDialog =
                        new SwipeItemDialog(database.getChecklistNames(), selectedItem.toString());
                inputDialog.show(fm, "swipeItemDialog");
            }
            else
            {
                ChecklistApp.log("Checklist/Main",
                        "removeEnabled is FALSE. Removing without confirmation..");
                onSwipeAction(1, 0);
            }
        }
    };

    private class DrawerItemClickListener implements AdapterView.OnItemClickListener
    {
        @Override
        public void onItemClick(AdapterView parent, View view, int position, long id)
        {
            // A tap on a checklist in the drawer opens it and closes the drawer.
            selectChecklist(position);
        }
    }

    /**
     * Set in onCreate after scanning installed applications; sendWearUpdate does nothing while
     * this is false.
     */
    private boolean wearAvailable = false;

    /**
     * Analytics event sink; events are currently discarded
     */
    public static class Analytics 
    {
        public void logEvent(String eventId, Bundle bundle)
        {
        }
    }

}
