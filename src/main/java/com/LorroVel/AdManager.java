/*
 * Shows banner, interstitial and rewarded ads through the AppLovin MAX SDK, keeping one static
 * instance that outlives a recreated activity. Launch starts the SDK and settles consent, then
 * onInitialized sets isInitialized and runs BannerUpdate, InterstitialUpdate and RewardedUpdate,
 * which do nothing before that point. Those three update methods match the ad objects to the bound
 * activity, the ad unit ids and the pause state, and they are run again on resume and whenever the
 * ids or banner visibility change. Full-screen ads are loaded by two runnables on a Handler that
 * the listeners reschedule after failures or closes, with flags that stop an immediate second
 * load. The host supplies an IHandler for consent callbacks, safe-area insets and analytics
 * events, and must set it before Launch.
 */
package com.LorroVel;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxAdViewAdListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;
import com.applovin.mediation.ads.MaxAdView;
import com.applovin.mediation.ads.MaxInterstitialAd;
import com.applovin.mediation.ads.MaxRewardedAd;
import com.applovin.sdk.AppLovinPrivacySettings;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkConfiguration;
import com.applovin.sdk.AppLovinUserService;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

public class AdManager{
    /**
     * Callbacks the host supplies. GetSafeArea must return at least four values, since
     * BannerUpdate reads index 1 as extra bottom margin and index 3 as extra top margin, in
     * pixels.
     */
    public interface IHandler{
        void OnResetConsented();
        void OnConsented(boolean isConsentGranted);
        int[] GetSafeArea();
        void logEvent(String eventName, Bundle bundle);
    }
    /**
     * Set only by onCreate; the static onDestroy reaches the ads through this field.
     */
    public static AdManager instance = null;
    Activity activity = null;
    SharedPreferences preferences = null;
    /**
     * Set only by onPause and onResume for the bound activity; it hides the banner and makes both
     * loader runnables return without loading.
     */
    boolean isPaused = false;

    /**
     * Only the value "top" lets isBannerVisible return true; any other value keeps the banner
     * hidden.
     */
    public String bannerPosition = "";
    /**
     * Density-independent offsets, multiplied by display density and truncated to whole pixels in
     * BannerUpdate.
     */
    public int bannerPositionAddTop = 0;
    public int bannerPositionAddBottom = 0;
    /**
     * Banner strip height in density-independent units; BannerUpdate rounds the pixel height up,
     * so 50 at density 2.75 gives 138 px.
     */
    public int bannerHeight = 0;
    String bannerAdUnit;
    boolean isBannerShow = false;
    MaxAdView bannerAdView = null;
    FrameLayout bannerParentLayout = null;
    FrameLayout bannerPlacementLayout = null;

    String interstitialAdUnit;
    MaxInterstitialAd interstitial = null;
    /**
     * True only while an interstitial is believed ready. The listener sets it, and it is cleared
     * on failure, close, show or destroy, so InterstitialShow can test readiness from any thread.
     */
    AtomicBoolean interstitialIsLoaded = new AtomicBoolean(false);
    /**
     * Wall-clock milliseconds of the last show attempt; 0 means none yet, which turns the time
     * limit off.
     */
    AtomicLong interstitialLastShow = new AtomicLong(0);
    /**
     * Minimum gap between interstitials in seconds, not milliseconds; 0 disables the check.
     */
    public AtomicLong interstitialShowTimeLimit = new AtomicLong(0);
    /**
     * Source of the latest show request, copied into the impression event when the SDK reports the
     * ad displayed.
     */
    String _interstitialSource = null;

    String rewardedAdUnit;
    MaxRewardedAd rewarded = null;
    AtomicBoolean rewardedIsLoaded = new AtomicBoolean(false);
    String _rewardedSource = null;

    /**
     * Created with the constructing thread's looper, so the delayed loader runnables run on that
     * thread.
     */
    Handler tasksHandler = new Handler();
    /**
     * True while a delayed interstitial load is posted; InterstitialUpdate then skips its direct
     * load so the retry delay is kept.
     */
    boolean runnableInterstitialLoadIsWaiting = false;
    Runnable runnableInterstitialLoad = new Runnable() {
        @Override
        public void run() {
            // Cleared first, so that every exit path below leaves the flag false and a later
            // update can load again.
            runnableInterstitialLoadIsWaiting = false;
            // A paused app loads nothing; onResume calls InterstitialUpdate, which runs this
            // runnable again.
            if(isPaused){
                return;
            }
            if(interstitial == null){
                return;
            }
            // An ad that is already cached is only marked loaded, which avoids replacing it with a
            // new request.
            if(interstitial.isReady()){
                interstitialIsLoaded.set(true);
                return;
            }
            logEvent("ad_interstitial_load", null);
            interstitial.loadAd();
        }
    };

    /**
     * Same role as the interstitial flag, for the rewarded loader.
     */
    boolean runnableRewardedLoadIsWaiting = false;
    Runnable runnableRewardedLoad = new Runnable() {
        @Override
        public void run() {
            // Cleared on every run, as in the interstitial loader; the pause and ready checks
            // below follow the same rules.
            runnableRewardedLoadIsWaiting = false;
            if(isPaused){
                return;
            }
            if(rewarded == null){
                return;
            }
            if(rewarded.isReady()){
                rewardedIsLoaded.set(true);
                return;
            }
            logEvent("ad_rewarded_load", null);
            rewarded.loadAd();
        }
    };

    /**
     * Keeps one shared instance. Preferences are bound only on first creation, while the activity
     * and banner parent are replaced on every call, so a recreated activity takes over the
     * existing instance. Ads still bound to an earlier activity are torn down first.
     */
    public static void onCreate(Activity activity, FrameLayout bannerParentLayout){
        if(instance == null){
            instance = new AdManager();
            // This preferences file holds the saved ad unit ids that InitializeAdUnits reads when
            // it is not told to save.
            instance.preferences = activity.getSharedPreferences("AdManager2", Activity.MODE_PRIVATE);
        }
        if(instance.activity != null && instance.activity != activity) onDestroy(instance.activity);
        instance.activity = activity;
        instance.bannerParentLayout = bannerParentLayout;
    }

    /**
     * Does nothing unless the destroyed activity is the one currently bound, so a late destroy of
     * an old activity cannot tear down ads owned by its replacement. The rewarded ad is left to
     * RewardedUpdate, which destroys it once it sees no activity.
     */
    public static void onDestroy(Activity activity){
        if(instance != null && instance.activity == activity){
            if(instance.bannerAdView != null){
                instance.bannerAdView.destroy();
                instance.bannerAdView = null;
            }
            if(instance.bannerPlacementLayout != null){
                if(instance.bannerParentLayout != null){
                    instance.bannerParentLayout.removeView(instance.bannerPlacementLayout);
                }
                instance.bannerPlacementLayout = null;
            }
            if(instance.interstitial != null){
                instance.interstitial.destroy();
                instance.interstitial = null;
                // Cleared with the object so that InterstitialShow reports not_loaded rather than
                // scheduling a show on a null ad.
                instance.interstitialIsLoaded.set(false);
            }
            instance.activity = null;
            instance.RewardedUpdate();
        }
    }

    /**
     * Pauses from any activity other than the bound one are ignored; the banner update then hides
     * the banner because isBannerVisible checks isPaused.
     */
    public void onPause(Activity activity) {
        if(this.activity != activity) return;
        isPaused = true;
        BannerUpdate();
    }

    /**
     * Resume re-checks all three ad kinds, which restarts the banner and runs any load that the
     * paused runnables skipped.
     */
    public void onResume(Activity activity) {
        if(this.activity != activity) return;
        isPaused = false;
        BannerUpdate();
        InterstitialUpdate();
        RewardedUpdate();
    }

    public IHandler handler = null;
    boolean isInitializing = false;
    boolean isInitialized = false;

    /**
     * Runs once per instance: isInitializing is never cleared here, so later calls return at once.
     * The handler must already be set, because OnResetConsented is called before the SDK starts.
     */
    public void Launch(){
        if(isInitializing) return;
        handler.OnResetConsented();
        isInitializing = true;
        AppLovinSdk.getInstance(activity).setMediationProvider("max" );
        AppLovinSdk.initializeSdk(activity, new AppLovinSdk.SdkInitializationListener() {
            @Override
            public void onSdkInitialized(final AppLovinSdkConfiguration configuration) {
                // A consent answer stored by the SDK is used directly. Otherwise the dialog is
                // shown only when the configuration says it applies and the answer is read after
                // it closes; both other states report no consent.
                boolean isConsentSet = AppLovinPrivacySettings.isUserConsentSet(instance.activity);
                if(isConsentSet){
                    onInitialized(AppLovinPrivacySettings.hasUserConsent(instance.activity));
                }else {
                    if(configuration.getConsentDialogState() == AppLovinSdkConfiguration.ConsentDialogState.APPLIES){
                        AppLovinSdk.getInstance(instance.activity).getUserService().showConsentDialog(instance.activity, new AppLovinUserService.OnConsentDialogDismissListener() {
                            @Override
                            public void onDismiss() {
                                onInitialized(AppLovinPrivacySettings.hasUserConsent(instance.activity));
                            }
                        });
                    }
                    else if(configuration.getConsentDialogState() == AppLovinSdkConfiguration.ConsentDialogState.DOES_NOT_APPLY){
                        onInitialized(false);
                    }
                    else {
                        onInitialized(false);
                    }
                }
            }
        });
    }

    /**
     * Hands the state change to AppHelper.runOnUiThread, so isInitialized is set and the first
     * BannerUpdate, InterstitialUpdate and RewardedUpdate run inside that Runnable.
     */
    void onInitialized(boolean isConsentGranted){
        AppHelper.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                isInitialized = true;
                // The host hears the consent result before any ad object is built by the updates
                // below.
                handler.OnConsented(isConsentGranted);
                BannerUpdate();
                InterstitialUpdate();
                RewardedUpdate();
            }
        });
    }

    void logEvent(String eventName, Bundle bundle){
        handler.logEvent(eventName, bundle);
    }

    /**
     * With andSaveAdUnitsNow true, the given ids are stored and used. Otherwise a stored non-empty
     * id wins over the argument: a saved banner id of "" or none falls back to the bannerAdUnit
     * passed in.
     */
    public void InitializeAdUnits(String bannerAdUnit, String interstitialAdUnit, String rewardedAdUnit, boolean andSaveAdUnitsNow){
        if(andSaveAdUnitsNow){
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("bannerAdUnit", bannerAdUnit);
            editor.putString("interstitialAdUnit", interstitialAdUnit);
            editor.putString("rewardedAdUnit", rewardedAdUnit);
            editor.apply();
            this.bannerAdUnit = bannerAdUnit;
            this.interstitialAdUnit = interstitialAdUnit;
            this.rewardedAdUnit = rewardedAdUnit;
        }
        else{
            String oSaved = preferences.getString("bannerAdUnit", null);
            if(oSaved != null && !oSaved.isEmpty()){
                this.bannerAdUnit = oSaved;
            }
            else {
                this.bannerAdUnit = bannerAdUnit;
            }

            oSaved = preferences.getString("interstitialAdUnit", null);
            if(oSaved != null && !oSaved.isEmpty()){
                this.interstitialAdUnit = oSaved;
            }
            else {
                this.interstitialAdUnit = interstitialAdUnit;
            }

            oSaved = preferences.getString("rewardedAdUnit", null);
            if(oSaved != null && !oSaved.isEmpty()){
                this.rewardedAdUnit = oSaved;
            }
            else {
                this.rewardedAdUnit = rewardedAdUnit;
            }
        }


        // Ids must be set here before the update methods can run, because they call isEmpty and
        // equals on them; before initialization these calls return at once.
        BannerUpdate();
        InterstitialUpdate();
        RewardedUpdate();
    }

    public void showMediationDebugger(){
        AppLovinSdk.getInstance(activity).showMediationDebugger();
    }

    /**
     * Builds or hides the banner. The placement layout and ad view are created lazily and kept
     * while hidden, so showing again reuses them without a fresh load.
     */
    public void BannerUpdate(){
        if(!isInitialized) return;

        // Read on every update, so a change in insets takes effect at the next BannerUpdate call.
        final int[] oSafeArea = this.handler.GetSafeArea();
        boolean isAdOn =  isBannerVisible();

        if(isAdOn){
            if(bannerPlacementLayout == null){
                bannerPlacementLayout = new FrameLayout(activity);
                bannerParentLayout.addView(bannerPlacementLayout);
            }
            // Ad Unit
            boolean isLoadAd = false;
            // A changed banner unit id forces a new view. The listener is detached before destroy
            // so the old view posts no more events.
            if(bannerAdView != null && !bannerAdView.getAdUnitId().equals(bannerAdUnit)){
                bannerAdView.setListener(null);
                bannerPlacementLayout.removeView(bannerAdView);
                bannerAdView.destroy();
                bannerAdView = null;
            }
            if(bannerAdView == null){
                bannerAdView = new MaxAdView( bannerAdUnit, activity );
                bannerPlacementLayout.addView(bannerAdView);
                isLoadAd = true;
            }
            // Update
            FrameLayout.LayoutParams bannerAdViewParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            bannerAdView.setLayoutParams(bannerAdViewParams);
            bannerAdView.setListener(bannerAdListener);
            bannerAdView.setExtraParameter( "adaptive_banner", "true" );

            bannerPlacementLayout.setVisibility(View.VISIBLE);
            bannerAdView.setVisibility(View.VISIBLE);
            // Auto-refresh is started on every visible update because the hidden branch stops it.
            bannerAdView.startAutoRefresh();

            // Placement
            float scale = activity.getResources().getDisplayMetrics().density;

            // The strip is sized and offset in pixels. With density 2.75, bannerPositionAddTop 10
            // and safe-area top 40, the top margin is 40 + 27 = 67.
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, (int)(Math.ceil(bannerHeight * scale)));
            lp.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
            lp.bottomMargin = oSafeArea[1] + (int) (bannerPositionAddBottom * scale);
            lp.topMargin = oSafeArea[3] + (int) (bannerPositionAddTop * scale);
            bannerPlacementLayout.setLayoutParams(lp);

            // Only a newly created view requests an ad; an existing one relies on auto-refresh.
            if(isLoadAd){
                bannerAdView.loadAd();
            }
        }
        else{
            // Hiding keeps the view and the parent placement layout and only stops refresh;
            // destruction happens in onDestroy or when the unit id changes.
            if(bannerAdView != null){
                bannerAdView.setVisibility(View.INVISIBLE);
                bannerAdView.stopAutoRefresh();
            }
            if(bannerPlacementLayout != null){
                bannerPlacementLayout.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Stores the request and applies it at once; the banner still stays hidden unless every other
     * condition in isBannerVisible holds.
     */
    public void BannerShow(boolean show){
        isBannerShow = show;
        BannerUpdate();
    }

    boolean isBannerVisible()
    {
        boolean isTop = bannerPosition.equals("top");
        // All conditions must hold: a parent layout, a show request, not paused, a non-empty unit
        // id, the "top" position and a bound activity.
        return bannerParentLayout != null && isBannerShow && !isPaused && !bannerAdUnit.isEmpty() && isTop && activity != null;
    }

    /**
     * Banner events are only reported through logEvent; loading and refresh are left to the
     * MaxAdView.
     */
    MaxAdViewAdListener bannerAdListener = new MaxAdViewAdListener(){
        @Override
        public void onAdLoaded(final MaxAd ad) {
            Bundle oBundle = new Bundle();
            oBundle.putString("network", ad.getNetworkName());
            oBundle.putString("creativeId", ad.getCreativeId());
            oBundle.putDouble("revenue", ad.getRevenue());
            oBundle.putString("revenuePrecision", ad.getRevenuePrecision());
            logEvent("ad_banner_cached", oBundle);
        }
        @Override
        public void onAdLoadFailed(final String adUnitId, final MaxError error) {
            Bundle oBundle = new Bundle();
            oBundle.putInt("errorCode", error.getCode());
            oBundle.putString("errorStr", error.getMessage());
            logEvent("ad_banner_failed", oBundle);
        }
        @Override
        public void onAdDisplayFailed(final MaxAd ad, final MaxError error) {}
        @Override
        public void onAdClicked(final MaxAd ad) {
            Bundle oBundle = new Bundle();
            oBundle.putString("network", ad.getNetworkName());
            oBundle.putString("creativeId", ad.getCreativeId());
            logEvent("ad_banner_click", oBundle);
        }
        @Override
        public void onAdDisplayed(final MaxAd ad) {}
        @Override
        public void onAdHidden(final MaxAd ad) {}
        @Override
        public void onAdExpanded(final MaxAd ad) {}
        @Override
        public void onAdCollapsed(final MaxAd ad) {}
    };

    /**
     * Returns true when a show is scheduled, not when the ad is displayed. Readiness and the time
     * limit are checked on the calling thread, and the show itself runs through
     * AppHelper.runOnUiThread.
     */
    public boolean InterstitialShow(String source){
        if(!interstitialIsLoaded.get()){
            Bundle oBundle = new Bundle();
            oBundle.putString("reason", "not_loaded");
            oBundle.putString("source", source);
            logEvent("ad_interstitial_skip", oBundle);
            return false;
        }
        if(interstitialCheckIsShowTimeLimit()){
            Bundle oBundle = new Bundle();
            oBundle.putString("reason", "time_limit");
            oBundle.putString("source", source);
            logEvent("ad_interstitial_skip", oBundle);
            return false;
        }
        AppHelper.runOnUiThread(new Runnable() {
            public void run() {
                // The flag is cleared before the null check, so a destroyed ad still leaves the
                // state as not loaded.
                interstitialIsLoaded.set(false);
                if(interstitial == null) return;
                // The time limit counts from the moment the show is attempted, not from when the
                // ad closes.
                interstitialLastShow.set(System.currentTimeMillis());
                _interstitialSource = source;
                Bundle oBundle = new Bundle();
                oBundle.putString("source", source);
                logEvent("ad_interstitial_show", oBundle);
                interstitial.showAd();
            }
        });
        return true;
    }

    MaxAdListener interstitialAdListener = new MaxAdListener(){
        @Override
        public void onAdLoaded(final MaxAd ad) {
            Bundle oBundle = new Bundle();
            oBundle.putString("network", ad.getNetworkName());
            oBundle.putString("creativeId", ad.getCreativeId());
            oBundle.putDouble("revenue", ad.getRevenue());
            oBundle.putString("revenuePrecision", ad.getRevenuePrecision());
            logEvent("ad_interstitial_cached", oBundle);

            interstitialIsLoaded.set(true);
        }
        @Override
        public void onAdLoadFailed(final String adUnitId, final MaxError error) {
            Bundle oBundle = new Bundle();
            oBundle.putInt("errorCode", error.getCode());
            oBundle.putString("errorStr", error.getMessage());
            logEvent("ad_interstitial_failed", oBundle);

            // Any pending load is removed before posting, so only one retry is queued; a failed
            // load is retried after 20 seconds.
            tasksHandler.removeCallbacks(runnableInterstitialLoad);
            tasksHandler.postDelayed(runnableInterstitialLoad, 20000);
            runnableInterstitialLoadIsWaiting = true;
            interstitialIsLoaded.set(false);
        }
        @Override
        public void onAdDisplayFailed(final MaxAd ad, final MaxError error) {
            Bundle oBundle = new Bundle();
            oBundle.putInt("errorCode", error.getCode());
            oBundle.putString("errorStr", error.getMessage());
            logEvent("ad_interstitial_displayfailed", oBundle);

            // A failed display is treated like a failed load: the cached ad is dropped and a new
            // load is tried after 20 seconds.
            tasksHandler.removeCallbacks(runnableInterstitialLoad);
            tasksHandler.postDelayed(runnableInterstitialLoad, 20000);
            runnableInterstitialLoadIsWaiting = true;
            interstitialIsLoaded.set(false);
        }
        @Override
        public void onAdClicked(final MaxAd ad) {
            Bundle oBundle = new Bundle();
            oBundle.putString("network", ad.getNetworkName());
            oBundle.putString("creativeId", ad.getCreativeId());
            logEvent("ad_interstitial_click", oBundle);
        }
        @Override
        public void onAdDisplayed(final MaxAd ad) {
            Bundle oBundle = new Bundle();
            oBundle.putString("network", ad.getNetworkName());
            oBundle.putString("creativeId", ad.getCreativeId());
            oBundle.putDouble("revenue", ad.getRevenue());
            oBundle.putString("revenuePrecision", ad.getRevenuePrecision());
            oBundle.putString("source", _interstitialSource);
            logEvent("ad_interstitial_impression", oBundle);
        }
        @Override
        public void onAdHidden(final MaxAd ad) {
            // After the ad closes, the next one is requested after one second. The waiting flag
            // keeps InterstitialUpdate from loading it earlier.
            tasksHandler.removeCallbacks(runnableInterstitialLoad);
            tasksHandler.postDelayed(runnableInterstitialLoad, 1000);
            runnableInterstitialLoadIsWaiting = true;
            interstitialIsLoaded.set(false);
        }
    };

    /**
     * Keeps one interstitial tied to the bound activity and current unit id. It is destroyed when
     * either is missing and rebuilt when either changes, and the loader then runs unless a delayed
     * load is already pending.
     */
    void InterstitialUpdate(){
        if(!isInitialized) return;

        if( interstitialAdUnit.isEmpty() || activity == null){
            if(interstitial != null){
                interstitial.destroy();
                interstitial = null;
                interstitialIsLoaded.set(false);
            }
        }
        else{
            if(interstitial == null){
                interstitial = new MaxInterstitialAd( interstitialAdUnit, activity);
                interstitial.setListener(interstitialAdListener);
            }
            else if(interstitial.getActivity() != activity || !interstitial.getAdUnitId().equals(interstitialAdUnit)){
                interstitial.destroy();
                interstitialIsLoaded.set(false);
                interstitial = new MaxInterstitialAd( interstitialAdUnit, activity);
                interstitial.setListener(interstitialAdListener);
            }
        }

        // The loader itself returns when paused, when no ad exists or when an ad is already ready.
        if(!runnableInterstitialLoadIsWaiting){
            runnableInterstitialLoad.run();
        }
    }

    /**
     * Returns true while the last show is too recent. With last show at 10,000 ms, now 40,000 ms
     * and a 45 second limit, 30,000 is less than 45,000, so the show is skipped. A clock that
     * moved backwards allows the show.
     */
    boolean interstitialCheckIsShowTimeLimit(){
        long nLastShow	= interstitialLastShow.get();
        if(nLastShow	== 0) return false;
        long nNow	= System.currentTimeMillis();
        if(nNow < nLastShow) return false;
        long nLimit = interstitialShowTimeLimit.get()	;
        if(nLimit	== 0) return false;
        return nNow - nLastShow < 1000L * nLimit;
    }

    /**
     * Works like InterstitialShow but has no time limit; true again means only that the show was
     * scheduled.
     */
    public boolean RewardedShow(String source){
        if(!rewardedIsLoaded.get()){
            Bundle oBundle = new Bundle();
            oBundle.putString("reason", "not_loaded");
            oBundle.putString("source", source);
            logEvent("ad_rewarded_skip", oBundle);
            return false;
        }
        AppHelper.runOnUiThread(new Runnable() {
            public void run() {
                rewardedIsLoaded.set(false);
                if(rewarded == null) return;
                _rewardedSource = source;
                Bundle oBundle = new Bundle();
                oBundle.putString("source", source);
                logEvent("ad_rewarded_show", oBundle);
                rewarded.showAd();
            }
        });
        return true;
    }

    /**
     * Same retry timings as the interstitial listener: 20 seconds after a failure, one second
     * after the ad closes.
     */
    MaxRewardedAdListener rewardedAdListener = new MaxRewardedAdListener(){
        @Override
        public void onAdLoaded(final MaxAd ad) {
            Bundle oBundle = new Bundle();
            oBundle.putString("network", ad.getNetworkName());
            oBundle.putString("creativeId", ad.getCreativeId());
            oBundle.putDouble("revenue", ad.getRevenue());
            oBundle.putString("revenuePrecision", ad.getRevenuePrecision());
            logEvent("ad_rewarded_cached", oBundle);

            rewardedIsLoaded.set(true);
        }
        @Override
        public void onAdLoadFailed(final String adUnitId, final MaxError error) {
            Bundle oBundle = new Bundle();
            oBundle.putInt("errorCode", error.getCode());
            oBundle.putString("errorStr", error.getMessage());
            logEvent("ad_rewarded_failed", oBundle);

            tasksHandler.removeCallbacks(runnableRewardedLoad);
            tasksHandler.postDelayed(runnableRewardedLoad, 20000);
            runnableRewardedLoadIsWaiting = true;
            rewardedIsLoaded.set(false);
        }
        @Override
        public void onAdDisplayFailed(final MaxAd ad, final MaxError error) {
            Bundle oBundle = new Bundle();
            oBundle.putInt("errorCode", error.getCode());
            oBundle.putString("errorStr", error.getMessage());
            logEvent("ad_rewarded_displayfailed", oBundle);

            tasksHandler.removeCallbacks(runnableRewardedLoad);
            tasksHandler.postDelayed(runnableRewardedLoad, 20000);
            runnableRewardedLoadIsWaiting = true;
            rewardedIsLoaded.set(false);
        }
        @Override
        public void onAdClicked(final MaxAd ad) {
            Bundle oBundle = new Bundle();
            oBundle.putString("network", ad.getNetworkName());
            oBundle.putString("creativeId", ad.getCreativeId());
            logEvent("ad_rewarded_click", oBundle);
        }
        @Override
        public void onAdDisplayed(final MaxAd ad) {
            Bundle oBundle = new Bundle();
            oBundle.putString("network", ad.getNetworkName());
            oBundle.putString("creativeId", ad.getCreativeId());
            oBundle.putDouble("revenue", ad.getRevenue());
            oBundle.putString("revenuePrecision", ad.getRevenuePrecision());
            oBundle.putString("source", _rewardedSource);
            logEvent("ad_rewarded_impression", oBundle);
        }
        @Override
        public void onAdHidden(final MaxAd ad) {
            tasksHandler.removeCallbacks(runnableRewardedLoad);
            tasksHandler.postDelayed(runnableRewardedLoad, 1000);
            runnableRewardedLoadIsWaiting = true;
            rewardedIsLoaded.set(false);
        }
        // The reward is only reported as the ad_rewarded_shouldreward event; granting it is left
        // to whatever handles that event.
        @Override
        public void onUserRewarded(final MaxAd ad, final MaxReward reward) {
            logEvent("ad_rewarded_shouldreward", null);
        }
        @Override
        public void onRewardedVideoStarted(final MaxAd ad) {}
        @Override
        public void onRewardedVideoCompleted(final MaxAd ad) {}
    };

    /**
     * Mirrors InterstitialUpdate for the rewarded ad. It also destroys the rewarded ad once
     * onDestroy has cleared the activity.
     */
    void RewardedUpdate(){
        if(!isInitialized) return;

        if( rewardedAdUnit.isEmpty() || activity == null){
            if(rewarded != null){
                rewarded.destroy();
                rewarded = null;
                rewardedIsLoaded.set(false);
            }
        }
        else{
            if(rewarded == null){
                // The object comes from MaxRewardedAd.getInstance rather than a constructor, and
                // it is destroyed the same way when the activity or unit id changes.
                rewarded = MaxRewardedAd.getInstance(rewardedAdUnit, activity);
                rewarded.setListener(rewardedAdListener);
            }
            else if(rewarded.getActivity() != activity || !rewarded.getAdUnitId().equals(rewardedAdUnit)){
                rewarded.destroy();
                rewardedIsLoaded.set(false);
                rewarded = MaxRewardedAd.getInstance(rewardedAdUnit, activity);
                rewarded.setListener(rewardedAdListener);
            }
        }

        // Runs the loader at once unless a delayed retry or reload is already posted.
        if(!runnableRewardedLoadIsWaiting){
            runnableRewardedLoad.run();
        }
    }

}
