// Stand-in for the Google Mobile Ads SDK's NativeAd (only its Image asset): ad services are not
// rebuilt here; no native ad ever fills.
package com.google.android.gms.ads.formats;

import android.graphics.drawable.Drawable;

public abstract class NativeAd {

    public abstract static class Image {

        public abstract Drawable getDrawable();
    }
}
