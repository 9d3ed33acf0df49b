/*
 * Static entry points that carry out platform work for the game: sharing a picture or a video, ad
 * calls passed on to AdManager, store rating, feedback mail, analytics, local notifications,
 * localized date strings and confirm dialogs whose choice is sent back through native
 * onConfirmCompleted. The static methods read shared state from the single `instance`, which holds
 * the active activity, preferences and Firebase Analytics, so it must be assigned before any of
 * them run. Work that touches UI is posted to the main thread through runOnUiThread. Permission
 * replies reach onRequestPermissionsResult, which routes them by request code to callbacks stored
 * by registerPermissionCallbackRequest. The lifecycle callbacks count started activities and store
 * an "isForeground" flag in preferences.
 */
package com.LorroVel;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.TextUtils;
import android.text.format.DateUtils;

import androidx.core.content.FileProvider;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicInteger;

import org.cocos2dx.lib.Cocos2dxActivity;

public class AppHelper implements Application.ActivityLifecycleCallbacks
{
    /**
     * Dereferenced without null checks by the static methods, so a call made before it is assigned
     * throws NullPointerException.
     */
    public static AppHelper instance;

    public interface IRequestCallback {
        void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
    }

    /**
     * Preferred context for dialogs and intents; the share methods return without doing anything
     * while it is null.
     */
    public Activity activeActivity = null;
    /**
     * Icon resource id used for every scheduled notification; it stays 0 until set.
     */
    public int defaultNotificationsIcon = 0;
    /**
     * The lifecycle callbacks write the "isForeground" flag only while this is non-null.
     */
    public SharedPreferences preferences = null;

    /**
     * Falls back to the Cocos2dx context when no activity is recorded; it still needs `instance`
     * to be set.
     */
    public static Context getContext() { if (instance.activeActivity != null) return instance.activeActivity; else return Cocos2dxActivity.getContext(); }

    /**
     * Created on first use by runOnUiThread and bound to the main looper.
     */
    static Handler handlerUiThread;

    /**
     * Runs on the caller's thread, unlike AdsBannerShow, which posts to the UI thread.
     */
    public static boolean AdsInterstitialShow(String placement) { return AdManager.instance.InterstitialShow(placement); }

    public static void FBEventTutorialCompleted()
    {
    }
    public static void FBEventLevelCompleted(int level)
    {
    }
    /**
     * The context is looked up again at click time, so the settings page opens from whichever
     * activity is active when the button is tapped; Cancel only closes the dialog.
     */
    private static void sharePicturePermisisonAlert()
    {
        AlertDialog.Builder builder;
        builder = new AlertDialog.Builder(getContext());
        builder.setMessage("Please, allow permissions");
        builder.setIcon(android.R.drawable.ic_dialog_info);
        builder.setPositiveButton("Open Settings", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                Intent intent = new Intent( Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                // A "package" URI built from this app's own package name makes the settings screen
                // show this app's details page.
                Uri uri = Uri.fromParts("package", getContext().getPackageName(), null);
                intent.setData(uri);
                getContext().startActivity(intent);
            }
        }) ;
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        }) ;
        builder.setCancelable(true);
        builder.show();
    }
    /**
     * Publishes the PNG as a new MediaStore image and offers it through a share chooser that
     * receives the row's content Uri.
     */
    private static void sharePictureStage(byte[] pngdata, String title)
    {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("image/png");

        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.TITLE, title);
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
        // The image row is inserted before the bytes are written. If writing fails, the error is
        // only printed and nothing is shared.
        Uri uri = getContext().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        // try-with-resources closes the stream at the end of the block, so the bytes are written
        // out before the chooser is launched.
        try (OutputStream outStream = getContext().getContentResolver().openOutputStream(uri)) {
            outStream.write (pngdata);
        } catch (Exception e) {
            System.err.println(e.toString());
            return;
        }

        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);

        getContext().startActivity(Intent.createChooser(shareIntent, "Share picture"));
    }
    /**
     * Shares at once when the write permission is held. When the rationale check is true, only the
     * settings alert is shown. Otherwise the permission is requested, and the reply either shares
     * or shows the alert.
     */
    public static void sharePicture(byte[] pngdata, String title)
    {
        // The whole check runs on the main thread because it may build an AlertDialog or start a
        // permission request.
        runOnUiThread(new Runnable() {
            public void run() {
                Activity activity = instance.activeActivity;
                if( activity==null ) return;
                // permission granted ?
                if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
                {
                    sharePictureStage(pngdata, title);
                }else{
                    if (ActivityCompat.shouldShowRequestPermissionRationale(instance.activeActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        sharePicturePermisisonAlert();
                    }
                    else
                    {
                        // The callback is registered before requestPermissions is called, so its
                        // request code is already stored when the reply arrives.
                        int request_code = instance.registerPermissionCallbackRequest(new IRequestCallback() {
                            public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
                                boolean permisison_granted = false;
                                // Both lengths bound the loop; an empty reply leaves the flag
                                // false, so the settings alert is shown.
                                for(int i = 0; i < permissions.length && i < grantResults.length; i++ ) {
                                    if (permissions[i].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                                        if( grantResults[i]== PackageManager.PERMISSION_GRANTED )
                                            permisison_granted = true;
                                    }
                                }
                                if( permisison_granted )
                                    sharePictureStage(pngdata, title);
                                else
                                    sharePicturePermisisonAlert();
                            }
                        });
                        ActivityCompat.requestPermissions(instance.activeActivity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, request_code);
                    }
                }
            }//run
        });//runOnUiThread(new Runnable()
    }//sharePicture

    /**
     * getUriForFile throws when no FileProvider with the authority "<package>.sharevideo" covers
     * the file. Any throwable is recorded to Crashlytics and nothing is shared.
     */
    public static void shareVideo(String filename, String title)
    {
        runOnUiThread(new Runnable() {
            public void run() {
                Activity activity = instance.activeActivity;
                if( activity==null ) return;

                try {
                    File file = new File(filename);
                    Uri fileUri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".sharevideo", file);
                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("video/mp4");
                    shareIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
                    // Lets the app the user picks read the content Uri.
                    shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    shareIntent.putExtra(Intent.EXTRA_TEXT, title);

                    getContext().startActivity(Intent.createChooser(shareIntent, "Share video"));
                }
                catch(Throwable ex) {
                    FirebaseCrashlytics.getInstance().recordException(ex);
                }
            }//run
        });
    }//shareVideo

    /**
     * All the fields are assigned before BannerUpdate, so the update uses the new position and
     * margins; the interstitial limit is stored last.
     */
    static void setAdsParams(String gameBannerPosition_, int gameBannerAddTop_, int gameBannerAddBottom_, int interstitialShowTimeLimit)
    {
        runOnUiThread(new Runnable() {
            public void run() {
                AdManager.instance.bannerPosition = gameBannerPosition_;
                AdManager.instance.bannerPositionAddTop = gameBannerAddTop_;
                AdManager.instance.bannerPositionAddBottom = gameBannerAddBottom_;
                AdManager.instance.BannerUpdate();
                AdManager.instance.interstitialShowTimeLimit.set(interstitialShowTimeLimit);
            }
        });
    }//setAdsParams
    static void setAdsAdUnits(String banner_adunit, String interstitial_adunit, String rewarded_adunit)
    {
        runOnUiThread(new Runnable() {
            public void run() {
                AdManager.instance.InitializeAdUnits(banner_adunit, interstitial_adunit, rewarded_adunit, true);
            }});
    }
    /**
     * Passes an empty placement name.
     */
    public static boolean AdsRewardedShow()
    {
        return AdManager.instance.RewardedShow("");
    }
    public static void AdsBannerShow(boolean visible)
    {
        runOnUiThread(new Runnable() {
            public void run() {
                AdManager.instance.BannerShow(visible);
            }
        });
    }
    public static void showMediationDebugger()
    {
        AdManager.instance.showMediationDebugger();
    }
    /**
     * Tries the store app's market: scheme first; when no activity handles it, the web store page
     * is opened instead. The fallback call is not guarded, so it throws if nothing handles https
     * either.
     */
    public static void rateApp()
    {
        try {
            Intent rateIntent = rateIntentForUrl("market://details");
            getContext().startActivity(rateIntent);
        }
        catch (ActivityNotFoundException e) {
            Intent rateIntent = rateIntentForUrl("https://play.google.com/store/apps/details");
            getContext().startActivity(rateIntent);
        }
    }
    private static Intent rateIntentForUrl(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(String.format("%s?id=%s", url, getContext().getPackageName())));
        // The store screen is opened as a separate document in its own task, and NO_HISTORY drops
        // it once the user leaves it.
        int flags = Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NEW_DOCUMENT;
        intent.addFlags(flags);
        return intent;
    }
    public static void feedback(String to_, String subject_, String text_)
    {
        runOnUiThread(new Runnable() {
            public void run() {
                // ACTION_SENDTO with a mailto Uri restricts the chooser to apps that handle mail.
                Intent email = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", to_, null));
                email.putExtra(Intent.EXTRA_SUBJECT, subject_);
                email.putExtra(Intent.EXTRA_TEXT, text_);
                getContext().startActivity(Intent.createChooser(email, "Send feedback"));
            }
        });
    }
    public static void fbLogEvent(String name)
    {
    }

    /**
     * Only calls with eventOnce false are sent to Firebase Analytics; calls with eventOnce true
     * send nothing.
     */
    public static void logEvent(String eventName, Bundle eventValues, boolean eventOnce)
    {
        if( !eventOnce ) {
            instance.firebaseAnalytics.logEvent(eventName, eventValues);
        }
    }
    /**
     * Sets the same id in Analytics and Crashlytics, so both sets of reports can be matched.
     */
    public static void setUserId(String userId)
    {
        instance.firebaseAnalytics.setUserId(userId);
        FirebaseCrashlytics.getInstance().setUserId(userId);
    }
    /**
     * Returns "" when the package lookup throws.
     */
    public static String getAppVersion()
    {
        String ret = "";
        try {
            PackageInfo pInfo = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0);
            ret = pInfo.versionName;
        } catch(Exception ex) {
        }
        return ret;
    }
    /**
     * Any failure, including no app that can handle the Uri, is ignored silently.
     */
    public static void openUrl(String url_)
    {
        try {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url_));
            getContext().startActivity(i);
        }
        catch(Exception e)
        {
        }
    }

    /**
     * Uppercases the first letter at the start and the first letter after each whitespace
     * character; a non-letter does not clear the flag. For example "3d tv" becomes "3D Tv". Null
     * or empty input is returned unchanged.
     */
    private static String capitalize(String str) {
        if (TextUtils.isEmpty(str)) {
            return str;
        }
        char[] arr = str.toCharArray();
        boolean capitalizeNext = true;
        StringBuilder phrase = new StringBuilder();
        for (char c : arr) {
            if (capitalizeNext && Character.isLetter(c)) {
                phrase.append(Character.toUpperCase(c));
                capitalizeNext = false;
                continue;
            } else if (Character.isWhitespace(c)) {
                capitalizeNext = true;
            }
            phrase.append(c);
        }
        return phrase.toString();
    }
    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // Case-sensitive: manufacturer "Acme" with model "Acme X1" gives "Acme X1", while model
        // "X1" gives "Acme X1" built from both parts. Only the manufacturer part is capitalized in
        // the second case.
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }

    /**
     * Pairs a permission request code with the callback that waits for its reply.
     */
    private class RequestCallbackItem
    {
        public int requestCode = 0;
        public IRequestCallback callback = null;
    }
    /**
     * Pending requests; sharePicture adds to it from its UI-thread runnable.
     */
    ArrayList<RequestCallbackItem> permissionCallbackRequests = new ArrayList<>();
    /**
     * Pre-incremented on registration, so the first code handed out is 3001.
     */
    int permissionCallbackRequestCode = 3000;
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Each match is removed before its callback runs, and i-- makes sure the item that shifts
        // into slot i is still checked. Codes with no match are ignored.
        for(int i = 0; i < permissionCallbackRequests.size(); i++ )
        {
            RequestCallbackItem item = permissionCallbackRequests.get(i);
            if( item.requestCode == requestCode )
            {
                permissionCallbackRequests.remove(i); i--;
                item.callback.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }
    public int registerPermissionCallbackRequest(IRequestCallback callback)
    {
        RequestCallbackItem item = new RequestCallbackItem();
        item.requestCode = ++permissionCallbackRequestCode;
        item.callback = callback;
        permissionCallbackRequests.add(item);
        return item.requestCode;
    }

    /**
     * Always posts, even when called on the main thread, so the action runs later and never
     * inline.
     */
    static public void runOnUiThread(Runnable action) {
        if( handlerUiThread==null )
            handlerUiThread = new Handler(Looper.getMainLooper());
        handlerUiThread.post(action);
    }
    /**
     * Uses the app's external files directory, falling back to internal storage when
     * getExternalFilesDir returns null.
     */
    public static String getPathDocuments() {
        File root = getContext().getExternalFilesDir(null);
        if (root != null)
            return root.getAbsolutePath();
        else
           return getContext().getFilesDir().getAbsolutePath();
    }
    /**
     * Same fallback rule as getPathDocuments, applied to the cache directory.
     */
    public static String getPathCache() {
        File root = getContext().getExternalCacheDir();
        if (root != null)
            return root.getAbsolutePath();
        else
           return getContext().getCacheDir().getAbsolutePath();
    }

    public static void clearNotifications()
    {
        // Cancels only the alarms scheduled with ids 1 to 10; alarms with other ids stay
        // scheduled.
        for(int i = 1; i <= 10; i++ ) AppNotificationPublisher.cancelNotification(getContext(), i);
    }
    public static void scheduleNotification(int notify_id, String title, String body, long delay_ms, String context_str, int badge)
    {
        AppNotificationPublisher.scheduleNotification(getContext(), instance.defaultNotificationsIcon, notify_id, title, body, delay_ms, context_str, badge);
    }
    public static int getOSAPIVer()
    {
        return Build.VERSION.SDK_INT;
    }
    public static native int[] GetSafeArea();
    /**
     * Blocks the main thread for 10 seconds; an interrupt ends the sleep early and is ignored.
     */
    public static void DebugANR()
    {
        AppHelper.runOnUiThread(new Runnable() {
            public void run() {
                try { Thread.sleep(10000); } catch (InterruptedException e) { }
            }
        });
    }
    public static int getFirstDayOfWeek()
    {
        Calendar c = Calendar.getInstance();
        // Returns a Calendar constant for the default locale, such as 1 for SUNDAY or 2 for
        // MONDAY.
        return c.getFirstDayOfWeek();
    }
    public static int getTimezoneOffset()
    {
        TimeZone timeZone = TimeZone.getDefault();
        Date now = new Date();
        // Returns seconds, with daylight saving applied at the current moment: UTC+2 gives 7200.
        return timeZone.getOffset(now.getTime()) / 1000;
    }
    public static String getLocalizedMonth(int month) // from 1   to 12
    {
        // The month is 1-based on input and 0-based for GregorianCalendar. The fixed year 2020 and
        // day 1 only give a date to format; the year and day are left out of the output.
        Calendar cal = new GregorianCalendar(2020, month - 1, 1);
        String fullMonth = DateUtils.formatDateTime(getContext(), cal.getTimeInMillis(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_MONTH_DAY | DateUtils.FORMAT_NO_YEAR);
        // The first letter is uppercased when the formatted name starts in lowercase; for example
        // month 3 in English gives "March".
        if (fullMonth.length() >= 1)
            fullMonth = fullMonth.substring(0, 1).toUpperCase() + fullMonth.substring(1);
        return fullMonth;
    }
    public static String getLocalizedDay(int year, int month, int day) // month from 1   to 12
    {
        Calendar cal = new GregorianCalendar(year, month - 1, day);
        // Follows the user's medium date format from system settings.
        return android.text.format.DateFormat.getMediumDateFormat(AppHelper.getContext()).format(cal.getTime());
    }
    public static String getLocalizedDayLong(int year, int month, int day) // month from 1   to 12
    {
        Calendar cal = new GregorianCalendar(year, month - 1, day);
        return android.text.format.DateFormat.getLongDateFormat(AppHelper.getContext()).format(cal.getTime());
    }
    /**
     * identiry_ is echoed back with the chosen button's id. Because dismissing reports 0, a button
     * given identity 0 cannot be told apart from a cancel.
     */
    public static void sysConfirm(long identiry_, String notification_text_, String btn_title1_, long btn_identity1_, String btn_title2_, long btn_identity2_)
    {
        runOnUiThread(new Runnable() {
            public void run() {
                AlertDialog.Builder builder;
                builder = new AlertDialog.Builder(getContext());
                builder.setMessage(notification_text_);
                builder.setIcon(android.R.drawable.ic_dialog_info);
                // Each optional button is added only when its title is non-null and non-empty, so
                // a dialog can have the Cancel button alone.
                if( btn_title1_ !=null && !btn_title1_.isEmpty() )
                    builder.setPositiveButton(btn_title1_, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            AppHelper.onConfirmCompleted(identiry_, btn_identity1_);
                        }
                    });
                if( btn_title2_ !=null && !btn_title2_.isEmpty() )
                    builder.setNeutralButton(btn_title2_, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            AppHelper.onConfirmCompleted(identiry_, btn_identity2_);
                        }
                    });

                builder.setCancelable(true);
                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        AppHelper.onConfirmCompleted(identiry_, 0);
                    }
                });

                // Cancel, back and outside taps report button id 0 to native code.
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        AppHelper.onConfirmCompleted(identiry_, 0);
                    }
                });
                builder.show();
            }
        });
    }
    public static native void onConfirmCompleted(long identiry_, long identity_btn_);
    public static native void onTrimMemory();
    public static native void onNavigationUrl(String url_);
    public static native void SetIsPad(boolean is_pad_, boolean is_tablet_);
    public static native void SetScaleFactor(float scale_factor_);
    public static native void nativeSetBannerHeight(int height);
    public static native void OnConsented(boolean bGranted_);
    public static native void OnResetConsented();

    /**
     * Number of activities that are started but not yet stopped.
     */
    AtomicInteger _nActiveActivities = new AtomicInteger(0);

    public boolean isAppForeground()
    {
        return _nActiveActivities.get() > 0;
    }

    /**
     * Used by logEvent and setUserId without a null check, so it must be set before they are
     * called.
     */
    public FirebaseAnalytics firebaseAnalytics;
    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState)
    {
        // Each lifecycle callback leaves a Crashlytics log line, so crash reports show the latest
        // activity transitions.
        FirebaseCrashlytics.getInstance().log("onActivityCreated:" + activity.toString());
    }
    @Override
    public void onActivityDestroyed(Activity activity)
    {
        FirebaseCrashlytics.getInstance().log("onActivityDestroyed:" + activity.toString());
    }
    @Override
    public void onActivityPaused(Activity activity)
    {
        FirebaseCrashlytics.getInstance().log("onActivityPaused:" + activity.toString());
    }
    @Override
    public void onActivityResumed(Activity activity)
    {
        FirebaseCrashlytics.getInstance().log("onActivityResumed:" + activity.toString());
    }
    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState)
    {
        FirebaseCrashlytics.getInstance().log("onActivitySaveInstanceState:" + activity.toString());
    }
    @Override
    public void onActivityStarted(Activity activity)
    {
        FirebaseCrashlytics.getInstance().log("onActivityStarted:" + activity.toString());
        // Every start stores true, since the count is at least 1 after the increment.
        int n = _nActiveActivities.incrementAndGet();
        boolean isForeground = n > 0;
        if( preferences!=null ) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean("isForeground", isForeground);
            editor.apply();
        }
    }
    @Override
    public void onActivityStopped(Activity activity)
    {
        FirebaseCrashlytics.getInstance().log("onActivityStopped:" + activity.toString());
        int n = _nActiveActivities.decrementAndGet();
        boolean isForeground = n > 0;
        // false is stored only when the count reaches 0. When activity A opens B, B is started
        // (count 2) before A is stopped (count 1), so the flag stays true.
        if( !isForeground && preferences!=null ) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean("isForeground", isForeground);
            editor.apply();
        }
    }
}
