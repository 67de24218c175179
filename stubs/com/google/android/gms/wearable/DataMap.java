// Stand-in for the Wearable data layer of Google Play services (com.google.android.gms.wearable), in-process.
package com.google.android.gms.wearable;

import java.util.HashMap;

/** Named values of a data item. */
public class DataMap {

    private final HashMap<String, Object> mValues = new HashMap<>();

    public void putLong(String key, long value) {
        mValues.put(key, value);
    }

    public void putString(String key, String value) {
        mValues.put(key, value);
    }

    public void putInt(String key, int value) {
        mValues.put(key, value);
    }

    public String getString(String key) {
        return (String) mValues.get(key);
    }

    public int getInt(String key) {
        return (Integer) mValues.get(key);
    }
}
