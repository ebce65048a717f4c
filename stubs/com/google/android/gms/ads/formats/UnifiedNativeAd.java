// Stand-in for the Google Mobile Ads SDK's UnifiedNativeAd: ad services are not rebuilt here; no
// native ad ever fills, so no instance is ever made and the loaded-listener is never called.
package com.google.android.gms.ads.formats;

public abstract class UnifiedNativeAd {

    public abstract String getHeadline();

    public abstract String getBody();

    public abstract String getCallToAction();

    public abstract NativeAd.Image getIcon();

    public interface OnUnifiedNativeAdLoadedListener {

        void onUnifiedNativeAdLoaded(UnifiedNativeAd unifiedNativeAd);
    }
}
