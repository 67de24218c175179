// Stand-in for the Wearable data layer of Google Play services (com.google.android.gms.wearable), in-process.
package com.google.android.gms.wearable;

import android.content.Context;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Arrays;
import java.util.Collections;
import java.util.Set;

/**
 * Finds nodes by capability. An app declares its capabilities in the string array
 * "android_wear_capabilities" of its resources; the phone and the watch share this process and its
 * resources, so a capability declared there is found on one node, the phone, and any other on none.
 */
public class CapabilityClient {

    public static final int FILTER_ALL = 0;

    private static final Node PHONE = new Node() {
    };

    private final Context mContext;

    CapabilityClient(Context context) {
        mContext = context;
    }

    public interface OnCapabilityChangedListener {
        void onCapabilityChanged(CapabilityInfo capabilityInfo);
    }

    public Task<CapabilityInfo> getCapability(String capability, int filter) {
        int id = mContext.getResources().getIdentifier("android_wear_capabilities", "array",
                mContext.getPackageName());
        final boolean declared = id != 0
                && Arrays.asList(mContext.getResources().getStringArray(id)).contains(capability);
        return Tasks.<CapabilityInfo>forResult(new CapabilityInfo() {
            @Override
            public Set<Node> getNodes() {
                return declared ? Collections.singleton(PHONE) : Collections.<Node>emptySet();
            }
        });
    }

    /** No capability ever changes here, so listeners are never called. */
    public void addListener(OnCapabilityChangedListener listener, String capability) {
    }

    public void removeListener(OnCapabilityChangedListener listener, String capability) {
    }
}
