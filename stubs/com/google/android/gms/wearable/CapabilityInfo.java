// Stand-in for the Wearable data layer of Google Play services (com.google.android.gms.wearable), in-process.
package com.google.android.gms.wearable;

import java.util.Set;

/** The nodes that advertise a capability. */
public interface CapabilityInfo {
    Set<Node> getNodes();
}
