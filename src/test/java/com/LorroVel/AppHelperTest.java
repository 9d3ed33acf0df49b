/*
 * Robolectric tests of AppHelper's static services as the game calls them: dates and time zone,
 * confirm dialogs, analytics, picture and video sharing, rating, feedback mail, URLs, device facts
 * and storage paths. Outgoing intents are read back from the shadow activity, most of them
 * unwrapped from a chooser by chosen(). Picture sharing goes through a permission request whose
 * reply answer() sends back, which reaches both the granted path and the denied alert.
 */
package com.LorroVel;

import static org.junit.Assert.*;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import java.util.stream.Collectors;

public class AppHelperTest extends GameTest {
    @Test
    public void datesFollowTheLocaleAndTakeMonthsFrom1() {
        launch();
        // The default test locale starts weeks on Sunday.
        assertEquals(Calendar.SUNDAY, AppHelper.getFirstDayOfWeek());
        TimeZone saved = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+05:30"));
        try {
            // The offset is in seconds: 5 h 30 min = 19800.
            assertEquals(19800, AppHelper.getTimezoneOffset());
        } finally {
            TimeZone.setDefault(saved);
        }
        // Months are counted from 1: 2 gives February, and (2024, 1, 5) is January 5.
        assertEquals("February", AppHelper.getLocalizedMonth(2));
        assertEquals("Jan 5, 2024", AppHelper.getLocalizedDay(2024, 1, 5));
        assertEquals("January 5, 2024", AppHelper.getLocalizedDayLong(2024, 1, 5));
    }

    @Test
    public void sysConfirmHandsTheChosenButtonToTheGame() {
        launch();
        // The first label becomes the positive button and the second the neutral one; the game
        // gets the dialog id with the chosen button's code.
        AppHelper.sysConfirm(7, "Quit?", "Yes", 11, "No", 12);
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Yes", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals("No", dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Pressing the negative button here, or cancelling dialog 9, reports code 0.
        AppHelper.sysConfirm(8, "Quit?", "Yes", 11, "", 0);
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppHelper.sysConfirm(9, "Quit?", "Yes", 11, "", 0);
        idle();
        ShadowDialog.getLatestDialog().cancel();
        idle();
        assertEquals(List.of("onConfirmCompleted(7, 11)", "onConfirmCompleted(8, 0)", "onConfirmCompleted(9, 0)"),
                gameLog().stream().filter(line -> line.startsWith("onConfirmCompleted")).collect(Collectors.toList()));
    }

    /** The intent inside the chooser that the app started last. */
    Intent chosen(String title) {
        // Each started activity is taken from the queue once; the chooser's title and wrapped
        // intent are read from its extras.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(title, chooser.getStringExtra(Intent.EXTRA_TITLE));
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    /** Shares a picture, which asks for the write permission, and returns that request. */
    Intent sharePicture(byte[] png) {
        AppHelper.sharePicture(png, "Score");
        idle();
        // The permission request shows up as a started activity, whose intent is returned so the
        // reply can be addressed to it.
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        return shadowOf(activity).getNextStartedActivity();
    }

    /** The user's answer to a permission request, as the system hands it back to the activity. */
    void answer(Intent request, int result) {
        // The reply carries the permission names and results in the extras that the system's
        // permission screen returns, delivered with RESULT_OK.
        Intent reply = new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE})
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{result});
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, reply);
    }

    @Test
    public void analyticsReachFirebaseAndCrashlytics() {
        launch();
        Bundle values = new Bundle();
        values.putInt("level", 3);
        AppHelper.logEvent("level_up", values, false);
        AppHelper.logEvent("first_open", null, true);
        AppHelper.setUserId("player-9");
        // Exactly these two lines: the first_open call, made with true, adds no FirebaseAnalytics
        // line.
        assertEquals(Arrays.asList("logEvent level_up Bundle[{level=3}]", "setUserId player-9"), log("FirebaseAnalytics"));
        assertTrue(log("FirebaseCrashlytics").contains("setUserId player-9"));
    }

    @Test
    public void sharePictureAsksForThePermissionThenSharesOrAlerts() {
        launch();
        byte[] png = {(byte) 0x89, 'P', 'N', 'G'};
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        // The image's bytes are written to .../1 under the external images uri; the registered
        // stream captures them.
        Uri image = Uri.parse(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/1");
        shadowOf(activity.getContentResolver()).registerOutputStream(image, written);

        answer(sharePicture(png), PackageManager.PERMISSION_GRANTED);
        Intent share = chosen("Share picture");
        assertEquals("image/png", share.getType());
        assertEquals(image, share.getParcelableExtra(Intent.EXTRA_STREAM));
        assertArrayEquals(png, written.toByteArray());

        // Denial shows an alert whose button opens the app's details page in Settings.
        answer(sharePicture(png), PackageManager.PERMISSION_DENIED);
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Please, allow permissions", shadowOf(alert).getMessage().toString());
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void permissionCallbackFiresOnceForItsRequestCode() {
        launch();
        sharePicture(new byte[]{1});
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        int[] granted = {PackageManager.PERMISSION_GRANTED};
        // A reply with another request code is ignored; the matching one shares once, and a repeat
        // of it starts nothing.
        activity.onRequestPermissionsResult(request.requestCode + 1, request.requestedPermissions, granted);
        assertNull(shadowOf(activity).getNextStartedActivity());
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
        assertNotNull(shadowOf(activity).getNextStartedActivity());
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void shareVideoOffersTheFileProvidersUri() {
        launch();
        AppHelper.shareVideo(new File(AppHelper.getPathCache(), "run.mp4").getPath(), "My best run");
        idle();
        Intent share = chosen("Share video");
        assertEquals("video/mp4", share.getType());
        assertEquals("My best run", share.getStringExtra(Intent.EXTRA_TEXT));
        // The content uri uses the sharevideo authority with the cache directory mapped to
        // external_cache, and the receiver gets read permission.
        assertEquals("content://com.LorroVel.sharevideo/external_cache/run.mp4", share.getParcelableExtra(Intent.EXTRA_STREAM).toString());
        assertTrue((share.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void rateAppOpensTheMarketOrElseTheWeb() {
        launch();
        AppHelper.rateApp();
        assertEquals("market://details?id=com.LorroVel", shadowOf(activity).getNextStartedActivity().getDataString());

        // Once unresolved intents fail, the market link has no taker, so the web page, which a
        // browser can open, is used instead.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.LorroVel"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new android.content.pm.ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(web, browser);
        AppHelper.rateApp();
        assertEquals(web.getDataString(), shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void feedbackOffersAMailToTheAddress() {
        launch();
        AppHelper.feedback("help@example.com", "Level 4", "It is too hard");
        idle();
        Intent email = chosen("Send feedback");
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        // The address is the scheme-specific part of the data uri.
        assertEquals("help@example.com", email.getData().getSchemeSpecificPart());
        assertEquals("Level 4", email.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("It is too hard", email.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void openUrlViewsIt() {
        launch();
        AppHelper.openUrl("https://example.com/news");
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.com/news", view.getDataString());
    }

    @Test
    public void appVersionDeviceNameAndApiLevel() {
        launch();
        assertEquals("1.0", AppHelper.getAppVersion());
        ShadowBuild.setManufacturer("acme");
        ShadowBuild.setModel("Rocket 5");
        // The maker is capitalized and put before the model.
        assertEquals("Acme Rocket 5", AppHelper.getDeviceName());
        assertEquals(35, AppHelper.getOSAPIVer());
    }

    @Test
    public void deviceNameDoesNotRepeatTheMaker() {
        // No launch is needed; a model that already starts with the maker does not get it twice,
        // and its words come out capitalized.
        ShadowBuild.setManufacturer("acme");
        ShadowBuild.setModel("acme rocket 5");
        assertEquals("Acme Rocket 5", AppHelper.getDeviceName());
    }

    @Test
    public void documentsAndCachePaths() {
        launch();
        // Documents map to the external files directory and the cache to the external cache
        // directory.
        assertEquals(activity.getExternalFilesDir(null).getAbsolutePath(), AppHelper.getPathDocuments());
        assertEquals(activity.getExternalCacheDir().getAbsolutePath(), AppHelper.getPathCache());
    }
}
