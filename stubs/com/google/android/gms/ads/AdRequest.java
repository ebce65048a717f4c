// Stand-in for the Google Mobile Ads SDK's AdRequest: ad services are not rebuilt here; a request
// is never sent anywhere, so the builder keeps nothing it is given.
package com.google.android.gms.ads;

import android.os.Bundle;

public final class AdRequest {
    /** Error code that the stand-ins report to every listener: the request got no ad. */
    public static final int ERROR_CODE_NO_FILL = 3;

    private AdRequest() {
    }

    public static final class Builder {

        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public Builder addNetworkExtrasBundle(Class<?> adapterClass, Bundle networkExtras) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
