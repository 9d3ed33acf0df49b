// Stand-in for AppLovin MAX (an ad service, not rebuilt here): what interstitial and rewarded ads
// share. loadAd calls onAdLoaded on the main thread; the ad is ready from then until it is shown;
// showAd calls onAdDisplayed, then onAdHidden.
package com.applovin.mediation.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;

abstract class FullscreenAd {
    private final String adUnitId;
    private final Activity activity;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    MaxAdListener listener;
    private MaxAd readyAd = null;

    FullscreenAd(String adUnitId, Activity activity) {
        this.adUnitId = adUnitId;
        this.activity = activity;
    }

    public String getAdUnitId() { return adUnitId; }
    public Activity getActivity() { return activity; }
    public void setListener(MaxAdListener listener) { this.listener = listener; }
    public boolean isReady() { return readyAd != null; }

    public void loadAd() {
        mainHandler.post(() -> {
            if (listener == null) return;
            readyAd = new ServedAd(adUnitId);
            listener.onAdLoaded(readyAd);
        });
    }

    public void showAd() {
        MaxAd ad = readyAd;
        if (ad == null || listener == null) return;
        readyAd = null;
        listener.onAdDisplayed(ad);
        onShown(ad);
        listener.onAdHidden(ad);
    }

    void onShown(MaxAd ad) {
    }

    public void destroy() {
        mainHandler.removeCallbacksAndMessages(null);
        listener = null;
        readyAd = null;
    }
}
