// Stand-in for the Google Mobile Ads SDK's RewardedVideoAdListener: ad services are not rebuilt
// here; at most onRewardedVideoAdFailedToLoad is ever called.
package com.google.android.gms.ads.reward;

public interface RewardedVideoAdListener {

    void onRewardedVideoAdLoaded();

    void onRewardedVideoAdOpened();

    void onRewardedVideoStarted();

    void onRewardedVideoAdClosed();

    void onRewarded(RewardItem reward);

    void onRewardedVideoAdLeftApplication();

    void onRewardedVideoAdFailedToLoad(int errorCode);

    void onRewardedVideoCompleted();
}
