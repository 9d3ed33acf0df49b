// Stand-in for AppLovin MAX (an ad service, not rebuilt here): a banner, drawn as a plain coloured
// strip. loadAd calls onAdLoaded on the main thread; with auto refresh on, a new ad loads every
// 30 seconds.
package com.applovin.mediation.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.applovin.mediation.MaxAdViewAdListener;

public class MaxAdView extends View {
    private static final long REFRESH_MS = 30000;
    private final String adUnitId;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private MaxAdViewAdListener listener;
    private boolean autoRefresh = false;
    private final Runnable load = this::loadAd;

    public MaxAdView(String adUnitId, Context context) {
        super(context);
        this.adUnitId = adUnitId;
        setBackgroundColor(0xFF2E7D32);
    }

    public String getAdUnitId() { return adUnitId; }
    public void setListener(MaxAdViewAdListener listener) { this.listener = listener; }

    // The stand-in serves one banner size, adaptive or not.
    public void setExtraParameter(String key, String value) {
    }

    public void loadAd() {
        mainHandler.removeCallbacks(load);
        mainHandler.post(() -> {
            if (listener != null) listener.onAdLoaded(new ServedAd(adUnitId));
            if (autoRefresh) mainHandler.postDelayed(load, REFRESH_MS);
        });
    }

    public void startAutoRefresh() {
        if (autoRefresh) return;
        autoRefresh = true;
        mainHandler.postDelayed(load, REFRESH_MS);
    }

    public void stopAutoRefresh() {
        autoRefresh = false;
        mainHandler.removeCallbacks(load);
    }

    public void destroy() {
        autoRefresh = false;
        mainHandler.removeCallbacksAndMessages(null);
        listener = null;
    }
}
