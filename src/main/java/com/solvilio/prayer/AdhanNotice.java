/*
 * Builds and posts the notifications that go with the adhan. make creates either the ongoing
 * "playing" notice, which carries a stop action and a soundless channel because AdhanService plays
 * the audio itself, or a sounding notice whose channel sound is the chosen raw resource. fallback
 * posts that sounding version when playback cannot run. silent posts a notice with no sound and no
 * vibration. AUDIO is shared by every channel here and by the service's MediaPlayer, so all of
 * them use alarm usage.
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
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

final class AdhanNotice {
    /**
     * Channel id for the ongoing playback notice; that channel never gets a sound.
     */
    static final String PLAYING = "mihrab_adhan_playing_v3";
    /**
     * USAGE_ALARM ties both the channel sounds and the MediaPlayer output to alarm audio handling
     * instead of media.
     */
    static final AudioAttributes AUDIO = new AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_ALARM)
            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
            .build();

    /**
     * Builds an android.resource URI from the resource entry name, so raw must be a real resource
     * id or getResourceEntryName throws.
     */
    static Uri tone(Context c, int raw) {
        return Uri.parse("android.resource://" + c.getPackageName() + "/raw/" +
                c.getResources().getResourceEntryName(raw));
    }

    static Notification make(Context c, int i, boolean test, boolean playing, int raw) {
        // Each adhan sound gets its own channel, since a channel's sound is fixed once created.
        String id = playing ? PLAYING : "mihrab_adhan_sound_v3_" + c.getResources().getResourceEntryName(raw);
        NotificationManager manager = c.getSystemService(NotificationManager.class);
        // Channels exist only from API 26. Re-creating an existing id keeps its original sound,
        // which is why the id embeds the sound.
        if (Build.VERSION.SDK_INT >= 26) {
            // R.raw.azan3 and R.raw.azan4 get their own labels, and every other sound falls to the
            // last label.
            String name = playing ? "الأذان الآن" : "تنبيه الأذان • " +
                    (raw == R.raw.azan3 ? "المدينة" : raw == R.raw.azan4 ? "الأقصى" : "مكة");
            NotificationChannel channel = new NotificationChannel(id, name,
                    NotificationManager.IMPORTANCE_HIGH);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            // A null sound on the playing channel keeps the notice from sounding over the
            // service's own playback.
            channel.setSound(playing ? null : tone(c, raw), AUDIO);
            channel.enableVibration(false);
            manager.createNotificationChannel(channel);
        }
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        // Extras don't tell PendingIntents apart, so silent and the prayer widget, whose intents
        // carry a screen, use request codes other than this 0, which FLAG_UPDATE_CURRENT would
        // otherwise strip of their extras.
        PendingIntent open = PendingIntent.getActivity(c, 0, new Intent(c, MainActivity.class), flags);
        // i must be a valid index into PrayerAlarm.NAMES, even for a test, since the title is
        // built before that check matters.
        NotificationCompat.Builder b = new NotificationCompat.Builder(c, id)
                .setSmallIcon(R.drawable.mihrab_launch_mark)
                .setContentTitle(test ? "اختبار أذان الفجر" : "أذان " + PrayerAlarm.NAMES[i])
                .setContentIntent(open)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setCategory(NotificationCompat.CATEGORY_ALARM)
                .setOnlyAlertOnce(true)
                .setOngoing(playing)
                .setAutoCancel(!playing);
        // The stop action sends action "stop" to AdhanService, whose onStartCommand stops the
        // service and so ends playback.
        if (playing) {
            PendingIntent stop = PendingIntent.getService(c, 1,
                    new Intent(c, AdhanService.class).setAction("stop"), flags);
            b.addAction(0, "إيقاف", stop);
        } else if (Build.VERSION.SDK_INT < 26) {
            b.setSound(tone(c, raw), AudioManager.STREAM_ALARM);
        }
        return b.build();
    }

    /**
     * The vibrate flag only picks the body text. The channel itself never vibrates. From API 33
     * nothing is posted without POST_NOTIFICATIONS.
     */
    static void silent(Context c, int i, boolean test, boolean vibrate) {
        if (Build.VERSION.SDK_INT >= 33 && ContextCompat.checkSelfPermission(c,
                Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) return;
        NotificationManager manager = c.getSystemService(NotificationManager.class);
        String id = "mihrab_adhan_silent_v1";
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel channel = new NotificationChannel(id,
                    "تنبيه الأذان • صامت", NotificationManager.IMPORTANCE_HIGH);
            channel.setSound(null, null);
            channel.enableVibration(false);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            manager.createNotificationChannel(channel);
        }
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        PendingIntent open = PendingIntent.getActivity(c, i + 900,
                new Intent(c, MainActivity.class).putExtra("screen", "today"), flags);
        NotificationCompat.Builder b = new NotificationCompat.Builder(c, id)
                .setSmallIcon(R.drawable.mihrab_launch_mark)
                .setContentTitle((test ? "اختبار: " : "") + "أذان " + PrayerAlarm.NAMES[i])
                .setContentText(vibrate ?
                        "التليفون على هزاز — الأذان بيهز بس، من غير صوت." :
                        "التليفون على صامت — إشعار بس، من غير صوت ولا هز.")
                .setContentIntent(open)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setCategory(NotificationCompat.CATEGORY_ALARM)
                .setAutoCancel(true);
        // Id i + 900 lets each prayer replace its own silent notice. It stays clear of fallback's
        // i + 810 while i is below 90.
        manager.notify(i + 900, b.build());
    }

    /**
     * Posts make's sounding variant (playing false) so the channel tone alerts when the
     * MediaPlayer can't play. Each prayer replaces its own notice via id i + 810.
     */
    static void fallback(Context c, int i, boolean test, int raw) {
        if (Build.VERSION.SDK_INT >= 33 && ContextCompat.checkSelfPermission(c,
                Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) return;
        c.getSystemService(NotificationManager.class).notify(i + 810, make(c, i, test, false, raw));
    }
}
