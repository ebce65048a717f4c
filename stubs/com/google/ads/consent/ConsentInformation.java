// Stand-in for the Google ads consent SDK's ConsentInformation: the consent server is not rebuilt
// here and no consent form is shown, so the status stays UNKNOWN.
package com.google.ads.consent;

import android.content.Context;

public class ConsentInformation {
    private static ConsentInformation instance;

    private ConsentInformation() {
    }

    /**
     * The context is ignored here; the SDK's instance keeps it to store consent.
     */
    public static synchronized ConsentInformation getInstance(Context context) {
        if (instance == null) {
            instance = new ConsentInformation();
        }
        return instance;
    }

    public ConsentStatus getConsentStatus() {
        return ConsentStatus.UNKNOWN;
    }
}
