// Stand-in for the Wearable data layer of Google Play services (com.google.android.gms.wearable), in-process.
package com.google.android.gms.wearable;

/** A data item to put, built as a DataMap. */
public class PutDataMapRequest {

    private final String mPath;
    private final DataMap mDataMap;

    private PutDataMapRequest(String path, DataMap dataMap) {
        mPath = path;
        mDataMap = dataMap;
    }

    public static PutDataMapRequest create(String path) {
        return new PutDataMapRequest(path, new DataMap());
    }

    public static PutDataMapRequest createFromDataMapItem(DataMapItem source) {
        return new PutDataMapRequest(source.getUri().getPath(), source.getDataMap());
    }

    public DataMap getDataMap() {
        return mDataMap;
    }

    public PutDataRequest asPutDataRequest() {
        return new PutDataRequest(mPath, mDataMap);
    }
}
