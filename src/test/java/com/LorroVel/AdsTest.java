/*
 * Robolectric tests of the ad flow, driven through AppHelper's static entry points and checked on
 * AdManager's fields: unit ids, banner placement, interstitial and rewarded shows, retry timing
 * and teardown. Most tests first accept consent through launchConsented, since the ads start after
 * that. Timed behaviour is reached by advancing the main looper's clock with idleFor, and
 * analytics events are counted from the lines logged under the FirebaseAnalytics tag.
 */
package com.LorroVel;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import com.applovin.mediation.MaxError;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

public class AdsTest extends GameTest {
    /**
     * Moves the main looper's clock forward and runs every task due by then, which is how delayed
     * reloads are reached without real waiting.
     */
    static void idleFor(long seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /**
     * The trailing space after the event name keeps a longer event name that begins the same from
     * being counted.
     */
    static long analytics(String event) {
        return log("FirebaseAnalytics").stream().filter(line -> line.startsWith("logEvent " + event + " ")).count();
    }

    static void assertUnits(String banner, String interstitial, String rewarded) {
        assertEquals(banner, AdManager.instance.bannerAdUnit);
        assertEquals(interstitial, AdManager.instance.interstitialAdUnit);
        assertEquals(rewarded, AdManager.instance.rewardedAdUnit);
    }

    @Test
    public void adUnitsAreSavedAppliedAndWinAtTheNextStart() {
        launchConsented();
        AppHelper.setAdsAdUnits("banner-1", "inter-1", "reward-1");
        idle();
        assertEquals("inter-1", AdManager.instance.interstitial.getAdUnitId());
        assertEquals("reward-1", AdManager.instance.rewarded.getAdUnitId());

        controller.pause().stop().destroy();
        newProcess();
        launch();
        assertUnits("banner-1", "inter-1", "reward-1");
    }

    @Test
    public void savedUnitsWinOverGivenOnesUnlessEmpty() {
        launch();
        // The first call's non-empty units win over the second's; its empty interstitial lets
        // inter-2 through.
        AdManager.instance.InitializeAdUnits("banner-1", "", "reward-1", true);
        AdManager.instance.InitializeAdUnits("banner-2", "inter-2", "reward-2", false);
        assertUnits("banner-1", "inter-2", "reward-1");
    }

    @Test
    public void bannerShowsInItsPlacementAndHides() {
        launchConsented();
        AppHelper.setAdsAdUnits("banner-1", "", "");
        // Placement "top" with margins 10 and 4 dp; at density 2 the top margin would be 20 pixels
        // and the bottom margin 8.
        AppHelper.setAdsParams("top", 10, 4, 0);
        AppHelper.AdsBannerShow(true);
        idle();
        FrameLayout placement = AdManager.instance.bannerPlacementLayout;
        // The placement sits two levels below the activity's content view.
        assertSame(activity.findViewById(android.R.id.content), ((View) placement.getParent()).getParent());
        assertEquals(View.VISIBLE, placement.getVisibility());
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) placement.getLayoutParams();
        float density = activity.getResources().getDisplayMetrics().density;
        assertEquals((int) Math.ceil(50 * density), lp.height);
        assertEquals((int) (10 * density), lp.topMargin);
        assertEquals((int) (4 * density), lp.bottomMargin);
        assertEquals(1, analytics("ad_banner_cached"));

        AppHelper.AdsBannerShow(false);
        idle();
        assertEquals(View.INVISIBLE, placement.getVisibility());
        AppHelper.AdsBannerShow(true);
        idle();
        assertEquals(View.VISIBLE, placement.getVisibility());
        // Pausing the activity hides the banner without any call from the game.
        controller.pause();
        assertEquals(View.INVISIBLE, placement.getVisibility());
    }

    @Test
    public void interstitialShowsAndTheNextOneLoadsAfterItIsHidden() {
        launchConsented();
        AppHelper.setAdsAdUnits("", "inter-1", "");
        idle();
        assertTrue(AppHelper.AdsInterstitialShow("level_end"));
        idle();
        assertEquals(1, analytics("ad_interstitial_impression"));
        // After a show the loaded flag drops; one more second of idling brings the second cached
        // event and the flag back.
        assertFalse(AdManager.instance.interstitialIsLoaded.get());
        idleFor(1);
        assertEquals(2, analytics("ad_interstitial_cached"));
        assertTrue(AdManager.instance.interstitialIsLoaded.get());
    }

    @Test
    public void interstitialIsSkippedWhenNotLoadedOrWithinItsTimeLimit() {
        launchConsented();
        assertFalse(AppHelper.AdsInterstitialShow("menu"));
        // With no interstitial unit set, the show is refused and logged with reason=not_loaded.
        assertTrue(log("FirebaseAnalytics").stream().anyMatch(line -> line.contains("reason=not_loaded")));

        AppHelper.setAdsAdUnits("", "inter-1", "");
        // A 30-second limit between interstitials, so the show one second after the first is
        // refused with reason=time_limit.
        AppHelper.setAdsParams("", 0, 0, 30);
        idle();
        assertTrue(AppHelper.AdsInterstitialShow("menu"));
        idle();
        idleFor(1);
        assertFalse(AppHelper.AdsInterstitialShow("menu"));
        assertTrue(log("FirebaseAnalytics").stream().anyMatch(line -> line.contains("reason=time_limit")));
    }

    @Test
    public void failedLoadIsRetriedAfter20Seconds() {
        launchConsented();
        AppHelper.setAdsAdUnits("", "inter-1", "");
        idle();
        // The listener is called directly, as the SDK would on a no-fill failure; the reload
        // happens at 20 seconds, not 19.
        AdManager.instance.interstitialAdListener.onAdLoadFailed("inter-1", new MaxError() {
            public int getCode() { return 204; }
            public String getMessage() { return "No fill"; }
        });
        assertEquals(1, analytics("ad_interstitial_failed"));
        idleFor(19);
        assertFalse(AdManager.instance.interstitialIsLoaded.get());
        idleFor(1);
        assertTrue(AdManager.instance.interstitialIsLoaded.get());
    }

    @Test
    public void rewardedShowsAndRewardsOnlyOnceLoaded() {
        launchConsented();
        AppHelper.setAdsAdUnits("", "", "reward-1");
        idle();
        // Switching to reward-2 drops the loaded state, so an immediate show fails until idle()
        // lets the new load finish.
        AdManager.instance.InitializeAdUnits("", "", "reward-2", true);
        assertFalse(AppHelper.AdsRewardedShow());
        idle();
        assertTrue(AppHelper.AdsRewardedShow());
        idle();
        assertEquals(1, analytics("ad_rewarded_shouldreward"));
    }

    @Test
    public void mediationDebuggerOpens() {
        launchConsented();
        AppHelper.showMediationDebugger();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Mediation Debugger", shadowOf(dialog).getTitle().toString());
    }

    @Test
    public void onlyTheBoundActivityTearsTheAdsDown() {
        launchConsented();
        AppHelper.setAdsAdUnits("banner-1", "inter-1", "");
        AppHelper.setAdsParams("top", 0, 0, 0);
        AppHelper.AdsBannerShow(true);
        idle();
        // onDestroy from another activity must keep the bound activity's banner and interstitial.
        AdManager.onDestroy(Robolectric.buildActivity(Activity.class).get());
        assertNotNull(AdManager.instance.bannerAdView);
        assertNotNull(AdManager.instance.interstitial);
        controller.pause().stop().destroy();
        assertNull(AdManager.instance.bannerAdView);
        assertNull(AdManager.instance.interstitial);
    }
}
