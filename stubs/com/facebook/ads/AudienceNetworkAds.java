// Stand-in for Facebook Audience Network's AudienceNetworkAds: ad services are not rebuilt here;
// initialize does nothing.
package com.facebook.ads;

import android.content.Context;

public class AudienceNetworkAds {

    private AudienceNetworkAds() {
    }

    /**
     * The real Audience Network method starts SDK initialization.
     */
    public static void initialize(Context context) {
    }
}
