// Stand-in for the Mobile Ads SDK's com.google.android.gms.ads.MobileAds: with no ad network there is
// nothing to initialize.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {

    public static void initialize(Context context, String applicationId) {
    }
}
