/*
 * Local notifications are scheduled with AlarmManager and posted when the alarm's broadcast
 * reaches this receiver. scheduleNotification builds the Notification at once, puts it with a
 * context string into a broadcast intent for this class, and sets a wakeup alarm whose
 * PendingIntent request code is notify_id_. onReceive creates the channel on Android O and later,
 * attaches a tap intent that opens AppActivity with the context string, and posts the
 * notification. cancelNotification rebuilds a matching PendingIntent from the same request code to
 * cancel a pending alarm.
 */
package com.LorroVel;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;

import androidx.core.app.NotificationCompat;

import org.cocos2dx.cpp.AppActivity;

public class AppNotificationPublisher extends BroadcastReceiver
{
  private static String NOTIFICATION_Id = "notification-id";
  private static String NOTIFICATION_Object = "notification-object";
  public static String NOTIFICATION_Content= "notification-content";
  /**
   * The same id is used by the builder and by the channel created in onReceive; they must match
   * for the notification to show on Android O and later.
   */
  private static String NOTIFICATION_ChannelId = "10023";

  /**
   * PendingIntent matching ignores extras, so a bare intent for this class with the same request
   * code finds the scheduled alarm.
   */
  public static void cancelNotification(Context context, int notify_id_)
  {
    Intent notificationIntent = new Intent(context, AppNotificationPublisher.class);
    PendingIntent pendingIntent = PendingIntent.getBroadcast(context, notify_id_, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    if( am!=null ) am.cancel(pendingIntent);
  }

  public static void scheduleNotification(Context context, int defaultNotificationsIcon, int notify_id_, String title, String text, long delay_ms, String context_str, int  badge )
  {
    NotificationCompat.Builder builder = new NotificationCompat.Builder(context, NOTIFICATION_ChannelId);
    builder.setNumber(badge);
    builder.setColor(0xFFFF9500);
    builder.setSmallIcon(defaultNotificationsIcon);
    builder.setContentTitle(title);
    builder.setContentText(text);
    // Used on versions before O; from O on, the channel importance set in onReceive applies
    // instead.
    builder.setPriority(Notification.PRIORITY_HIGH);
    builder.setAutoCancel(true);
    Notification notification = builder.build();

    Intent notificationIntent = new Intent(context, AppNotificationPublisher.class);
    // Every notification is posted with id 1, so a new one replaces one still on screen;
    // notify_id_ only tells the alarms apart.
    notificationIntent.putExtra(NOTIFICATION_Id, 1 );
    notificationIntent.putExtra(NOTIFICATION_Object, notification);
    notificationIntent.putExtra(NOTIFICATION_Content, context_str);

    // FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent with the same request
    // code.
    PendingIntent pendingIntent = PendingIntent.getBroadcast(context, notify_id_, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    // Elapsed realtime keeps counting during deep sleep and ignores wall-clock changes; a delay_ms
    // of 60000 fires one minute after the call.
    long futureInMillis = SystemClock.elapsedRealtime() + delay_ms;
    AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    if( am!=null ) {
      // Cancelling first makes rescheduling the same id replace the earlier alarm.
      am.cancel(pendingIntent);
      am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, futureInMillis, pendingIntent);
    }
  }//scheduleNotification

  @Override
  public void onReceive(Context context, Intent intent)
  {
    NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    if( notificationManager==null ) return;
    Notification notification = intent.getParcelableExtra(NOTIFICATION_Object);

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
    {
      int importance = NotificationManager.IMPORTANCE_HIGH;
      // Created on every receive; creating a channel whose id already exists does not add a second
      // channel.
      NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_ChannelId, "Reminder", importance);
      notificationManager.createNotificationChannel(notificationChannel);
    }

    Intent notify_intent = new Intent(context, AppActivity.class);
    // Tapping reuses an existing AppActivity on top instead of stacking a new one. The context
    // string is forwarded to it when present, replacing the one an earlier tap intent held.
    notify_intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    String notify_context = intent.getStringExtra(NOTIFICATION_Content);
    if( notify_context!=null ) notify_intent.putExtra(NOTIFICATION_Content, notify_context);

    PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, notify_intent, PendingIntent.FLAG_UPDATE_CURRENT);
    notification.contentIntent = pendingIntent;

    // Falls back to 0 when the extra is missing; intents from scheduleNotification carry 1.
    int notificationId = intent.getIntExtra(NOTIFICATION_Id, 0);
    notificationManager.notify(notificationId, notification);
  }//onReceive
}
