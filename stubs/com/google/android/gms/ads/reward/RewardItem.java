// Stand-in for the Google Mobile Ads SDK's RewardItem: ad services are not rebuilt here; no reward
// is ever granted, and the app reads nothing from it.
package com.google.android.gms.ads.reward;

public interface RewardItem {
}
