/*
 * Posts an advance reminder some minutes before a prayer, for prayers the user has opted in
 * through the "notify" object of the settings JSON. when computes the reminder time from
 * PrayerAlarm.next and the "lead" setting. It returns 0 whenever no reminder should be scheduled.
 * notice re-reads the settings and checks the opt-in, PrayerAlarm.allowed and the notification
 * permission before posting. Notification ids and tap request codes are BASE plus the slot, so
 * each prayer has its own.
 */
package com.solvilio.prayer;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import org.json.JSONObject;

/**
 * A heads-up notification some minutes before an adhan, on its own channel and its own id range.
 */
final class PreAdhan {
  private static final String CHANNEL = "mihrab_pre_v1";
  static final int BASE = 100;

  /** Minutes before the adhan. Outside 1–60 falls back to 10. */
  static int lead(JSONObject settings) {
    int n = settings.optInt("lead", 10);
    // Zero, negatives and values over 60 all become 10; for example, 90 gives 10.
    return n < 1 || n > 60 ? 10 : n;
  }

  /** True if this prayer is opted in. */
  static boolean wanted(JSONObject settings, int slot) {
    JSONObject notify = settings.optJSONObject("notify");
    // The opt-in flag is keyed by the slot's id in PrayerAlarm.IDS. A missing "notify" object or
    // key means not wanted.
    return notify != null && notify.optBoolean(PrayerAlarm.IDS[slot], false);
  }

  /** When to warn, or 0 if there's nothing to warn about. Never earlier than now. */
  static long when(Context c, JSONObject settings, int slot, long now) {
    if (!wanted(settings, slot)) return 0;
    long at = PrayerAlarm.next(c, slot, now);
    if (at <= 0) return 0;
    // For example, a prayer at 12:00 with lead 10 gives 11:50. If now is already 11:55, the method
    // returns 0 and that prayer gets no reminder.
    long early = at - lead(settings) * 60_000L;
    return early > now ? early : 0;
  }

  /** Posts the heads-up for one prayer, visible on the lock screen. */
  static void notice(Context c, int slot) {
    JSONObject settings = PrayerAlarm.settings(c);
    // The opt-in is checked again at posting time, so a prayer turned off after scheduling gets no
    // notice.
    if (!wanted(settings, slot)) return;
    if (!PrayerAlarm.allowed(c)) return;

    // From API 33 on, posting needs the runtime permission. Without it, the method returns and
    // nothing is posted.
    if (Build.VERSION.SDK_INT >= 33
        && ContextCompat.checkSelfPermission(c, Manifest.permission.POST_NOTIFICATIONS)
            != PackageManager.PERMISSION_GRANTED) {
      return;
    }

    int lead = lead(settings);
    NotificationManager nm = c.getSystemService(NotificationManager.class);
    if (Build.VERSION.SDK_INT >= 26) {
      // Creating a channel with an existing id leaves the channel in place, so calling this on
      // every notice is harmless.
      NotificationChannel ch = new NotificationChannel(CHANNEL, "تنبيه قبل الأذان", NotificationManager.IMPORTANCE_HIGH);
      ch.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
      nm.createNotificationChannel(ch);
    }

    PendingIntent tap = PendingIntent.getActivity(c, BASE + slot, new Intent(c, MainActivity.class),
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

    String name = PrayerAlarm.NAMES[slot];
    Notification n = new NotificationCompat.Builder(c, CHANNEL)
        .setSmallIcon(R.drawable.mihrab_launch_mark)
        .setContentTitle("قرب أذان " + name)
        .setContentText("باقي " + PrayerWidget.digits(lead) + " دقايق على أذان " + name + ".")
        .setContentIntent(tap)
        .setPriority(NotificationCompat.PRIORITY_HIGH)
        .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
        .setCategory(NotificationCompat.CATEGORY_REMINDER)
        .setAutoCancel(true)
        .build();
    // Its own id, offset by BASE.
    nm.notify(BASE + slot, n);
  }
}
