// Stand-in for the Wearable data layer of Google Play services (com.google.android.gms.wearable), in-process.
package com.google.android.gms.wearable;

/** A message from another node; no node sends one here. */
public interface MessageEvent {
    String getPath();
}
