// Stand-in for the Wearable data layer of Google Play services (com.google.android.gms.wearable), in-process.
package com.google.android.gms.wearable;

import android.net.Uri;

/** A data item read as a DataMap. */
public class DataMapItem {

    private final Uri mUri;
    private final DataMap mDataMap;

    private DataMapItem(DataItem item) {
        mUri = item.getUri();
        mDataMap = item.dataMap;
    }

    public static DataMapItem fromDataItem(DataItem item) {
        return new DataMapItem(item);
    }

    public Uri getUri() {
        return mUri;
    }

    public DataMap getDataMap() {
        return mDataMap;
    }
}
