/*
 * Shows a checklist on the watch and relays the user's actions to the phone through the Wearable
 * Data Layer. onCreate reads the theme preference, adds a placeholder row if the shared
 * WearApp.items list is empty, and binds an Adapter over that list. Each resume publishes a /get
 * data item and, until a phone with the app has been found, queries the phone-app capability and
 * may offer the store listing. Incoming /update items replace the list, the unchecked count and
 * the checklist name, then refreshList rebuilds the adapter. Taps flip an item's state locally and
 * publish /toggle, and voice input publishes /add with the spoken text.
 */
package com.dranodex.checklist;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.support.annotation.NonNull;
import android.support.wearable.activity.WearableActivity;
import android.support.wearable.phone.PhoneDeviceType;
import android.support.wearable.view.ConfirmationOverlay;
import android.support.wearable.view.WearableListView;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.common.data.FreezableUtils;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.wearable.CapabilityClient;
import com.google.android.gms.wearable.CapabilityInfo;
import com.google.android.gms.wearable.DataClient;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.Wearable;
import com.google.android.wearable.intent.RemoteIntent;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;
import java.util.Set;

public class MainWearActivity extends WearableActivity implements WearableListView.ClickListener,
        DataClient.OnDataChangedListener,
        CapabilityClient.OnCapabilityChangedListener {

    private WearableListView mListView;
    private Adapter mAdapter;
    /**
     * Gson needs the full generic type List<Item> to build the list from the "items" JSON; the
     * anonymous TypeToken subclass keeps that type at runtime, which a plain class literal cannot.
     */
    Type itemListType = new TypeToken<List<Item>>() {
    }.getType();
    /**
     * Taken as-is from the "unchecked" value of each /update, never counted locally; refreshList
     * prints it in the counter.
     */
    private int mUncheckedCount = 0;
    private String mChecklistName = "";
    private TextView mChecklistNameView;
    private TextView mCounterView;
    /**
     * Host of the last /update item's URI; it stays null until the first update arrives, and
     * onClick ignores taps while it is null.
     */
    private String mPhoneNodeId;
    private boolean mShrinkChecked;
    private SharedPreferences mPreferences;
    private TextView mVersionView;
    private String versionName;
    // Capability of the phone app
    private static final String CAPABILITY_PHONE_APP = "verify_remote_checklist_phone_app";
    // Node representing a remote device, for example the phone
    private Node mAndroidPhoneNodeWithApp;
    /**
     * Opened on an Android phone through a remote intent when the capability lookup finds no node
     * with the phone app.
     */
    private static final String ANDROID_MARKET_APP_URI =
            "market://details?id=com.dranodex.checklist";
    private static final String DATA_ITEM_RECEIVED_PATH = "/data-item-received";
    private static final String LOGTAG = "Checklist/Wear";
    /**
     * Passed to startActivityForResult and matched in onActivityResult so that only the speech
     * recognizer's result is handled.
     */
    private static final int SPEECH_REQUEST_CODE = 0;
    private ImageView mVoiceButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // On NameNotFoundException versionName stays null, and the string concatenations below
        // then render it as "null".
        try {
            versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        Log.d(LOGTAG, versionName + " onCreate");

        mPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Get theme
        WearApp.dark = mPreferences.getBoolean(WearApp.PREF_DARK_THEME_KEY, true);
        mShrinkChecked = mPreferences.getBoolean("shrinkChecked", true);

        // Must run before any findViewById call, since it sets the layout holding the list, button
        // and text views; it reads WearApp.dark, so the preference load above has to come first.
        setSkin();

        // Enables Always-on
        setAmbientEnabled();

        // WearApp.items is static, so a list received earlier survives a new activity and only an
        // empty one gets the placeholder; state 1 keeps the row unstruck and visible even when
        // completed items are hidden.
        if (WearApp.items.isEmpty()) {
            Item item = new Item();
            item.setName("Checklist " + versionName + "\nConnecting to phone app..");
            item.setState(1);
            WearApp.items.add(item);
        }

        mListView = findViewById(R.id.wearable_list);
        // The adapter keeps a reference to the list object itself; onDataChanged assigns a new
        // list to WearApp.items, which is why refreshList builds a fresh adapter instead of
        // notifying this one.
        mAdapter = new Adapter(this, WearApp.items);
        mListView.setAdapter(mAdapter);
        mListView.setClickListener(this);
        mListView.setFocusable(true); // allows keyboard control
        mListView.requestFocus(); // ensures rotary input gets handled correctly

        mVoiceButton = findViewById(R.id.voice_button_id);
        mVoiceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                displaySpeechRecognizer();
            }
        });
        // Hide button if no recognition service is present
        if (!SpeechRecognizer.isRecognitionAvailable(this)) {
            mVoiceButton.setVisibility(View.GONE);
        }

        mVersionView = findViewById(R.id.version);
        mVersionView.setText(versionName);
        mVersionView.setShadowLayer(1, 1, 1, Color.BLACK);

        mChecklistNameView = findViewById(R.id.checklist_name);
        mChecklistNameView.setText(mChecklistName);
        mChecklistNameView.setShadowLayer(1, 1, 1, Color.BLACK);

        mCounterView = findViewById(R.id.counter);
    }

    // Set skin for round or square watch and dark or light theme
    private void setSkin() {
        // Configuration.isScreenRound exists only from API 23, so the shape check is guarded; the
        // theme flag chooses between the dark and light layout.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (getResources().getConfiguration().isScreenRound()) {
                if (WearApp.dark) {
                    setContentView(R.layout.activity_main_dark);
                } else {
                    setContentView(R.layout.activity_main);
                }
            } else {
                if (WearApp.dark) {
                    setContentView(R.layout.activity_main_dark);
                } else {
                    setContentView(R.layout.activity_main);
                }
            }
        } else {
            if (WearApp.dark)
                setContentView(R.layout.activity_main_dark);
            else
                setContentView(R.layout.activity_main);
        }
    }

    // Send a /get request to the phone app
    private void getData() {
        // The phone's answer has to come back as an /update item, the only path onDataChanged
        // handles; the timestamp makes each request differ from the last, because a data item
        // whose content is unchanged does not raise a change event.
        PutDataMapRequest mapRequest = PutDataMapRequest.create("/get");

        // Make sure the data item is unique. Usually, this won't be required, as (publication) data
        // items are always unique by default.

        mapRequest.getDataMap().putLong("timestamp", System.currentTimeMillis());
        mapRequest.getDataMap().putString("path", "/get");

        Log.d(LOGTAG, "Sending /get request");
        PutDataRequest putDataRequest = mapRequest.asPutDataRequest();
        // Urgent items are synced right away instead of being batched, so the phone sees the
        // request without delay.
        putDataRequest.setUrgent();
        Task<DataItem> dataItemTask =
                Wearable.getDataClient(getApplicationContext()).putDataItem(putDataRequest);

        dataItemTask.addOnSuccessListener(
                new OnSuccessListener<DataItem>() {
                    @Override
                    public void onSuccess(DataItem dataItem) {
                        Log.d(LOGTAG, "onSuccess sending /get request: " + dataItem);
                    }
                });
    }

    @Override
    protected void onResume() {
        super.onResume();

        Log.d(LOGTAG, "onResume");
        // Listeners are added here and removed in onPause, so data and capability callbacks arrive
        // only while the activity is in the foreground.
        Wearable.getDataClient(this).addListener(this);
        Wearable.getCapabilityClient(this)
                .addListener(
                        this, CAPABILITY_PHONE_APP);

        // Sent on every resume, so coming back to the activity always asks for a fresh list.
        getData();

        // WearApp.phoneApp turns true only after a lookup finds a node, so the lookup and any
        // store prompt repeat on each resume until then.
        if (!WearApp.phoneApp)
            checkIfPhoneHasApp();
    }

    // Open the store to install the phone component (Android) or notify on other platforms.
    private void openAppInStoreOnPhone() {
        Log.d(LOGTAG, "openAppInStoreOnPhone()");

        // Only an Android phone gets the Play Store remote intent; iOS and unknown device types
        // are just logged.
        switch (PhoneDeviceType.getPhoneDeviceType(getApplicationContext())) {
            case PhoneDeviceType.DEVICE_TYPE_ANDROID:
                Log.d(LOGTAG, "\tDEVICE_TYPE_ANDROID");

                // Create Remote Intent to open Play Store listing of app on remote device.
                Intent intentAndroid =
                        new Intent(Intent.ACTION_VIEW)
                                .addCategory(Intent.CATEGORY_BROWSABLE)
                                .setData(Uri.parse(ANDROID_MARKET_APP_URI));

                // mResultReceiver is told whether the store activity could be started on the
                // phone.
                RemoteIntent.startRemoteActivity(
                        getApplicationContext(), intentAndroid, mResultReceiver);

                break;

            case PhoneDeviceType.DEVICE_TYPE_IOS:
                Log.d(LOGTAG, "\tDEVICE_TYPE_IOS");

                break;

            case PhoneDeviceType.DEVICE_TYPE_ERROR_UNKNOWN:
                Log.d(LOGTAG, "\tDEVICE_TYPE_ERROR_UNKNOWN");

                break;
        }
    }

    // Receiver for the result of the Remote Intent. Shows a failure animation if it failed.
    private final ResultReceiver mResultReceiver =
            new ResultReceiver(new Handler()) {
                @Override
                protected void onReceiveResult(int resultCode, Bundle resultData) {

                    // RESULT_OK needs nothing; RESULT_FAILED shows a failure animation over this
                    // activity; any other code throws IllegalStateException on the thread of the
                    // Handler created with this field.
                    switch (resultCode) {
                        case RemoteIntent.RESULT_OK:
                            break;
                        case RemoteIntent.RESULT_FAILED:
                            new ConfirmationOverlay()
                                    .setType(ConfirmationOverlay.FAILURE_ANIMATION)
                                    .showOn(MainWearActivity.this);

                            break;
                        default:
                            throw new IllegalStateException("Unexpected result " + resultCode);
                    }
                }
            };

    @Override
    protected void onStart() {
        super.onStart();
        Log.d(LOGTAG, "onStart");
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d(LOGTAG, "onPause");

        Wearable.getDataClient(this).removeListener(this);
        Wearable.getCapabilityClient(this)
                .removeListener(
                        this, CAPABILITY_PHONE_APP);
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.d(LOGTAG, "onStop");
    }

    /**
     * Called after each /update; the counter shows the unchecked count alone, or count/total when
     * showAll is set, e.g. 3 unchecked out of 10 items gives "3/10".
     */
    private void refreshList() {
        Log.d(LOGTAG, "Refreshing list..");
        mAdapter = new Adapter(MainWearActivity.this, WearApp.items);
        mListView.setAdapter(mAdapter);

        String counterText = Integer.toString(mUncheckedCount);
        if (WearApp.showAll)
            counterText = counterText + "/" + Integer.toString(WearApp.items.size());

        mCounterView.setText(counterText);
        mCounterView.setShadowLayer(1, 1, 1, Color.BLACK);
        mChecklistNameView.setText(mChecklistName);
        mChecklistNameView.setShadowLayer(1, 1, 1, Color.BLACK);
    }

    @Override
    public void onClick(WearableListView.ViewHolder viewHolder) {
        // Until the phone's first /update the only row is the "Connecting" placeholder, not an item.
        if (mPhoneNodeId == null)
            return;
        // The tag is the adapter position stored in onBindViewHolder, and it serves as the item's
        // index both in WearApp.items and in the /toggle request.
        final int position = (int) viewHolder.itemView.getTag();

        final PutDataMapRequest mapRequest = PutDataMapRequest.create("/toggle");

        // Make sure the data item is unique. Usually, this won't be required, as (publication) data
        // items are always unique by default.

        mapRequest.getDataMap().putLong("timestamp", System.currentTimeMillis());
        mapRequest.getDataMap().putString("path", "/toggle");
        mapRequest.getDataMap().putInt("position", position);

        // The state flips before the request is built, 0 becoming 1 and any other value becoming
        // 0, so the phone receives the new state; tapping a struck item (state 0) sends state 1.
        if (WearApp.items.get(position).state == 0)
            WearApp.items.get(position).state = 1;
        else
            WearApp.items.get(position).state = 0;
        mapRequest.getDataMap().putInt("state", WearApp.items.get(position).state);
        // Describes the watch from Build fields and travels with the request, the same way as in
        // the /add request.
        String inventory = "SDK " + Integer.toString(Build.VERSION.SDK_INT) + ", DEVICE " + Build.DEVICE + ", HARDWARE " + Build.HARDWARE + ", BRAND " + Build.BRAND + ", MANUFACTURER " + Build.MANUFACTURER + ", MODEL " + Build.MODEL + ", PRODUCT " + Build.PRODUCT;
        mapRequest.getDataMap().putString("inventory", inventory);

        Log.d(LOGTAG, "Sending /toggle request to change position " + Integer.toString(position) + " to state " + Integer.toString(WearApp.items.get(position).state));
        PutDataRequest putDataRequest = mapRequest.asPutDataRequest();
        putDataRequest.setUrgent();
        Task<DataItem> dataItemTask =
                Wearable.getDataClient(getApplicationContext()).putDataItem(putDataRequest);

        dataItemTask.addOnSuccessListener(
                new OnSuccessListener<DataItem>() {
                    @Override
                    public void onSuccess(DataItem dataItem) {
                        Log.d(LOGTAG, "onSuccess sending /toggle request");
                        // Rebinding the row redraws its strikethrough from the already-changed
                        // state; this happens only once the put succeeds, so after a failed put
                        // the row keeps its old look until the next refresh.
                        mListView.getAdapter().notifyItemChanged(position);
                    }
                });

        Vibrator v = (Vibrator) this.getSystemService(Context.VIBRATOR_SERVICE);
        // Pattern {0, 50} means no delay and then 50 ms of vibration; repeat index -1 plays it
        // once as tap feedback.
        v.vibrate(new long[]{0, 50}, -1);
    }

    // Scrolls to the next unchecked item after position. Set position to -1 to start from top
    private void scrollToNextUnchecked(int position) {
        // Runs only with more than one item and when starting from -1 or from an item in state 1;
        // the loop steps forward to the next item in state 1 and scrolls there, or returns without
        // scrolling at the end of the list. With states [0, 0, 1] and -1 it checks 0, 1, 2 and
        // scrolls to 2.
        if ((WearApp.items.size() > 1) && ((position == -1) || (WearApp.items.get(position).state == 1))) {
            do {
                if (WearApp.items.size() <= position)
                    return;
                position++;
                if (WearApp.items.size() == position) {
                    return;
                }
            } while (WearApp.items.get(position).state != 1);
            mListView.smoothScrollToPosition(position);
        }
    }

    @Override
    public void onTopEmptyRegionClick() {
    }

    @Override
    public void onDataChanged(@NonNull DataEventBuffer dataEvents) {
        String path;
        // Frozen copies stay usable after the callback returns and the buffer is released.
        for (DataEvent event : FreezableUtils.freezeIterable(dataEvents)) {
            if (event.getType() == DataEvent.TYPE_CHANGED) {
                path = event.getDataItem().getUri().getPath();
                Log.d(LOGTAG, "onDataChanged(): " + path);
                // Only changed /update items are read; deletions and every other path are ignored.
                if (path.equals("/update")) {
                    // Get the node id from the host value of the URI
                    mPhoneNodeId = event.getDataItem().getUri().getHost();
                    Log.d(LOGTAG, "nodeId: " + mPhoneNodeId);
                    DataMapItem dataMapItem = DataMapItem.fromDataItem(event.getDataItem());
                    final DataMap dataMap = PutDataMapRequest.createFromDataMapItem(dataMapItem).getDataMap();

                    try {
                        // The "items" JSON, the "unchecked" count and the "checklist" name all
                        // come from the same item; an exception in parsing skips the refresh and
                        // keeps the previous list, as the field is assigned only after fromJson
                        // returns.
                        WearApp.items = new Gson().fromJson(dataMap.getString("items"), itemListType);
                        mUncheckedCount = dataMap.getInt("unchecked");
                        mChecklistName = dataMap.getString("checklist");
                        refreshList();
                        Log.d(LOGTAG, "List updated");
                    } catch (Exception e) {
                        Log.d(LOGTAG, "Failed to get items from Json: " + e.toString());
                    }
                }
            }
        }
        // Runs after every batch, even one without /update, and scrolls from the top to the first
        // item in state 1.
        scrollToNextUnchecked(-1);
    }

    @Override
    public void onEnterAmbient(Bundle ambientDetails) {
        super.onEnterAmbient(ambientDetails);
        Log.d(LOGTAG, "onEnterAmbient");
    }

    private void displaySpeechRecognizer() {
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        // Start the activity, the intent will be populated with the speech text
        startActivityForResult(intent, SPEECH_REQUEST_CODE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled recognition or another request code sends nothing and only reaches super.
        if (requestCode == SPEECH_REQUEST_CODE && resultCode == RESULT_OK) {
            List<String> results = data.getStringArrayListExtra(
                    RecognizerIntent.EXTRA_RESULTS);
            // Only the first recognition result is sent to the phone.
            final String spokenText = results.get(0);

            // Make request to Android phone app to add the text we got from Wear App

            PutDataMapRequest mapRequest = PutDataMapRequest.create("/add");

            // Make sure the data item is unique. Usually, this won't be required, as (publication) data
            // items are always unique by default.

            mapRequest.getDataMap().putLong("timestamp", System.currentTimeMillis());
            // The spoken text goes under "item"; unlike /get and /toggle, this request carries no
            // "path" value.
            mapRequest.getDataMap().putString("item", spokenText);
            String inventory = "SDK " + Integer.toString(Build.VERSION.SDK_INT) + ", DEVICE " + Build.DEVICE + ", HARDWARE " + Build.HARDWARE + ", BRAND " + Build.BRAND + ", MANUFACTURER " + Build.MANUFACTURER + ", MODEL " + Build.MODEL + ", PRODUCT " + Build.PRODUCT;
            mapRequest.getDataMap().putString("inventory", inventory);

            Log.d(LOGTAG, "Sending /add " + spokenText);
            PutDataRequest putDataRequest = mapRequest.asPutDataRequest();
            putDataRequest.setUrgent();
            Task<DataItem> dataItemTask =
                    Wearable.getDataClient(getApplicationContext()).putDataItem(putDataRequest);

            dataItemTask.addOnSuccessListener(
                    new OnSuccessListener<DataItem>() {
                        @Override
                        public void onSuccess(DataItem dataItem) {
                            Log.d(LOGTAG, "onSuccess sending /add " + spokenText);
                        }
                    });
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    // Pick the last of the given nodes
    private Node pickBestNodeId(Set<Node> nodes) {
        // Keeps the last node in the set's iteration order; an empty set gives null, which
        // checkIfPhoneHasApp reads as no phone having the app.
        Log.d(LOGTAG, "pickBestNodeId(): " + nodes);

        Node bestNodeId = null;
        for (Node node : nodes) {
            bestNodeId = node;
        }
        return bestNodeId;
    }

    @Override
    public void onCapabilityChanged(@NonNull CapabilityInfo capabilityInfo) {
        Log.d(LOGTAG, "onCapabilityChanged " + capabilityInfo);
    }

    // Query to see if a companion phone app is installed. If not, open a remote intent.
    private void checkIfPhoneHasApp() {
        Log.d(LOGTAG, "checkIfPhoneHasApp()");

        // FILTER_ALL also lists nodes that are not reachable right now, so a paired but
        // disconnected phone with the app still counts.
        Task<CapabilityInfo> capabilityInfoTask =
                Wearable.getCapabilityClient(this)
                        .getCapability(CAPABILITY_PHONE_APP, CapabilityClient.FILTER_ALL);

        capabilityInfoTask.addOnCompleteListener(
                new OnCompleteListener<CapabilityInfo>() {
            @Override
            public void onComplete(Task<CapabilityInfo> task) {
                // On a failed lookup nothing changes and WearApp.phoneApp stays false, so the next
                // resume queries again.
                if (task.isSuccessful()) {
                    CapabilityInfo capabilityInfo = task.getResult();
                    mAndroidPhoneNodeWithApp = pickBestNodeId(capabilityInfo.getNodes());

                    if (mAndroidPhoneNodeWithApp != null) {
                        // The phone has the app
                        Log.d(LOGTAG, "Capability request succeeded.");
                        WearApp.phoneApp = true;
                    } else {
                        // The phone does not have the app so offer to install it.
                        Log.d(LOGTAG, "Capability request failed.");
                        openAppInStoreOnPhone();
                    }
                } else {
                    Log.d(LOGTAG, "Capability request failed to return any results.");
                }
            }
        });
    }
}
