/*
 * Posts and removes the high-priority notification whose full-screen intent opens
 * PrayerScreenActivity for one prayer index. show() checks the index bounds, the notification
 * permission and a ten-minute per-index marker in shared preferences. It then creates the silent
 * channel, builds the open and close PendingIntents, posts, and only afterwards records the time.
 * clear() cancels by the same id, NOTICE_BASE plus index, and the activity calls it when closing.
 * The activity also reads canTakeOver and countdownMs to size its layout and run its timer.
 */
package com.solvilio.prayer;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import org.json.JSONObject;

/**
 * The lock-screen takeover: a full-screen intent notification that raises a branded call
 * at prayer time.
 */
final class PrayerTakeover {
  /**
   * Android keeps a channel's settings under its id once created, so changing its importance or
   * sound takes a new id.
   */
  static final String CHANNEL = "mihrab_takeover_v1";
  private static final String PREFS = "takeover-native";
  // Base for the call notification ids and request codes.
  private static final int NOTICE_BASE = 1200;
  // Three minutes, counted down on-screen.
  private static final long COUNTDOWN_MS = 3L * 60L * 1000L;

  private PrayerTakeover() {}

  static boolean enabledFor(JSONObject settings, int index) {
    // A prayer without a "takeover" key counts as enabled.
    return PrayerAlarm.prayer(settings, index).optBoolean("takeover", true);
  }

  static boolean notificationsAllowed(Context context) {
    // Before API 33 there is no runtime notification permission, so this check passes there.
    return Build.VERSION.SDK_INT < 33
      || ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS)
        == PackageManager.PERMISSION_GRANTED;
  }

  /** Whether the app may use full-screen intents (always true before Android 14). */
  static boolean canTakeOver(Context context) {
    if (Build.VERSION.SDK_INT < 34) return true;
    NotificationManager manager = context.getSystemService(NotificationManager.class);
    return manager != null && manager.canUseFullScreenIntent();
  }

  static long countdownMs() {
    return COUNTDOWN_MS;
  }

  /** Raises the call for one prayer, at most once per prayer within ten minutes. */
  static boolean show(Context context, int index, boolean isTest) {
    if (index < 0 || index >= PrayerAlarm.IDS.length) return false;
    if (!notificationsAllowed(context)) return false;
    // The marker is only written once the notification was handed to the OS, so a failure
    // is retried rather than silenced.
    if (recentlyShown(context, index)) return false;

    NotificationManager manager = context.getSystemService(NotificationManager.class);
    if (manager == null) return false;
    if (Build.VERSION.SDK_INT >= 26) {
      // Creating the channel on every call is harmless, because for an existing id the system
      // keeps the user's settings. Silence, no vibration and DND bypass therefore only take effect
      // when the channel is first created.
      NotificationChannel channel = new NotificationChannel(
        CHANNEL,
        "شاشة الصلاة",
        NotificationManager.IMPORTANCE_HIGH
      );
      channel.setSound(null, null);
      channel.enableVibration(false);
      channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
      channel.setBypassDnd(true);
      manager.createNotificationChannel(channel);
    }

    Intent openScreen = PrayerScreenActivity.intent(context, index, isTest);
    // Separate request codes per index keep each prayer's PendingIntent distinct, since extras are
    // not part of PendingIntent identity and FLAG_UPDATE_CURRENT would overwrite them. For
    // example, index 2 uses 1202 and its close action 1252; the two ranges stay apart while there
    // are fewer than 50 prayers.
    PendingIntent screen = PendingIntent.getActivity(
      context, NOTICE_BASE + index, openScreen,
      PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
    );
    PendingIntent dismiss = PendingIntent.getActivity(
      context, NOTICE_BASE + 50 + index,
      PrayerScreenActivity.intent(context, index, isTest).setAction(PrayerScreenActivity.ACTION_DISMISS),
      PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
    );

    String name = PrayerAlarm.NAMES[index];
    // One PendingIntent serves as both the tap action and the full-screen intent. Ongoing with no
    // auto-cancel keeps the notification until clear() or the timeout, which is 180000 + 60000 =
    // 240000 ms. setOnlyAlertOnce stops later updates from alerting again.
    NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL)
      .setSmallIcon(R.drawable.mihrab_launch_mark)
      .setContentTitle((isTest ? "اختبار: " : "") + "حان وقت صلاة " + name)
      .setContentText("اضغط لعرض شاشة الصلاة")
      .setCategory(NotificationCompat.CATEGORY_ALARM)
      .setPriority(NotificationCompat.PRIORITY_MAX)
      .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
      .setContentIntent(screen)
      .setFullScreenIntent(screen, true)
      .setOngoing(true)
      .setAutoCancel(false)
      .setOnlyAlertOnce(true)
      .setWhen(System.currentTimeMillis())
      .setShowWhen(false)
      // Removed by Android's own timer as well, a minute after the on-screen count-down.
      .setTimeoutAfter(COUNTDOWN_MS + 60_000L)
      .addAction(0, "إغلاق", dismiss);

    try {
      manager.notify(NOTICE_BASE + index, builder.build());
    } catch (RuntimeException ignored) {
      return false;
    }
    markShown(context, index);
    return true;
  }

  static void clear(Context context, int index) {
    NotificationManager manager = context.getSystemService(NotificationManager.class);
    // Uses the same id as notify in show(); nothing happens if the manager is unavailable.
    if (manager != null) manager.cancel(NOTICE_BASE + index);
  }

  private static SharedPreferences prefs(Context context) {
    return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
  }

  private static boolean recentlyShown(Context context, int index) {
    long last = prefs(context).getLong("last:" + index, 0L);
    // A stored 0 means never shown. A marker nine minutes old returns true, and one eleven minutes
    // old returns false.
    return last > 0 && System.currentTimeMillis() - last < 10L * 60L * 1000L;
  }

  private static void markShown(Context context, int index) {
    // apply() writes to disk asynchronously, but the next read through the same preferences
    // already sees the new value.
    prefs(context).edit().putLong("last:" + index, System.currentTimeMillis()).apply();
  }
}
