/*
 * Robolectric tests of the app as seen from AppActivity: the consent dialog at start, foreground
 * tracking, scheduled notifications, memory warnings and the ANR watcher. Answers that reach the
 * native game are checked as lines under the "game" log tag. The ANR tests mix real and fake time:
 * the watcher runs on its own thread and reads the shadow clock, so the tests move that clock and
 * then sleep briefly so the thread can notice.
 */
package com.LorroVel;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;

import org.cocos2dx.cpp.AppActivity;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;

public class AppActivityTest extends GameTest {
    @Test
    public void startShowsConsentAndAnswerReachesGame() {
        launch();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Accepting consent reaches the game as OnConsented(true).
        assertTrue(gameLog().contains("OnConsented(true)"));
        assertEquals("1.0", AppHelper.getAppVersion());
    }

    @Test
    public void declinedConsentReachesGameNowAndAtTheNextStart() {
        launch();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        controller.pause().stop().destroy();
        newProcess();
        launch();
        // The declined answer is passed to the game once when given and once more at the next
        // start.
        assertEquals(List.of("OnConsented(false)", "OnConsented(false)"),
                gameLog().stream().filter(line -> line.startsWith("OnConsented")).collect(Collectors.toList()));
    }

    @Test
    public void foregroundFollowsStartAndStop() {
        launch();
        // Foreground state is kept both in memory and in the isForeground preference; stopping
        // clears both.
        assertTrue(AppHelper.instance.isAppForeground());
        assertTrue(AppHelper.instance.preferences.getBoolean("isForeground", false));
        controller.pause().stop();
        assertFalse(AppHelper.instance.isAppForeground());
        assertFalse(AppHelper.instance.preferences.getBoolean("isForeground", true));
    }

    @Test
    public void notificationIsScheduledPostedAndOpensTheGame() {
        launch();
        AlarmManager alarms = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        // The alarm fires 60000 ms from now on the elapsed-realtime wakeup clock; the last
        // argument becomes notification.number and "level/4" the navigation content.
        AppHelper.scheduleNotification(3, "Lives are full", "Come back and play", 60000, "level/4", 2);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.type);
        assertEquals(SystemClock.elapsedRealtime() + 60000, alarm.triggerAtTime);

        shadowOf(alarms).fireAlarm(alarm);
        idle();
        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // Both posted notifications are fetched under id 1.
        Notification notification = shadowOf(notifications).getNotification(1);
        assertEquals("Lives are full", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Come back and play", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(2, notification.number);
        assertEquals("10023", notification.getChannelId());

        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(AppActivity.class.getName(), tap.getComponent().getClassName());
        // Handing the tap intent to the running activity goes through onNewIntent, which passes
        // the content on to onNavigationUrl.
        controller.newIntent(tap);
        assertTrue(gameLog().contains("onNavigationUrl(level/4)"));

        AppHelper.scheduleNotification(4, "Daily gift", "Open it", 60000, "gift", 1);
        shadowOf(alarms).fireAlarm(shadowOf(alarms).peekNextScheduledAlarm());
        idle();
        controller.newIntent(shadowOf(shadowOf(notifications).getNotification(1).contentIntent).getSavedIntent());
        assertTrue(gameLog().contains("onNavigationUrl(gift)"));

        AppHelper.scheduleNotification(5, "Daily gift", "Open it", 60000, "gift", 1);
        // Clearing notifications also cancels the pending alarm.
        AppHelper.clearNotifications();
        assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
    }

    @Test
    public void memoryWarningReachesTheGame() {
        launch();
        activity.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW);
        assertTrue(gameLog().contains("onTrimMemory()"));
    }

    /**
     * Only ANRError throwables logged under the Crashlytics tag count as reports.
     */
    static List<Throwable> anrReports() {
        return ShadowLog.getLogsForTag("FirebaseCrashlytics").stream().map(item -> item.throwable)
                .filter(t -> t instanceof ANRWatcher.ANRError).collect(Collectors.toList());
    }

    /** Waits, in real time, for the watcher's thread to look at the clock a few times. */
    static void letWatcherLook() {
        try { Thread.sleep(200); } catch (InterruptedException e) { throw new AssertionError(e); }
    }

    @Test
    public void heldMainThreadIsReportedOnceWithItsFrames() throws Exception {
        launch();
        Thread main = Thread.currentThread();
        // The clock thread waits until the main thread is in a timed wait inside DebugANR, then
        // moves the clock 5 s twice with pauses, so the watcher sees a 10 s stall while the main
        // thread is still held.
        Thread clock = new Thread(() -> {
            while (main.getState() != Thread.State.TIMED_WAITING) Thread.onSpinWait();
            letWatcherLook();
            ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
            letWatcherLook();
            ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
        });
        clock.start();
        AppHelper.DebugANR();
        idle();
        clock.join();
        assertEquals(1, anrReports().size());
        Throwable innermost = anrReports().get(0);
        while (innermost.getCause() != null) innermost = innermost.getCause();
        // The report chains its causes; the innermost carries the held thread's frames, with the
        // thread's name in the second frame's class name.
        StackTraceElement[] frames = innermost.getStackTrace();
        assertEquals(":Thread[" + Thread.currentThread().getName() + "]", frames[1].getClassName());
        assertTrue(List.of(frames).stream().anyMatch(frame -> frame.getClassName().startsWith(AppHelper.class.getName())));
    }

    @Test
    public void anrIsReportedAgainOnlyAfterTheMainThreadRecovers() {
        launch();
        // Without idling the main looper, two 5-second jumps give exactly one report.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
        letWatcherLook();
        ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
        letWatcherLook();
        assertEquals(1, anrReports().size());
        // idle() lets the main thread answer; after that one more 5-second jump is enough for a
        // second report.
        idle();
        letWatcherLook();
        ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
        letWatcherLook();
        assertEquals(2, anrReports().size());
    }
}
