/*
 * Sets up the game's Java side each time the activity is created. One AppHelper is made per
 * process and outlives activities, while every new activity rebinds itself and refreshes
 * preferences, analytics, scale and pad flags. It then starts the ANR watcher, whose listener
 * records each reported error with Crashlytics, and sets up AdManager with this activity as its
 * handler, so consent, safe-area and event callbacks from the ads are forwarded back to AppHelper.
 * Lifecycle calls keep the watcher's and the ads' paused state in step, and a notification's
 * content in the start or new intent is passed on as a navigation URL.
 */
package org.cocos2dx.cpp;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import com.LorroVel.ANRWatcher;
import com.LorroVel.AdManager;
import com.LorroVel.AppHelper;
import com.LorroVel.AppNotificationPublisher;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import org.cocos2dx.lib.Cocos2dxActivity;

/**
 * The game's activity: creates and joins the Java side (AppHelper, ANRWatcher, AdManager) and
 * forwards the activity's events to it.
 */
public class AppActivity extends Cocos2dxActivity implements AdManager.IHandler {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // AppHelper.instance is static, so the null check registers the lifecycle callbacks only
        // once per process; a recreated activity would otherwise add a second listener.
        if (AppHelper.instance == null) {
            AppHelper.instance = new AppHelper();
            getApplication().registerActivityLifecycleCallbacks(AppHelper.instance);
        }
        // These are reset on every creation, so after a recreate AppHelper holds the newest
        // activity and its context.
        AppHelper.instance.activeActivity = this;
        AppHelper.instance.preferences = getSharedPreferences("AppHelper", MODE_PRIVATE);
        AppHelper.instance.firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        AppHelper.instance.defaultNotificationsIcon = getApplicationInfo().icon;

        Configuration config = getResources().getConfiguration();
        // A smallestScreenWidthDp of 600 or more counts as a tablet; this flag, not the layout
        // size class below, also picks the banner height.
        boolean isTablet = config.smallestScreenWidthDp >= 600;
        AppHelper.SetScaleFactor(getResources().getDisplayMetrics().density);
        AppHelper.SetIsPad((config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE, isTablet);

        ANRWatcher.getInstance().isActivityCreated.set(true);
        ANRWatcher.getInstance().setListener((error, isPaused, isCreated) -> FirebaseCrashlytics.getInstance().recordException(error)).watch();

        AdManager.onCreate(this, mFrameLayout);
        AdManager.instance.handler = this;
        // Banner height in dp: 90 on tablets, 50 otherwise; on a phone with density 2 the
        // placement ends up ceil(50 × 2) = 100 pixels tall.
        AdManager.instance.bannerHeight = isTablet ? 90 : 50;
        AppHelper.nativeSetBannerHeight(AdManager.instance.bannerHeight);
        // Empty ids with false: saved non-empty units win over given ones, so the ads start with
        // whatever units were stored earlier.
        AdManager.instance.InitializeAdUnits("", "", "", false);
        AdManager.instance.Launch();

        // A launch from a tapped notification carries its content in the start intent; onNewIntent
        // covers taps while the activity already exists.
        handOnNotification(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handOnNotification(intent);
    }

    /**
     * A plain launcher intent has no content extra and is ignored.
     */
    private void handOnNotification(Intent intent) {
        String notificationContext = intent.getStringExtra(AppNotificationPublisher.NOTIFICATION_Content);
        if (notificationContext != null) AppHelper.onNavigationUrl(notificationContext);
    }

    @Override
    protected void onResume() {
        super.onResume();
        ANRWatcher.getInstance().isActivityPaused.set(false);
        AdManager.instance.onResume(this);
    }

    @Override
    protected void onPause() {
        // The paused flag is set before super.onPause and cleared after super.onResume.
        ANRWatcher.getInstance().isActivityPaused.set(true);
        AdManager.instance.onPause(this);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // AdManager.onDestroy leaves the ads alone for any activity other than the bound one.
        AdManager.onDestroy(this);
        // Cleared only if it still points here, so destroying an old activity after a newer one
        // took over keeps the newer one active.
        if (AppHelper.instance.activeActivity == this) AppHelper.instance.activeActivity = null;
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        AppHelper.instance.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        AppHelper.onTrimMemory();
    }

    @Override
    public void OnResetConsented() {
        AppHelper.OnResetConsented();
    }

    @Override
    public void OnConsented(boolean isConsentGranted) {
        AppHelper.OnConsented(isConsentGranted);
    }

    @Override
    public int[] GetSafeArea() {
        return AppHelper.GetSafeArea();
    }

    @Override
    public void logEvent(String eventName, Bundle bundle) {
        AppHelper.logEvent(eventName, bundle, false);
    }
}
