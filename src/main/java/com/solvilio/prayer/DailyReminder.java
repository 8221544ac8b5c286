/*
 * Schedules and posts two daily reminders, each identified by WITR or SLEEP. Each one's JSON
 * settings live in PrayerAlarm's prefs under key(id). refresh turns the enabled flag and the
 * "HH:MM" time into the next trigger and passes it to PrayerAlarm.schedule. receive runs when the
 * alarm fires: it reschedules first, then posts a notification only if the alarm fired within its
 * timing window.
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

import java.util.TimeZone;

import org.json.JSONObject;

final class DailyReminder {
    /**
     * These ids double as alarm id, notification id and PendingIntent request code.
     */
    static final int WITR = 511;
    static final int SLEEP = 512;

    /**
     * Every id other than WITR maps to the sleep settings, title and body.
     */
    static String key(int id) { return id == WITR ? "witr-settings" : "sleep-settings"; }
    static String title(int id) { return id == WITR ? "وقت الوتر" : "أذكار النوم"; }
    static String body(int id) {
        return id == WITR
                ? "صلّي الوتر قبل ما تنام، واقفل يومك على وتر."
                : "اقرا أذكار النوم قبل ما تنام، وارتاح بذكر الله.";
    }

    /**
     * A missing or unparsable value yields an empty object, so enabled reads false and time reads
     * empty.
     */
    static JSONObject settings(Context context, int id) {
        try { return new JSONObject(PrayerAlarm.prefs(context).getString(key(id), "{}")); }
        catch (Exception error) { return new JSONObject(); }
    }

    static void refresh(Context context, int id) {
        JSONObject settings = settings(context, id);
        String time = settings.optString("time");
        long when = 0L;
        // Accepts only 24-hour two-digit times. For example, "21:30" gives hour 21 and minute 30,
        // while "7:05" or "24:00" fail, so when stays 0.
        if (settings.optBoolean("enabled") && time.matches("(?:[01][0-9]|2[0-3]):[0-5][0-9]")) {
            when = WirdReminder.next(Integer.parseInt(time.substring(0, 2)),
                    Integer.parseInt(time.substring(3, 5)), System.currentTimeMillis(),
                    TimeZone.getDefault());
        }
        // Also called with 0 when the reminder is disabled or its time is invalid.
        PrayerAlarm.schedule(context, id, when);
        // Enabled settings with a bad time leave any posted reminder in place.
        if (!settings.optBoolean("enabled")) {
            context.getSystemService(NotificationManager.class).cancel(id);
        }
    }

    static void receive(Context context, int id, long expected, long actual) {
        JSONObject settings = settings(context, id);
        // Rescheduling happens before the checks, so the next day's alarm is set even when this
        // one is skipped.
        refresh(context, id);
        // Only notify when the alarm fires close to its scheduled time (up to 2 minutes late).
        if (!settings.optBoolean("enabled") || !PrayerAlarm.allowed(context) || expected <= 0L ||
                actual - expected > 120000L || expected - actual > 2000L) return;
        if (Build.VERSION.SDK_INT >= 33 && ContextCompat.checkSelfPermission(context,
                Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) return;
        // Only "silent" changes behaviour, and any other value uses the channel's default sound.
        String sound = settings.optString("sound", "default");
        boolean silent = "silent".equals(sound);
        // The silent variant needs its own channel id, since a created channel keeps its sound.
        String channelId = "mihrab_daily_v1_" + id + (silent ? "_silent" : "");
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel channel = new NotificationChannel(channelId,
                    (id == WITR ? "تذكير الوتر" : "تذكير أذكار النوم") +
                            (silent ? " • بدون صوت" : ""), NotificationManager.IMPORTANCE_HIGH);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            if (silent) channel.setSound(null, null);
            manager.createNotificationChannel(channel);
        }
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        // Using id as the request code keeps the two reminders' PendingIntents separate from each
        // other.
        PendingIntent open = PendingIntent.getActivity(context, id,
                new Intent(context, MainActivity.class), flags);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(R.drawable.mihrab_launch_mark)
                .setContentTitle(title(id)).setContentText(body(id)).setContentIntent(open)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
                .setCategory(NotificationCompat.CATEGORY_REMINDER)
                .setAutoCancel(true);
        // Re-using id replaces the previous day's reminder instead of stacking another.
        manager.notify(id, builder.build());
    }
}
