/*
 * Schedules and posts a daily Wird reminder from JSON settings stored under "wird-settings" in
 * PrayerAlarm's preferences. refresh computes the next HH:mm occurrence and hands it to
 * PrayerAlarm.schedule under ID, or 0 when disabled or malformed. receive reschedules first, then
 * posts a notification only when the firing is on time, enabled, allowed by PrayerAlarm and
 * permitted by the system, using a channel tied to the chosen sound.
 */
package com.solvilio.prayer;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import java.util.Calendar;
import java.util.TimeZone;

import org.json.JSONObject;

/** Daily Wird reminder. */
final class WirdReminder {
  /**
   * Serves as the alarm id, the notification id and the PendingIntent request code.
   */
  static final int ID = 510;

  /**
   * Unparseable settings become an empty object, so every opt read falls back to defaults and
   * "enabled" reads false.
   */
  static JSONObject settings(Context context) {
    try { return new JSONObject(PrayerAlarm.prefs(context).getString("wird-settings", "{}")); }
    catch (Exception ignored) { return new JSONObject(); }
  }

  /**
   * Returns today at hour:minute in the given zone if that is strictly after now, otherwise
   * tomorrow; at 21:30 a 21:00 setting yields tomorrow 21:00, and an exact match also rolls to
   * tomorrow.
   */
  static long next(int hour, int minute, long now, TimeZone timezone) {
    Calendar at = Calendar.getInstance(timezone);
    at.setTimeInMillis(now);
    // The clone keeps at unchanged so it can be reused for tomorrow.
    Calendar today = (Calendar) at.clone();
    today.set(Calendar.HOUR_OF_DAY, hour);
    today.set(Calendar.MINUTE, minute);
    today.set(Calendar.SECOND, 0);
    today.set(Calendar.MILLISECOND, 0);
    if (today.getTimeInMillis() > now) return today.getTimeInMillis();
    Calendar tomorrow = at;
    // The day is advanced through Calendar before setting the fields, so the result follows the
    // zone's own calendar rather than adding a fixed 24 hours.
    tomorrow.add(Calendar.DATE, 1);
    tomorrow.set(Calendar.HOUR_OF_DAY, hour);
    tomorrow.set(Calendar.MINUTE, minute);
    tomorrow.set(Calendar.SECOND, 0);
    tomorrow.set(Calendar.MILLISECOND, 0);
    return tomorrow.getTimeInMillis();
  }

  static void refresh(Context context) {
    JSONObject s = settings(context);
    String time = s.optString("time");
    // Only zero-padded 24-hour times pass, e.g. "07:05" but not "7:05" or "24:00", which keeps the
    // substring offsets below valid.
    boolean valid = s.optBoolean("enabled") && time.matches("(?:[01][0-9]|2[0-3]):[0-5][0-9]");
    long target = valid
        ? next(Integer.parseInt(time.substring(0, 2)), Integer.parseInt(time.substring(3, 5)), System.currentTimeMillis(), TimeZone.getDefault())
        : 0;
    PrayerAlarm.schedule(context, ID, target);
    // The posted reminder is cleared only when disabled; an enabled setting with a malformed time
    // leaves it.
    if (!s.optBoolean("enabled")) context.getSystemService(NotificationManager.class).cancel(ID);
  }

  static void receive(Context context, long scheduled, long now) {
    JSONObject s = settings(context);
    // Rescheduling before the checks keeps the next day's alarm set even when this firing is
    // dropped.
    refresh(context);
    // Accepts firings at most 2 s early or 120 s late: scheduled 10:00:00 with now 10:03:00 is
    // 180000 ms late and is skipped.
    if (!s.optBoolean("enabled") || !PrayerAlarm.allowed(context) || scheduled <= 0
        || now - scheduled > 120_000 || scheduled - now > 2_000) return;
    if (Build.VERSION.SDK_INT >= 33 && ContextCompat.checkSelfPermission(
        context,
        android.Manifest.permission.POST_NOTIFICATIONS
    ) != PackageManager.PERMISSION_GRANTED) return;
    String sound = s.optString("sound", "silent");
    boolean silent = "silent".equals(sound);
    int resource = PrayerAlarm.sound(sound);
    // A channel's sound cannot change after creation on Android 8+, so each sound gets its own
    // channel id.
    String channel = "mihrab_wird_v1_" + (silent ? "silent" : context.getResources().getResourceEntryName(resource));
    NotificationManager manager = context.getSystemService(NotificationManager.class);
    if (Build.VERSION.SDK_INT >= 26) {
      NotificationChannel item = new NotificationChannel(channel, "تذكير الورد • "
          + (silent ? "بدون صوت" : resource == R.raw.azan3 ? "المدينة"
          : resource == R.raw.azan4 ? "الأقصى" : "مكة"), NotificationManager.IMPORTANCE_HIGH);
      item.setLockscreenVisibility(NotificationCompat.VISIBILITY_PRIVATE);
      item.setSound(silent ? null : AdhanNotice.tone(context, resource), AdhanNotice.AUDIO);
      manager.createNotificationChannel(item);
    }
    PendingIntent intent = PendingIntent.getActivity(
        context, ID, new Intent(context, MainActivity.class),
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    // A missing or zero target falls back to generic text; any unit other than "ayat" is shown as
    // pages.
    int target = s.optInt("target");
    String unit = "ayat".equals(s.optString("unit")) ? "آية" : "صفحة";
    NotificationCompat.Builder item = new NotificationCompat.Builder(context, channel)
        .setSmallIcon(R.drawable.mihrab_launch_mark)
        .setContentTitle("وقت وردك اليومي")
        .setContentText(target > 0 ? "هدف النهارده: " + target + " " + unit : "حان وقت قراءة وردك")
        .setContentIntent(intent)
        .setPriority(NotificationCompat.PRIORITY_HIGH)
        .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
        .setCategory(NotificationCompat.CATEGORY_REMINDER)
        .setAutoCancel(true);
    // Before channels existed, the sound is set on the notification itself on the alarm stream.
    if (Build.VERSION.SDK_INT < 26 && !silent)
      item.setSound(AdhanNotice.tone(context, resource), AudioManager.STREAM_ALARM);
    manager.notify(ID, item.build());
  }
}
