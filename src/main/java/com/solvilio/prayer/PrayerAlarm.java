/*
 * Schedules and handles exact alarms for five daily prayers, their pre-adhan notices, a Friday
 * morning reminder and the other reminders routed through this receiver. Prayer times come from a
 * bundled timetable asset, parsed once into a static map keyed by Cairo-zone date. refresh()
 * rereads the JSON settings from shared preferences and reschedules every alarm, each identified
 * by its PendingIntent request code, which replaces or cancels the one set before. onReceive
 * dispatches on action and id. A prayer alarm first reschedules itself, then either starts
 * AdhanService for audible playback or posts a silent or vibrating notice, depending on the ringer
 * mode and the "silent" setting.
 */
package com.solvilio.prayer;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONObject;

public final class PrayerAlarm extends BroadcastReceiver {
    static final String FIRE = "com.solvilio.prayer.FIRE";
    static final String TEST = "com.solvilio.prayer.TEST";
    /**
     * Request codes share one space: prayer indices 0 to 4, pre-adhan 100 to 104, this test id and
     * KAHF, plus 510 to 512, which onReceive routes to other classes.
     */
    static final int TEST_ID = 509;
    static final int KAHF = 513;
    static final String[] IDS = {"fajr", "dhuhr", "asr", "maghrib", "isha"};
    static final String[] NAMES = {"الفجر", "الظهر", "العصر", "المغرب", "العشاء"};
    /**
     * Maps a prayer index to its column in a timetable row, where column 0 is the date key; asr
     * (index 2), for example, reads column 4.
     */
    static final int[] COLUMN = {1, 3, 4, 5, 6};
    static final TimeZone CAIRO = TimeZone.getTimeZone("Africa/Cairo");
    /**
     * Lazily filled by days(); once set it is never reloaded, even when loading failed and left it
     * empty.
     */
    static Map<String, String[]> days;

    static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences("adhan-native", Context.MODE_PRIVATE);
    }

    static boolean allowed(Context c) {
        return Build.VERSION.SDK_INT < 31
                || c.getSystemService(android.app.AlarmManager.class).canScheduleExactAlarms();
    }

    /**
     * Missing or malformed JSON yields an empty object, so master() is false and refresh() cancels
     * every prayer alarm.
     */
    static JSONObject settings(Context c) {
        try {
            return new JSONObject(prefs(c).getString("settings", "{}"));
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    static boolean master(JSONObject s) {
        return s.optBoolean("enabled", false);
    }

    /**
     * A missing prayer entry becomes an empty object, so optBoolean("muted") reads false.
     */
    static JSONObject prayer(JSONObject s, int i) {
        JSONObject p = s.optJSONObject(IDS[i]);
        return p == null ? new JSONObject() : p;
    }

    /**
     * An unknown or empty key falls back to R.raw.adhan.
     */
    static int sound(String key) {
        switch (key) {
            case "madinah": return R.raw.azan3;
            case "aqsa": return R.raw.azan4;
            default: return R.raw.adhan;
        }
    }

    /**
     * Synchronized so that concurrent first calls cannot both parse the asset.
     */
    static synchronized Map<String, String[]> days(Context c) {
        if (days != null) return days;
        Map<String, String[]> table = new HashMap<>();
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(c.getAssets().open("cairo-prayers.txt")))) {
            String l;
            while ((l = reader.readLine()) != null) {
                String[] cols = l.trim().split("\\s+");
                // Lines without exactly eight whitespace-separated fields are skipped; a repeated
                // date key overwrites the earlier row.
                if (cols.length == 8) table.put(cols[0], cols);
            }
        } catch (Exception e) {
            Log.e("Mihrab", "Prayer timetable unavailable", e);
        }
        // A failed read is cached as an empty map, so next() returns 0 from then on.
        days = table;
        return days;
    }

    /**
     * Tries today's row, then tomorrow's, in the Cairo zone and returns the first time strictly
     * after now, or 0 when neither row exists; at 21:00, for example, a 19:30 isha today is past,
     * so tomorrow's isha is returned.
     */
    static long next(Context context, int i, long now) {
        Calendar day = Calendar.getInstance(CAIRO);
        day.setTimeInMillis(now);
        // Locale.ROOT gives ASCII digits and a fixed pattern regardless of the device locale.
        SimpleDateFormat key = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT);
        key.setTimeZone(CAIRO);
        for (int j = 0; j < 2; j++) {
            String[] row = days(context).get(key.format(day.getTime()));
            if (row != null) {
                String[] hm = row[COLUMN[i]].split(":");
                // Cloned so that setting the hour does not disturb the day that the loop advances.
                Calendar target = (Calendar) day.clone();
                target.set(Calendar.HOUR_OF_DAY, Integer.parseInt(hm[0]));
                target.set(Calendar.MINUTE, Integer.parseInt(hm[1]));
                target.set(Calendar.SECOND, 0);
                target.set(Calendar.MILLISECOND, 0);
                if (target.getTimeInMillis() > now) return target.getTimeInMillis();
            }
            day.add(Calendar.DATE, 1);
        }
        return 0;
    }

    /**
     * Extras take no part in PendingIntent matching, so a lookup with when 0 still finds the alarm
     * that was scheduled with its real time; the action must match, which is why it is derived
     * from the id.
     */
    static PendingIntent pending(Context c, int id, long when, int flags) {
        Intent intent = new Intent(c, PrayerAlarm.class)
                .setAction(id == TEST_ID ? TEST : FIRE)
                .putExtra("id", id)
                .putExtra("when", when);
        return PendingIntent.getBroadcast(c, id, intent,
                PendingIntent.FLAG_IMMUTABLE | flags);
    }

    static void schedule(Context c, int id, long at) {
        android.app.AlarmManager alarm = c.getSystemService(android.app.AlarmManager.class);
        // The old alarm is always cancelled first, so passing at <= 0 simply clears it.
        PendingIntent old = pending(c, id, 0, PendingIntent.FLAG_NO_CREATE);
        if (old != null) {
            alarm.cancel(old);
            old.cancel();
        }
        // Without the exact-alarm grant the old alarm is still cleared, but nothing new is set.
        if (at <= 0 || !allowed(c)) return;
        try {
            alarm.setExactAndAllowWhileIdle(android.app.AlarmManager.RTC_WAKEUP, at,
                    pending(c, id, at, PendingIntent.FLAG_UPDATE_CURRENT));
        } catch (SecurityException e) {
            Log.w("Mihrab", "Exact alarm permission unavailable", e);
        }
    }

    static void refresh(Context c) {
        JSONObject s = settings(c);
        long now = System.currentTimeMillis();
        for (int i = 0; i < IDS.length; i++) {
            // A master switch that is off, or a muted prayer, passes 0, which cancels that
            // prayer's alarm.
            long at = master(s) && !prayer(s, i).optBoolean("muted") ? next(c, i, now) : 0;
            schedule(c, i, at);
        }
        for (int i = 0; i < IDS.length; i++) {
            schedule(c, i + PreAdhan.BASE, PreAdhan.when(c, s, i, now));
        }
        // The test alarm is cleared only when the master switch is off.
        if (!master(s)) schedule(c, TEST_ID, 0);
        schedule(c, KAHF, nextKahf(now));
        WirdReminder.refresh(c);
        DailyReminder.refresh(c, DailyReminder.WITR);
        DailyReminder.refresh(c, DailyReminder.SLEEP);
        PrayerWidget.update(c);
    }

    /**
     * Eight days are checked so that a Friday already past 08:00 still reaches the next Friday; at
     * Friday 09:00 the loop finds it at j = 7.
     */
    static long nextKahf(long now) {
        Calendar day = Calendar.getInstance(CAIRO);
        day.setTimeInMillis(now);
        for (int j = 0; j < 8; j++) {
            if (day.get(Calendar.DAY_OF_WEEK) == Calendar.FRIDAY) {
                Calendar at = (Calendar) day.clone();
                at.set(Calendar.HOUR_OF_DAY, 8);
                at.set(Calendar.MINUTE, 0);
                at.set(Calendar.SECOND, 0);
                at.set(Calendar.MILLISECOND, 0);
                if (at.getTimeInMillis() > now) return at.getTimeInMillis();
            }
            day.add(Calendar.DATE, 1);
        }
        return 0;
    }

    /**
     * Failures are ignored, since stopping vibration is best effort.
     */
    static void stopVibrate(Context c) {
        try {
            Vibrator v = (Vibrator) c.getSystemService(Context.VIBRATOR_SERVICE);
            if (v != null) v.cancel();
        } catch (RuntimeException ignored) { }
    }

    static void vibrate(Context c) {
        try {
            Vibrator v = (Vibrator) c.getSystemService(Context.VIBRATOR_SERVICE);
            if (v == null || !v.hasVibrator()) return;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // The pattern waits 0 ms, buzzes 260 ms, pauses 180 ms, buzzes 260 ms; -1 means it
                // does not repeat.
                v.vibrate(VibrationEffect.createWaveform(new long[]{0, 260, 180, 260}, -1));
            } else {
                v.vibrate(new long[]{0, 260, 180, 260}, -1);
            }
        } catch (RuntimeException ignored) { }
    }

    static void kahf(Context c) {
        android.app.NotificationManager nm = c.getSystemService(android.app.NotificationManager.class);
        String channel = "mihrab_kahf_v1";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            android.app.NotificationChannel ch = new android.app.NotificationChannel(
                    channel, "تذكير سورة الكهف",
                    android.app.NotificationManager.IMPORTANCE_DEFAULT);
            // The channel plays no sound, so this reminder never plays audio on API 26 and above.
            ch.setSound(null, null);
            nm.createNotificationChannel(ch);
        }
        PendingIntent open = PendingIntent.getActivity(c, KAHF,
                new Intent(c, MainActivity.class).putExtra("screen", "quran"),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder b = new NotificationCompat.Builder(c, channel)
                .setSmallIcon(R.drawable.mihrab_launch_mark)
                .setContentTitle("النهارده الجمعة")
                .setContentText("وقت سورة الكهف — نور قلبك النهارده.")
                .setContentIntent(open)
                .setAutoCancel(true)
                .setCategory(NotificationCompat.CATEGORY_REMINDER);
        // The notification id is KAHF, so a later reminder replaces an earlier one.
        nm.notify(KAHF, b.build());
    }

    @Override
    public void onReceive(Context c, Intent intent) {
        String action = intent.getAction();
        // Checked first: the Friday reminder posts its notice and then refresh() sets the
        // following Friday.
        if (FIRE.equals(action) && intent.getIntExtra("id", -1) == KAHF) {
            kahf(c);
            refresh(c);
            return;
        }
        // Any action other than FIRE or TEST only reschedules everything.
        if (!FIRE.equals(action) && !TEST.equals(action)) {
            refresh(c);
            return;
        }
        int i = intent.getIntExtra("id", -1);
        boolean test = TEST.equals(action) && i == TEST_ID;
        if (FIRE.equals(action) && i == WirdReminder.ID) {
            WirdReminder.receive(c, intent.getLongExtra("when", 0), System.currentTimeMillis());
            return;
        }
        if (FIRE.equals(action) && (i == DailyReminder.WITR || i == DailyReminder.SLEEP)) {
            DailyReminder.receive(c, i, intent.getLongExtra("when", 0),
                    System.currentTimeMillis());
            return;
        }
        // refresh() after the notice sets this pre-adhan alarm again for its next occurrence.
        if (FIRE.equals(action) && i >= PreAdhan.BASE && i < PreAdhan.BASE + IDS.length) {
            int pi = i - PreAdhan.BASE;
            long when = intent.getLongExtra("when", 0);
            PreAdhan.notice(c, pi);
            refresh(c);
            Log.i("Mihrab", "pre-adhan " + pi + " at " + when);
            return;
        }
        if (!test && (i < 0 || i >= IDS.length)) return;
        long now = System.currentTimeMillis();
        long when = intent.getLongExtra("when", 0);
        JSONObject s = settings(c);
        // A test alert uses the first prayer's settings, so muting that prayer also silences the
        // test.
        JSONObject p = prayer(s, test ? 0 : i);
        boolean enabled = master(s) && !p.optBoolean("muted");
        // Rescheduling from max(now, when) keeps an alarm delivered a second early from being set
        // again for the same time, since next() needs a time strictly after its input.
        if (!test) schedule(c, i, enabled ? next(c, i, Math.max(now, when)) : 0);
        // Only alert for alarms delivered close to their scheduled time.
        if (!enabled || !allowed(c) || when <= 0 || now - when > 120_000 || when - now > 2_000) return;
        if (PrayerTakeover.enabledFor(s, test ? 0 : i)) PrayerTakeover.show(c, test ? 0 : i, test);
        // Playback is reached only when the alarm arrives between 2 s early and 120 s late, so
        // late deliveries skip it.
        AudioManager am = c.getSystemService(AudioManager.class);
        // A missing AudioManager is treated as normal ringer mode.
        int ringer = am == null ? AudioManager.RINGER_MODE_NORMAL : am.getRingerMode();
        boolean silent = s.optBoolean("silent");
        if (!silent && ringer == AudioManager.RINGER_MODE_NORMAL) {
            Intent service = new Intent(c, AdhanService.class)
                    .putExtra("index", test ? 0 : i)
                    .putExtra("test", test);
            try {
                ContextCompat.startForegroundService(c, service);
            } catch (RuntimeException e) {
                Log.e("Mihrab", "Could not start Adhan playback", e);
                // If the foreground service cannot start, a notice is posted with the sound chosen
                // by the prayer's "sound" key.
                AdhanNotice.fallback(c, test ? 0 : i, test, sound(p.optString("sound")));
            }
            return;
        }
        // In silent ringer mode with the "silent" setting off, the notice is posted without
        // vibration.
        boolean buzz = silent || ringer == AudioManager.RINGER_MODE_VIBRATE;
        // Stops any playback still running before the quiet notice is shown.
        try { c.stopService(new Intent(c, AdhanService.class)); } catch (RuntimeException ignored) { }
        if (buzz) vibrate(c);
        AdhanNotice.silent(c, test ? 0 : i, test, buzz);
    }
}
