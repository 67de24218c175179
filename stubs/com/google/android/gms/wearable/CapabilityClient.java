// Stand-in for the Wearable data layer of Google Play services (com.google.android.gms.wearable), in-process.
package com.google.android.gms.wearable;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Collections;
import java.util.Set;

/** Finds nodes by capability. No other device is paired here, so no node has any capability. */
public class CapabilityClient {

    public static final int FILTER_ALL = 0;

    public interface OnCapabilityChangedListener {
        void onCapabilityChanged(CapabilityInfo capabilityInfo);
    }

    public Task<CapabilityInfo> getCapability(String capability, int filter) {
        return Tasks.<CapabilityInfo>forResult(new CapabilityInfo() {
            @Override
            public Set<Node> getNodes() {
                return Collections.emptySet();
            }
        });
    }

    /** No capability ever changes here, so listeners are never called. */
    public void addListener(OnCapabilityChangedListener listener, String capability) {
    }

    public void removeListener(OnCapabilityChangedListener listener, String capability) {
    }
}
