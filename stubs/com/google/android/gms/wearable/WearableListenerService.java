// Stand-in for the Wearable data layer of Google Play services (com.google.android.gms.wearable), in-process.
package com.google.android.gms.wearable;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/** A service told of data items while it exists: it listens from onCreate until onDestroy. */
public class WearableListenerService extends Service implements DataClient.OnDataChangedListener {

    @Override
    public void onCreate() {
        super.onCreate();
        Wearable.getDataClient(this).addListener(this);
    }

    @Override
    public void onDestroy() {
        Wearable.getDataClient(this).removeListener(this);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDataChanged(DataEventBuffer dataEvents) {
    }

    public void onMessageReceived(MessageEvent messageEvent) {
    }
}
