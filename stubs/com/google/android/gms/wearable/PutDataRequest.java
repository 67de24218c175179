// Stand-in for the Wearable data layer of Google Play services (com.google.android.gms.wearable), in-process.
package com.google.android.gms.wearable;

/** A data item to put: its path and values. */
public class PutDataRequest {

    final String path;
    final DataMap dataMap;

    PutDataRequest(String path, DataMap dataMap) {
        this.path = path;
        this.dataMap = dataMap;
    }

    /** Items are delivered at once here, so urgency changes nothing. */
    public PutDataRequest setUrgent() {
        return this;
    }
}
