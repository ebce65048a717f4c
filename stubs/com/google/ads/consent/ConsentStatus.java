// Stand-in for the Google ads consent SDK's ConsentStatus: consent is never gathered here.
package com.google.ads.consent;

public enum ConsentStatus {
    PERSONALIZED,
    NON_PERSONALIZED,
    UNKNOWN
}
