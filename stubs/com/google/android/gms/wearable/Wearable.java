// Stand-in for the Wearable data layer of Google Play services (com.google.android.gms.wearable), in-process.
package com.google.android.gms.wearable;

import android.content.Context;

/** The entry point to the data layer's clients. */
public class Wearable {

    public static DataClient getDataClient(Context context) {
        return new DataClient();
    }

    public static CapabilityClient getCapabilityClient(Context context) {
        return new CapabilityClient(context);
    }
}
