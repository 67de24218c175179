// Stand-in for the Wearable data layer of Google Play services (com.google.android.gms.wearable), in-process.
package com.google.android.gms.wearable;

import android.net.Uri;

/** A data item kept under wear://<node>/<path>. */
public class DataItem {

    private final Uri mUri;
    final DataMap dataMap;

    DataItem(Uri uri, DataMap dataMap) {
        mUri = uri;
        this.dataMap = dataMap;
    }

    public Uri getUri() {
        return mUri;
    }
}
