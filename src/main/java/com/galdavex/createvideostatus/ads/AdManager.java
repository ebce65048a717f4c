package com.galdavex.createvideostatus.ads;

import android.app.Activity;

/**
 * Interstitial slots between a tap and its action. No interstitial is configured in this build,
 * so none is ever loaded and every callback runs at once.
 */
public class AdManager {

    public enum ClickAttr {
        ATTR_ON_USE_NOW_CLICKS,
        ATTR_ON_CATEGORY_CLICKS
    }

    public interface AdCallback {
        void onComplete();
    }

    public static void loadInterstitialAd(Activity activity) {
    }

    public static void showAdThenRun(Activity activity, ClickAttr clickAttr, AdCallback callback) {
        callback.onComplete();
    }
}
