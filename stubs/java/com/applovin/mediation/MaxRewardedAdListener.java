// Stand-in for AppLovin MAX (an ad service, not rebuilt here): events of a rewarded ad.
package com.applovin.mediation;

public interface MaxRewardedAdListener extends MaxAdListener {
    void onUserRewarded(MaxAd ad, MaxReward reward);
    void onRewardedVideoStarted(MaxAd ad);
    void onRewardedVideoCompleted(MaxAd ad);
}
