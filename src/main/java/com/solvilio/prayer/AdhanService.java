/*
 * Foreground service that plays the adhan for one prayer index. It rejects a null or out-of-range
 * intent, then reads settings through PrayerAlarm and exits when the master switch is off or the
 * prayer is muted. Otherwise it goes foreground with the playing notice and starts a MediaPlayer.
 * The service stops itself when playback completes. Every failure path posts AdhanNotice.fallback
 * and stops the service, and it always returns START_NOT_STICKY so it is never restarted.
 */
package com.solvilio.prayer;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.ServiceCompat;

import org.json.JSONObject;

public final class AdhanService extends Service {
    static final String CHANNEL = "mihrab_playback";
    MediaPlayer player;
    /**
     * Stays -1 until playback begins, then holds the index being played.
     */
    int prayerIndex = -1;

    @Override public IBinder onBind(Intent i) { return null; }

    @Override public int onStartCommand(Intent intent, int flags, int id) {
        // A null intent or the notification's "stop" action both end the service, and onDestroy
        // releases the player.
        if (intent == null || "stop".equals(intent.getAction())) { stopSelf(); return START_NOT_STICKY; }
        int i = intent.getIntExtra("index", -1);
        boolean test = intent.getBooleanExtra("test", false);
        if (i < 0 || i >= PrayerAlarm.IDS.length) { stopSelf(); return START_NOT_STICKY; }
        JSONObject s = PrayerAlarm.settings(this);
        JSONObject p = PrayerAlarm.prayer(s, i);
        if (!PrayerAlarm.master(s) || p.optBoolean("muted")) { stopSelf(); return START_NOT_STICKY; }
        int raw = PrayerAlarm.sound(p.optString("sound"));
        Notification n = AdhanNotice.make(this, i, test, true, raw);
        try {
            // Going foreground comes before creating the player. A RuntimeException thrown here
            // also lands in the catch and triggers the fallback sound.
            ServiceCompat.startForeground(this, 701, n, Build.VERSION.SDK_INT >= 29 ?
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK : 0);
            // Releases any previous player so a second start replaces the current adhan instead of
            // overlapping it.
            release();
            prayerIndex = i;
            player = MediaPlayer.create(this, raw, AdhanNotice.AUDIO, 0);
            // MediaPlayer.create returns null when it cannot prepare the resource.
            if (player == null) {
                AdhanNotice.fallback(this, i, test, raw);
                stopSelf();
                return START_NOT_STICKY;
            }
            player.setWakeMode(this, android.os.PowerManager.PARTIAL_WAKE_LOCK);
            // When the adhan finishes, stopSelf leads to onDestroy, which releases the player.
            player.setOnCompletionListener(mp -> stopSelf());
            player.setOnErrorListener((mp, what, extra) -> {
                AdhanNotice.fallback(this, i, test, raw);
                stopSelf();
                // Returning true marks the error handled, so the completion listener does not also
                // fire.
                return true;
            });
            player.start();
        } catch (RuntimeException error) {
            Log.e("Mihrab", "Adhan playback failed", error);
            AdhanNotice.fallback(this, i, test, raw);
            stopSelf();
        }
        return START_NOT_STICKY;
    }

    void release() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override public void onDestroy() { release(); super.onDestroy(); }
}
