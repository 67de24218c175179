// Stand-in for a class of the Mobile Ads SDK known only by its shrunk name: the SDK's shared settings
// instance, g.
package com.google.android.gms.ads;

public class d_2 {

    public static final d_2 g = new d_2();
}
