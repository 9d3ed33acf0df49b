// Stand-in for AppLovin MAX (an ad service, not rebuilt here): a full-screen interstitial ad.
package com.applovin.mediation.ads;

import android.app.Activity;

public class MaxInterstitialAd extends FullscreenAd {
    public MaxInterstitialAd(String adUnitId, Activity activity) {
        super(adUnitId, activity);
    }
}
