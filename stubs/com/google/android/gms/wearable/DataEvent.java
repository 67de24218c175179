// Stand-in for the Wearable data layer of Google Play services (com.google.android.gms.wearable), in-process.
package com.google.android.gms.wearable;

import com.google.android.gms.common.data.Freezable;

/** A change of a data item. */
public class DataEvent implements Freezable<DataEvent> {

    public static final int TYPE_CHANGED = 1;

    private final DataItem mItem;

    DataEvent(DataItem item) {
        mItem = item;
    }

    public int getType() {
        return TYPE_CHANGED;
    }

    public DataItem getDataItem() {
        return mItem;
    }

    @Override
    public DataEvent freeze() {
        return this;
    }

    @Override
    public boolean isDataValid() {
        return true;
    }
}
