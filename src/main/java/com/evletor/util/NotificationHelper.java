package com.evletor.util;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

/** Functions to manage creation and sending of notification messages. */
public final class NotificationHelper {

  /**
   * Display notification.
   * @param context Caller's context.
   * @param id Notification identifier.
   * @param flagAutoCancel If true the notification will be removed when the user taps on it.
   * @param onGoing True for service message.
   * @param iconId Optional small icon identifier.
   * @param bitmap Optional large icon.
   * @param ticker Optional ticker text.
   * @param title Optional notification summary.
   * @param text Notification details.
   * @param remoteView Details for notification - null builds as default.
   * @param remoteBigView Expanded view for notification.
   * @param contentIntent Content intent.
   * @param service Service to run in foreground with this notification (optional).
   */
  public static void showNotification(Context context, int id, boolean flagAutoCancel, boolean onGoing
      , int iconId, Bitmap bitmap, String ticker, String title, String text, RemoteViews remoteView, RemoteViews remoteBigView
      , PendingIntent contentIntent, Service service) {

    Notification notification;

    // Below Lollipop the support-library builder is used. From Lollipop the platform builder is
    // used so that setVisibility, available from API 21, can be called.
    if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
      NotificationCompat.Builder builder = createCompatBuilder(context, flagAutoCancel, onGoing, iconId, bitmap, ticker, title, text, remoteView, contentIntent);
      notification = buildCompatNotification(builder);
      // The bigContentView field exists from API 16. In the Lollipop branch below, this check is
      // always true.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
        notification.bigContentView = remoteBigView;
      }
      // With a service, startForeground posts the notification under the same id and keeps the
      // service in the foreground.
      if (service == null) getNotificationManager(context).notify(id, notification);
      else service.startForeground(id, notification);
    } else {
      Notification.Builder builder = createBuilder(context, flagAutoCancel, onGoing, iconId, bitmap, ticker, title, text, remoteView, contentIntent);
      // Public visibility shows the full content on the lock screen.
      builder.setVisibility(Notification.VISIBILITY_PUBLIC);
      notification = buildNotification(builder);
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
        notification.bigContentView = remoteBigView;
      }
      if (service == null) getNotificationManager(context).notify(id, notification);
      else service.startForeground(id, notification);
    }
  }

  /**
   * Create notification builder.
   * @param context Context from caller.
   * @param flagAutoCancel If true the notification will be removed when the user taps on it.
   * @param onGoing True for on-going event notification.
   * @param iconId Optional small icon identifier.
   * @param bitmap Optional large icon.
   * @param ticker Optional ticker text.
   * @param title Optional notification summary.
   * @param text Notification details.
   * @param remoteView Details for notification - null builds as default.
   * @param contentIntent Content intent.
   * @return Notification builder.
   */
  @TargetApi(Build.VERSION_CODES.HONEYCOMB)
  public static Notification.Builder createBuilder(Context context, boolean flagAutoCancel, boolean onGoing
      , int iconId, Bitmap bitmap, String ticker, String title, String text, RemoteViews remoteView, PendingIntent contentIntent) {

    // create builder, set optional elements and return it
    Notification.Builder builder = new Notification.Builder(context);
    builder.setAutoCancel(flagAutoCancel);
    builder.setOngoing(onGoing);
    // An iconId of 0 leaves the small icon unset.
    if (iconId != 0) builder.setSmallIcon(iconId);
    if (bitmap != null) builder.setLargeIcon(bitmap);
    if (ticker != null) builder.setTicker(ticker);
    if (title != null) builder.setContentTitle(title);
    if (text != null) builder.setContentText(text);
    // A custom view replaces the default layout. Title and text are still set on the builder.
    if (remoteView != null) builder.setContent(remoteView);
    if (contentIntent != null) builder.setContentIntent(contentIntent);

    return builder;
  }

  /**
   * Create compatibility notification builder.
   * @param context Context from caller.
   * @param flagAutoCancel If true the notification will be removed when the user taps on it.
   * @param onGoing True for on-going event notification.
   * @param iconId Optional small icon identifier.
   * @param bitmap Optional large icon.
   * @param ticker Optional ticker text.
   * @param title Optional notification summary.
   * @param text Notification details.
   * @param remoteView Details for notification - null builds as default.
   * @param contentIntent Content intent.
   * @return Notification compatibility builder.
   */
  public static NotificationCompat.Builder createCompatBuilder(Context context, boolean flagAutoCancel, boolean onGoing
      , int iconId, Bitmap bitmap, String ticker, String title, String text, RemoteViews remoteView, PendingIntent contentIntent) {

    // create builder, set optional elements and return it
    NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
    // Same optional rules as createBuilder: an iconId of 0 and null values are skipped.
    builder.setAutoCancel(flagAutoCancel);
    builder.setOngoing(onGoing);
    if (iconId != 0) builder.setSmallIcon(iconId);
    if (bitmap != null) builder.setLargeIcon(bitmap);
    if (ticker != null) builder.setTicker(ticker);
    if (title != null) builder.setContentTitle(title);
    if (text != null) builder.setContentText(text);
    if (remoteView != null) builder.setContent(remoteView);
    if (contentIntent != null) builder.setContentIntent(contentIntent);

    return builder;
  }

  /**
   * Build a standard notification from a builder.
   * @param builder Notification builder.
   * @return Notification.
   */
  @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
  public static Notification buildNotification(Notification.Builder builder) {
    // build() exists only from API 16, so getNotification() is used below that level.
    return android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN
        ? builder.getNotification()
        : builder.build();
  }

  /**
   * Build a compatibility notification from a builder.
   * @param builder Notification compatibility builder.
   * @return Notification.
   */
  @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
  public static Notification buildCompatNotification(NotificationCompat.Builder builder) {
    // Chooses between the builder's two calls at the same API 16 boundary.
    return android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN
        ? builder.getNotification()
        : builder.build();
  }

  /**
   * Retrieve notification service.
   * @param context Context from caller.
   * @return System service handler.
   */
  public static NotificationManager getNotificationManager(Context context) {
    return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
  }

  /**
   * Cancel the notification for the id passed in.
   * @param context Context from caller.
   * @param id identifier of the Notification to be cancelled.
   */
  public static void cancelNotification(Context context, int id) {
    getNotificationManager(context).cancel(id);
  }

}
