// Stand-in for the Wearable data layer of Google Play services (com.google.android.gms.wearable), in-process.
package com.google.android.gms.wearable;

import java.util.Collections;
import java.util.Iterator;

/** The data events of one delivery: here one event each. */
public class DataEventBuffer implements Iterable<DataEvent> {

    private final DataEvent mEvent;

    DataEventBuffer(DataEvent event) {
        mEvent = event;
    }

    @Override
    public Iterator<DataEvent> iterator() {
        return Collections.singletonList(mEvent).iterator();
    }
}
