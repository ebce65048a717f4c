// Stand-in for the Google Mobile Ads SDK's AdMobAdapter: only its class is used, as the key for an
// ad request's network extras; ad services are not rebuilt here.
package com.google.ads.mediation.admob;

public class AdMobAdapter {
}
