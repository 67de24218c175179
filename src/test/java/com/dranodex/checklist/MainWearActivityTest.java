/*
 * Robolectric tests of the watch activity, run against the wear manifest, through the wearable
 * data layer. listen() empties the data client's static listener list by reflection and registers
 * one that records each data item put afterwards, so last() can check the path and contents of the
 * newest message; the phone-side listener test reuses both. Each test resets the static
 * WearApp.items before starting the activity, and update() plays the phone's /update reply with
 * two items.
 */
package com.dranodex.checklist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.speech.RecognizerIntent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.wearable.DataClient;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.Wearable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(manifest = "wear/AndroidManifest.xml")
public class MainWearActivityTest {
    private List<DataMapItem> sent;

    /** Clears the static data layer and records every item put from now on. */
    static List<DataMapItem> listen() throws Exception {
        // Listeners left by earlier tests are cleared so they do not react to the items put here.
        Field listeners = DataClient.class.getDeclaredField("sListeners");
        listeners.setAccessible(true);
        ((List<?>) listeners.get(null)).clear();
        List<DataMapItem> sent = new ArrayList<>();
        Wearable.getDataClient(RuntimeEnvironment.getApplication()).addListener(events -> {
            for (DataEvent e : events) sent.add(DataMapItem.fromDataItem(e.getDataItem()));
        });
        return sent;
    }

    static DataMap last(List<DataMapItem> sent, String path) {
        // Only the newest item is checked; an empty list fails with an index error.
        DataMapItem item = sent.get(sent.size() - 1);
        assertEquals(path, item.getUri().getPath());
        return item.getDataMap();
    }

    @Before
    public void setUp() throws Exception {
        sent = listen();
        WearApp.items = new ArrayList<>();
    }

    private static MainWearActivity start() {
        MainWearActivity activity = Robolectric.setupActivity(MainWearActivity.class);
        // Runs the startup callbacks, including data layer delivery, before the test looks at the
        // list.
        ShadowLooper.idleMainLooper();
        return activity;
    }

    private static void update() {
        PutDataMapRequest update = PutDataMapRequest.create("/update");
        // Milk has state 1 and Eggs state 0; with unchecked 1 the counter reads "1/2".
        update.getDataMap().putString("items", "[{\"name\":\"Milk\",\"state\":1},{\"name\":\"Eggs\",\"state\":0}]");
        update.getDataMap().putInt("unchecked", 1);
        update.getDataMap().putString("checklist", "Shop");
        Wearable.getDataClient(RuntimeEnvironment.getApplication()).putDataItem(update.asPutDataRequest());
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void showsConnectingThenTheUpdatedListInTheChosenTheme() {
        MainWearActivity activity = start();
        // Before any reply the list holds only a placeholder item, and starting sends /get.
        assertTrue(WearApp.items.get(0).name.endsWith("Connecting to phone app.."));
        last(sent, "/get");
        update();
        assertEquals("Milk", WearApp.items.get(0).name);
        TextView counter = activity.findViewById(R.id.counter);
        assertEquals("1/2", counter.getText().toString());
        assertEquals("Shop", ((TextView) activity.findViewById(R.id.checklist_name)).getText().toString());
        // The default dark theme paints the counter white; with the preference off, a freshly
        // started activity uses 0xFF212121.
        assertEquals(0xFFFFFFFF, counter.getCurrentTextColor());
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putBoolean(WearApp.PREF_DARK_THEME_KEY, false).commit();
        assertEquals(0xFF212121, ((TextView) start().findViewById(R.id.counter)).getCurrentTextColor());
    }

    @Test
    public void tapTogglesAndSendsToggle() {
        ViewGroup list = start().findViewById(R.id.wearable_list);
        update();
        // Tapping Milk flips its state from 1 to 0 locally and sends its position and new state on
        // /toggle.
        list.getChildAt(0).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(0, WearApp.items.get(0).state);
        DataMap toggle = last(sent, "/toggle");
        assertEquals(0, toggle.getInt("position"));
        assertEquals(0, toggle.getInt("state"));
    }

    @Test
    public void voiceResultSendsAdd() {
        MainWearActivity activity = start();
        // The voice button starts speech recognition; handing back "Bread" as its result sends it
        // on /add.
        activity.findViewById(R.id.voice_button_id).performClick();
        Intent request = shadowOf(activity).getNextStartedActivity();
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(List.of("Bread"))));
        ShadowLooper.idleMainLooper();
        assertEquals("Bread", last(sent, "/add").getString("item"));
    }

    @Test
    public void findsThePhoneAppAndOffersNoStore() {
        // phoneApp starts false; the launch sets it, and the content then holds a single child,
        // with no store offer added.
        WearApp.phoneApp = false;
        ViewGroup content = start().findViewById(android.R.id.content);
        assertTrue(WearApp.phoneApp);
        assertEquals(1, content.getChildCount());
    }
}
