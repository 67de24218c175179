package com.dranodex.checklist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.speech.RecognizerIntent;
import android.view.ViewGroup;
import android.widget.ImageView;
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
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(manifest = "wear/AndroidManifest.xml")
public class MainWearActivityTest {
    private final List<DataMapItem> sent = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        Field listeners = DataClient.class.getDeclaredField("sListeners");
        listeners.setAccessible(true);
        ((List<?>) listeners.get(null)).clear();
        WearApp.items = new ArrayList<>();
        Wearable.getDataClient(RuntimeEnvironment.getApplication()).addListener(events -> {
            for (DataEvent e : events) sent.add(DataMapItem.fromDataItem(e.getDataItem()));
        });
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private MainWearActivity start() {
        MainWearActivity activity = Robolectric.setupActivity(MainWearActivity.class);
        idle();
        return activity;
    }

    private DataMap last(String path) {
        DataMapItem item = sent.get(sent.size() - 1);
        assertEquals(path, item.getUri().getPath());
        return item.getDataMap();
    }

    private MainWearActivity startWithList() {
        MainWearActivity activity = start();
        PutDataMapRequest update = PutDataMapRequest.create("/update");
        update.getDataMap().putString("items", "[{\"id\":3,\"name\":\"Milk\",\"state\":1},{\"name\":\"Eggs\",\"state\":0}]");
        update.getDataMap().putInt("unchecked", 1);
        update.getDataMap().putString("checklist", "Shop");
        Wearable.getDataClient(activity).putDataItem(update.asPutDataRequest());
        idle();
        return activity;
    }

    @Test
    public void showsConnectingThenTheUpdatedList() {
        MainWearActivity activity = start();
        assertTrue(WearApp.items.get(0).name.endsWith("Connecting to phone app.."));
        last("/get");

        startWithList();
        assertEquals("Milk", WearApp.items.get(0).name);
        assertEquals("1/2", ((TextView) activity.findViewById(R.id.counter)).getText().toString());
        assertEquals("Shop", ((TextView) activity.findViewById(R.id.checklist_name)).getText().toString());
    }

    @Test
    public void tapTogglesAndSendsToggle() {
        ViewGroup list = startWithList().findViewById(R.id.wearable_list);
        list.getChildAt(0).performClick();
        idle();
        assertEquals(0, WearApp.items.get(0).state);
        DataMap toggle = last("/toggle");
        assertEquals(0, toggle.getInt("position"));
        assertEquals(0, toggle.getInt("state"));
    }

    @Test
    public void voiceResultSendsAdd() {
        MainWearActivity activity = start();
        activity.findViewById(R.id.voice_button_id).performClick();
        Intent request = shadowOf(activity).getNextStartedActivity();
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Arrays.asList("Bread"))));
        idle();
        assertEquals("Bread", last("/add").getString("item"));
    }

    @Test
    public void themeFollowsPreference() {
        assertEquals(0xFF000000, background(start()));
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean(WearApp.PREF_DARK_THEME_KEY, false).commit();
        assertEquals(0xFFECEFF1, background(start()));
    }

    private int background(Activity activity) {
        return ((ColorDrawable) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0)
                .getBackground()).getColor();
    }

    @Test
    public void noPhoneAppShowsFailedStoreOffer() {
        ViewGroup content = start().findViewById(android.R.id.content);
        assertEquals(2, content.getChildCount());
        assertTrue(content.getChildAt(1) instanceof ImageView);
        assertTrue(!WearApp.phoneApp);
    }
}
