// Stand-in for the Wearable data layer of Google Play services (com.google.android.gms.wearable), in-process.
package com.google.android.gms.wearable;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.List;

/**
 * Puts data items and tells listeners of them. All nodes share this process, so every item put is
 * delivered, on the main thread, to every listener added and not removed.
 */
public class DataClient {

    private static final List<OnDataChangedListener> sListeners = new ArrayList<>();

    public interface OnDataChangedListener {
        void onDataChanged(DataEventBuffer dataEvents);
    }

    public void addListener(OnDataChangedListener listener) {
        sListeners.add(listener);
    }

    public void removeListener(OnDataChangedListener listener) {
        sListeners.remove(listener);
    }

    public Task<DataItem> putDataItem(PutDataRequest request) {
        final DataItem item = new DataItem(new Uri.Builder().scheme("wear").authority("local")
                .path(request.path).build(), request.dataMap);
        for (final OnDataChangedListener listener : new ArrayList<>(sListeners)) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    listener.onDataChanged(new DataEventBuffer(new DataEvent(item)));
                }
            });
        }
        return Tasks.forResult(item);
    }
}
