// Stand-in for AppLovin MAX (an ad service, not rebuilt here): events of a full-screen ad.
package com.applovin.mediation;

public interface MaxAdListener {
    void onAdLoaded(MaxAd ad);
    void onAdLoadFailed(String adUnitId, MaxError error);
    void onAdDisplayFailed(MaxAd ad, MaxError error);
    void onAdClicked(MaxAd ad);
    void onAdDisplayed(MaxAd ad);
    void onAdHidden(MaxAd ad);
}
