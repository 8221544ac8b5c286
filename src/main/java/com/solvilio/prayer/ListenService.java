/*
 * Plays one recitation stream at a time through a single static MediaPlayer, mirrors its state
 * into a MediaSession and a foreground media notification, and moves through a queue the caller
 * hands over. Callers call load (optionally with autoplay), then play, pause or seekTo; the player
 * prepares asynchronously, and wantPlay and pendingSeekMs hold what should happen once onPrepared
 * fires. Every state change ends in publish, which rewrites the session's playback state and
 * metadata and, when asked, refreshes the foreground notice through the running instance.
 * Notification buttons come back as onStartCommand commands and session callbacks call the same
 * static methods, while the queue is persisted so step can still move after a process restart.
 */
package com.solvilio.prayer;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.media.AudioAttributes;
import android.media.MediaMetadata;
import android.media.MediaPlayer;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

/**
 * Background recitation for Al-Mihrab.
 *
 *   - a single native MediaPlayer owns the audio for the whole app;
 *   - a foreground service with a partial wake lock keeps playback alive
 *     while it plays, with a notification the listener can stop it from;
 *   - a MediaSession publishes the title, subtitle and position, so the
 *     lock-screen card shows what is playing, with transport controls;
 *   - callers drive it through static methods: load, play, pause, seek,
 *     read back position/playing, or hand over a queue.
 *
 * State is static so the player outlives the callers that drive it.
 */
public final class ListenService extends Service {

    static final String ACTION = "com.solvilio.prayer.LISTEN";
    static final String EXTRA_CMD = "cmd";
    static final String CMD_STOP = "stop";
    /**
     * Notification channel id, created in startForegroundNotice and passed to Notification.Builder
     * on API 26 and later; both uses must name the same channel.
     */
    static final String CHANNEL = "mihrab_listen";
    /**
     * Every startForeground call uses this one id, so a rebuilt notice replaces the shown one
     * instead of adding another.
     */
    private static final int NOTICE_ID = 731;

    /**
     * Set in onCreate and onStartCommand and cleared only in onDestroy; static paths that need a
     * Context or the foreground notice check it for null and do nothing without it.
     */
    private static ListenService instance;

    private static MediaPlayer player;
    private static MediaSession session;
    /**
     * True only from onPrepared until the next load, error or release; the readers below fall back
     * while it is false, because calling position, duration or start on an unprepared MediaPlayer
     * raises IllegalStateException.
     */
    private static boolean prepared;
    /**
     * What the caller asked for, kept apart from the player's real state: set before preparation
     * finishes so onPrepared knows to start, and read by publish to report buffering while
     * playback is wanted but not running.
     */
    private static boolean wantPlay;
    /**
     * Last requested position in ms, never below 0; onPrepared applies it, and position() returns
     * it while nothing is prepared.
     */
    private static int pendingSeekMs;

    private static String title = "";
    private static String subtitle = "";
    private static Bitmap art;

    // the queue handed over by the caller — kept so we can auto-advance to the
    // next surah without a round trip through JS
    private static String[] qUrl = new String[0];
    /**
     * Parallel to qUrl by index but may be shorter, so every read checks the index against its own
     * length.
     */
    private static String[] qTitle = new String[0];
    /**
     * -1 means no current track; a +1 step from -1 lands on track 0.
     */
    private static int qIndex = -1;

    static boolean hasPlayer() {
        return player != null;
    }
    static boolean ready() {
        return prepared;
    }

    static String titleNow() {
        return title;
    }

    static boolean playing() {
        return player != null && prepared && player.isPlaying();
    }

    static int position() {
        // Before preparation the requested start is reported, e.g. load with startMs 90000 reports
        // 90000 until onPrepared seeks there.
        if (player == null || !prepared) return pendingSeekMs;
        try {
            return player.getCurrentPosition();
        } catch (RuntimeException thrown) {
            return 0;
        }
    }

    static int duration() {
        if (player == null || !prepared) return 0;
        try {
            final int duration = player.getDuration();
            // Any non-positive duration becomes 0, so the session metadata never carries a
            // negative length.
            return duration > 0 ? duration : 0;
        } catch (RuntimeException thrown) {
            return 0;
        }
    }

    @Override
    public IBinder onBind(final Intent intent) {
        // Only started, never bound; null refuses any binding.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // the queue outlives the process: put it back so the lock-screen
        // transport still knows the queue after a restart
        restoreQueue(this);
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        instance = this;
        // Every path returns START_NOT_STICKY, so a killed service is not restarted on its own and
        // playback resumes only through a new command or load.
        if (intent == null) return START_NOT_STICKY;
        final String command = intent.getStringExtra(EXTRA_CMD);
        // Stop is handled before ensureSession so that stopping never builds a session just to
        // deactivate it.
        if (CMD_STOP.equals(command)) {
            stopEverything();
            return START_NOT_STICKY;
        }
        // The session must exist before any command, because startForegroundNotice reads its
        // token.
        ensureSession();
        // The notification buttons carry commands.
        if ("toggle".equals(command)) {
            if (playing()) pause(this);
            else play(this);
            // Rebuilt after the toggle so the play/pause icon, label and ongoing flag match the
            // new state.
            startForegroundNotice(this);
            return START_NOT_STICKY;
        }
        if ("next".equals(command)) {
            step(1);
            return START_NOT_STICKY;
        }
        if ("prev".equals(command)) {
            step(-1);
            return START_NOT_STICKY;
        }
        // A start with no recognised command only goes foreground while playback runs or is
        // pending; otherwise the service stays without a notice.
        if (playing() || wantPlay) {
            startForegroundNotice(this);
        }
        return START_NOT_STICKY;
    }

    /** Only ever one session; the notification reads it. */
    private void ensureSession() {
        // Idempotent: once created, the session is reused by every later call, including the ones
        // publish makes; a session that a stop deactivated is activated again.
        if (session != null) {
            if (!session.isActive()) session.setActive(true);
            return;
        }
        session = new MediaSession(this, "mihrab-listen");
        session.setFlags(
                MediaSession.FLAG_HANDLES_MEDIA_BUTTONS | MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS
        );
        session.setCallback(new MediaSession.Callback() {
            @Override
            public void onPlay() {
                // play and pause need a Context, so without a live service instance these buttons
                // are ignored.
                if (instance != null) play(instance);
            }

            @Override
            public void onPause() {
                if (instance != null) pause(instance);
            }

            @Override
            public void onStop() {
                stopEverything();
            }

            @Override
            public void onSeekTo(final long pos) {
                // Narrowed to the int that MediaPlayer.seekTo takes; seekTo then clamps negatives
                // to 0.
                seekTo((int) pos);
            }

            @Override
            public void onSkipToNext() {
                step(+1);
            }

            @Override
            public void onSkipToPrevious() {
                step(-1);
            }
        });
        // Without a session activity, the lock-screen card has nothing to
        // open when the listener wants to get back into the app.
        final PendingIntent open = PendingIntent.getActivity(
                this,
                0,
                new Intent(this, MainActivity.class),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
        );
        session.setSessionActivity(open);
        // Activation lets the session receive media buttons and appear as the lock-screen card.
        session.setActive(true);
    }

    /**
     * Hand the service the current queue of tracks.
     *
     * Written through to SharedPreferences so the queue and position survive
     * the process being freed.
     */
    static void setQueue(final Context c, final String[] urls, final String[] titles, final int index) {
        // The arrays are kept by reference, and a null argument becomes an empty queue.
        qUrl = urls == null ? new String[0] : urls;
        qTitle = titles == null ? new String[0] : titles;
        // Stored unchecked; step checks the bounds before using it.
        qIndex = index;
        Log.i("Mihrab", "listen queue " + qUrl.length + " tracks, at " + qIndex);
        // A null context changes memory only; an empty queue also drops any earlier stored queue,
        // so step cannot bring a stale one back.
        if (c == null) return;
        if (qUrl.length == 0) {
            PrayerAlarm.prefs(c).edit().remove("listen-queue").apply();
            return;
        }
        try {
            final org.json.JSONArray queue = new org.json.JSONArray();
            for (int i = 0; i < qUrl.length; i++) {
                final org.json.JSONObject track = new org.json.JSONObject();
                track.put("url", qUrl[i]);
                // A missing title is stored as "" so every entry carries both keys and indexes
                // stay aligned.
                track.put("title", i < qTitle.length ? qTitle[i] : "");
                queue.put(track);
            }
            final org.json.JSONObject blob = new org.json.JSONObject();
            blob.put("tracks", queue);
            blob.put("index", index);
            // Same key that restoreQueue reads; apply() writes asynchronously and does not block
            // the caller.
            PrayerAlarm.prefs(c).edit().putString("listen-queue", blob.toString()).apply();
        } catch (Exception error) {
            Log.w("Mihrab", "could not persist the listen queue", error);
        }
    }

    /** Bring the queue back from disk after a process death, then carry on. */
    private static void restoreQueue(final Context c) {
        // A queue already in memory wins, so repeated calls from step cost nothing once a queue is
        // present.
        if (qUrl.length > 0) return;
        try {
            final String raw = PrayerAlarm.prefs(c).getString("listen-queue", "");
            if (raw == null || raw.isEmpty()) return;
            final org.json.JSONObject blob = new org.json.JSONObject(raw);
            final org.json.JSONArray queue = blob.optJSONArray("tracks");
            if (queue == null || queue.length() == 0) return;
            final String[] urls = new String[queue.length()];
            final String[] titles = new String[queue.length()];
            for (int i = 0; i < queue.length(); i++) {
                final org.json.JSONObject track = queue.optJSONObject(i);
                // Broken entries become empty strings instead of being dropped, keeping the stored
                // index pointing at the same track.
                urls[i] = track == null ? "" : track.optString("url", "");
                titles[i] = track == null ? "" : track.optString("title", "");
            }
            qUrl = urls;
            qTitle = titles;
            qIndex = blob.optInt("index", -1);
            Log.i("Mihrab", "listen queue restored " + qUrl.length);
        } catch (Exception error) {
            Log.w("Mihrab", "could not restore the listen queue", error);
        }
    }

    /**
     * Move to the previous (-1) or next (+1) surah in the queue, so a
     * lock-screen button works without the UI.
     */
    private static void step(final int direction) {
        if (instance == null) return;
        restoreQueue(instance);
        if (qUrl.length == 0) {
            Log.w("Mihrab", "listen step " + direction + " with no queue");
            return;
        }
        // E.g. with 5 tracks at index 2, +1 gives 3; at index 4, +1 gives 5 and is refused; from
        // -1, -1 gives -2 and is refused.
        final int next = qIndex + direction;
        if (next < 0 || next >= qUrl.length) {
            Log.i("Mihrab", "listen step " + direction + " past the end of the queue");
            return;
        }
        qIndex = next;
        final String t = next < qTitle.length ? qTitle[next] : "";
        Log.i("Mihrab", "listen step to " + next + " " + t);
        // The current subtitle carries over to the new track, and autoplay is true so it starts as
        // soon as it is prepared.
        load(instance, qUrl[next], t, subtitle, 0, true);
        // The notice is refreshed right away with the new title while the new player is still
        // preparing.
        instance.startForegroundNotice(instance);
    }

    /** Replace the current source. Starting it is a separate decision. */
    static void load(
        final Context c,
        final String url,
        final String t,
        final String sub,
        final int startMs
    ) {
        // Loads without autoplay; play must follow for sound.
        load(c, url, t, sub, startMs, false);
    }

    /** Replace the current source. */
    static void load(
        final Context c,
        final String url,
        final String t,
        final String sub,
        final int startMs,
        final boolean autoplay
    ) {
        // The listeners capture the application context, so the player's callbacks hold no
        // reference to the caller's Context.
        final Context app = c.getApplicationContext();
        if (player != null) {
            try {
                // The old player is released before a new one is built, and a failing release is
                // ignored so the load goes on.
                player.release();
            } catch (RuntimeException thrown) {
                /* gone */
            }
        }
        player = null;
        // State is reset before construction, so if anything below throws, position() reports the
        // requested start and duration() reports 0.
        prepared = false;
        wantPlay = autoplay;
        pendingSeekMs = Math.max(0, startMs);
        title = t == null ? "" : t;
        subtitle = sub == null ? "" : sub;

        try {
            player = new MediaPlayer();
            player.setAudioAttributes(
                    new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_MEDIA)
                            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                            .build()
            );
            // The player holds a partial wake lock while it plays, keeping the CPU running with
            // the screen off.
            player.setWakeMode(app, PowerManager.PARTIAL_WAKE_LOCK);
            player.setDataSource(url);
            // Seeks before starting so playback begins at the requested offset; a zero offset
            // skips the seek.
            player.setOnPreparedListener(mp -> {
                prepared = true;
                if (pendingSeekMs > 0) {
                    try {
                        mp.seekTo(pendingSeekMs);
                    } catch (RuntimeException thrown) {
                        /* stream cannot seek */
                    }
                }
                if (wantPlay) {
                    startPlayback(app);
                } else {
                    publish(app, false);
                }
            });
            // E.g. with 3 tracks, finishing index 1 steps to 2, while finishing index 2, or any
            // track with qIndex -1, stops the service.
            player.setOnCompletionListener(mp -> {
                // A surah is over. If the queue goes on, move to the next one;
                // otherwise stop instead of holding a wake lock over nothing.
                if (qIndex >= 0 && qIndex + 1 < qUrl.length) {
                    step(+1);
                } else {
                    wantPlay = false;
                    publish(app, false);
                    // Publishing a paused state comes first; releaseAll inside stopEverything then
                    // overwrites it with STOPPED.
                    stopEverything();
                }
            });
            player.setOnErrorListener((mp, what, extra) -> {
                Log.w("Mihrab", "listen playback error " + what + "/" + extra);
                wantPlay = false;
                prepared = false;
                publish(app, false);
                // Returning true marks the error handled, so the completion listener, which would
                // advance or stop the service, is not called for it.
                return true;
            });
            // Returns at once; onPrepared or onError fires later.
            player.prepareAsync();
        } catch (Exception thrown) {
            Log.e("Mihrab", "could not open recitation", thrown);
            // A bad source makes setDataSource throw here, leaving an unprepared player that
            // play() waits on and never starts.
            prepared = false;
        }
        // Publishes immediately so the session shows the new title, with duration 0, while the
        // stream prepares.
        publish(app, false);
    }

    static void play(final Context c) {
        // Without a player the call is ignored; otherwise wantPlay is set even when unprepared, so
        // onPrepared starts playback.
        if (player == null) return;
        wantPlay = true;
        if (prepared) startPlayback(c.getApplicationContext());
    }

    static void pause(final Context c) {
        // Cleared first so a player that is still preparing will not start in onPrepared.
        wantPlay = false;
        if (player != null && prepared) {
            try {
                player.pause();
            } catch (RuntimeException thrown) {
                /* already stopped */
            }
        }
        // Passing true here refreshes no notice, since publish does that only while playing or
        // wantPlay, both false after a pause.
        publish(c.getApplicationContext(), true);
    }

    static void seekTo(final int ms) {
        // Stored even when unprepared so onPrepared applies it; a negative request becomes 0.
        pendingSeekMs = Math.max(0, ms);
        if (player != null && prepared) {
            try {
                player.seekTo(pendingSeekMs);
            } catch (RuntimeException thrown) {
                /* stream cannot seek */
            }
        }
        if (instance != null) publish(instance.getApplicationContext(), false);
    }

    static void stop(final Context c) {
        stopEverything();
    }

    private static void startPlayback(final Context c) {
        try {
            // A failed start is only logged; publish then reads isPlaying, so the reported state
            // stays accurate.
            player.start();
        } catch (RuntimeException thrown) {
            Log.e("Mihrab", "listen start failed", thrown);
        }
        publish(c, true);
    }

    // ── now playing artwork, drawn once so the lock screen never shows a blank ──
    static Bitmap art(final Context c) {
        // Drawn on first use and cached in a static field for the rest of the process.
        if (art != null) return art;
        final int size = 512;
        final Bitmap bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        final Canvas cv = new Canvas(bmp);
        final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        final RectF full = new RectF(0, 0, size, size);

        // dark gradient surface, soft central glow, one hairline frame
        p.setShader(
                new LinearGradient(
                        0,
                        0,
                        size,
                        size,
                        new int[] { 0xff10201c, 0xff07100e },
                        null,
                        Shader.TileMode.CLAMP
                )
        );
        cv.drawRect(full, p);
        p.setShader(
                new RadialGradient(
                        size * 0.5f,
                        size * 0.5f,
                        size * 0.55f,
                        new int[] { 0x331f6b52, 0x00000000 },
                        null,
                        Shader.TileMode.CLAMP
                )
        );
        cv.drawRect(full, p);
        // The shader is cleared so the frame and medallion use flat colours instead of the
        // gradient.
        p.setShader(null);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(3f);
        p.setColor(0x55c9a55c);
        cv.drawRoundRect(new RectF(10, 10, size - 10, size - 10), 60f, 60f, p);

        // geometric eight-fold medallion
        p.setStrokeWidth(2.4f);
        p.setColor(0xff93d8b8);
        final float cx = size / 2f;
        final float cy = size / 2f;
        for (int i = 0; i < 8; i++) {
            // Eight spokes 45 degrees apart, each from radius 34 to 118 around the centre; i = 2
            // gives pi/2, which points straight down because canvas y grows downward.
            final double a = (Math.PI * 2 * i) / 8.0;
            cv.drawLine(
                    cx + (float) Math.cos(a) * 34f,
                    cy + (float) Math.sin(a) * 34f,
                    cx + (float) Math.cos(a) * 118f,
                    cy + (float) Math.sin(a) * 118f,
                    p
            );
        }
        p.setStyle(Paint.Style.FILL);
        cv.drawCircle(cx, cy, 16f, p);
        art = bmp;
        return art;
    }

    /**
     * fg asks for the foreground notice to be rebuilt as well; the session state and metadata are
     * updated on every call.
     */
    private static void publish(final Context c, final boolean fg) {
        // Rebuild the session if it is missing while the service is alive.
        if (instance != null) instance.ensureSession();
        if (session == null) return;

        final boolean playing = playing();
        // Playing reports PLAYING, wanted but not yet playing reports BUFFERING, anything else
        // PAUSED.
        final int state = playing ? PlaybackState.STATE_PLAYING : wantPlay
            ? PlaybackState.STATE_BUFFERING
            : PlaybackState.STATE_PAUSED;
        // Advertise next/previous only when the queue has more than one track.
        long actions =
            PlaybackState.ACTION_PLAY |
            PlaybackState.ACTION_PAUSE |
            PlaybackState.ACTION_PLAY_PAUSE |
            PlaybackState.ACTION_STOP |
            PlaybackState.ACTION_SEEK_TO;
        // A single-track queue hides skip buttons, since step could not move anywhere.
        if (qUrl.length > 1) {
            actions |= PlaybackState.ACTION_SKIP_TO_NEXT | PlaybackState.ACTION_SKIP_TO_PREVIOUS;
        }
        session.setPlaybackState(
            new PlaybackState.Builder()
                .setActions(actions)
                .setState(state, position(), playing ? 1f : 0f)
                .build()
        );
        session.setMetadata(
            new MediaMetadata.Builder()
                .putString(MediaMetadata.METADATA_KEY_TITLE, title)
                .putString(MediaMetadata.METADATA_KEY_ARTIST, subtitle)
                .putString(MediaMetadata.METADATA_KEY_ALBUM, "محراب")
                .putBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART, art(c))
                .putBitmap(MediaMetadata.METADATA_KEY_DISPLAY_ICON, art(c))
                .putLong(MediaMetadata.METADATA_KEY_DURATION, duration())
                .build()
        );
        // Refresh the foreground notice while playing or about to play.
        if (fg) {
            // Needs a live instance because startForeground is an instance method.
            if (instance != null && (playing || wantPlay)) instance.startForegroundNotice(c);
        }
    }

    private void startForegroundNotice(final Context c) {
        // Re-created on each call; creating a channel with an existing id leaves the importance
        // the user has set.
        final NotificationManager nm = c.getSystemService(NotificationManager.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final NotificationChannel ch = new NotificationChannel(
                    CHANNEL,
                    "التلاوة",
                    NotificationManager.IMPORTANCE_LOW
            );
            ch.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            ch.setShowBadge(false);
            nm.createNotificationChannel(ch);
        }

        // PendingIntent identity ignores extras, so distinct request codes (0 open, 2 stop,
        // hashCode of the command for buttons) keep the intents from replacing each other.
        final int flags = PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;
        final PendingIntent open = PendingIntent.getActivity(
                c,
                0,
                new Intent(c, MainActivity.class),
                flags
        );
        // Used as the delete intent: swiping the notice away stops the service.
        final PendingIntent stop = PendingIntent.getService(
                c,
                2,
                new Intent(c, ListenService.class).putExtra(EXTRA_CMD, CMD_STOP),
                flags
        );

        final Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) builder = new Notification.Builder(
            c,
            CHANNEL
        );
        else builder = new Notification.Builder(c);

        // Icon and label follow playing() at build time, so the notice must be rebuilt after each
        // state change.
        final Notification.Action playPause = new Notification.Action.Builder(
            android.graphics.drawable.Icon.createWithResource(
                c,
                playing() ? R.drawable.ic_mihrab_pause : R.drawable.ic_mihrab_play
            ),
            playing() ? "إيقاف مؤقت" : "تشغيل",
            serviceAction(c, "toggle")
        ).build();
        final Notification.Action prev = new Notification.Action.Builder(
            android.graphics.drawable.Icon.createWithResource(c, R.drawable.ic_mihrab_prev),
            "السورة السابقة",
            serviceAction(c, "prev")
        ).build();
        final Notification.Action next = new Notification.Action.Builder(
            android.graphics.drawable.Icon.createWithResource(c, R.drawable.ic_mihrab_next),
            "السورة التالية",
            serviceAction(c, "next")
        ).build();

        // The session is non-null here because every call comes after ensureSession, through
        // onStartCommand or publish.
        builder
            .setSmallIcon(R.drawable.mihrab_launch_mark)
            .setContentTitle(title.isEmpty() ? "تلاوة" : title)
            .setContentText(subtitle)
            .setSubText("محراب")
            .setLargeIcon(art(c))
            .setContentIntent(open)
            .setDeleteIntent(stop)
            .setOngoing(playing())
            .setOnlyAlertOnce(true)
            .setVisibility(Notification.VISIBILITY_PUBLIC)
            .setCategory(Notification.CATEGORY_TRANSPORT)
            .addAction(prev)
            .addAction(playPause)
            .addAction(next)
            .setStyle(
                new Notification.MediaStyle()
                    .setMediaSession(session.getSessionToken())
                    .setShowActionsInCompactView(0, 1, 2)
            );

        final Notification notice = builder.build();
        try {
            // API 29 and later take the media-playback type along with the notice.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) startForeground(
                NOTICE_ID,
                notice,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK
            );
            else startForeground(NOTICE_ID, notice);
        } catch (RuntimeException thrown) {
            // Foreground start refused; playback carries on without it.
            Log.e("Mihrab", "listen foreground notice failed", thrown);
        }
    }

    private static PendingIntent serviceAction(final Context c, final String cmd) {
        return PendingIntent.getService(
                c,
                cmd.hashCode(),
                new Intent(c, ListenService.class).putExtra(EXTRA_CMD, cmd),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
        );
    }

    private static void stopEverything() {
        // Release comes first so the player and session are down before the service drops
        // foreground and stops.
        releaseAll();
        if (instance != null) {
            // Below API 24 no stopForeground call is made and the service ends through stopSelf
            // alone.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) instance.stopForeground(
                Service.STOP_FOREGROUND_REMOVE
            );
            instance.stopSelf();
        }
    }

    private static void releaseAll() {
        if (player != null) {
            try {
                player.release();
            } catch (RuntimeException thrown) {
                /* gone */
            }
        }
        // The queue is left untouched, so step and the stored queue still work after a stop.
        player = null;
        prepared = false;
        wantPlay = false;
        if (session != null) {
            // STOPPED at position 0 with speed 0, then deactivated; the session object itself is
            // kept.
            session.setPlaybackState(
                    new PlaybackState.Builder()
                            .setState(PlaybackState.STATE_STOPPED, 0, 0f)
                            .build()
            );
            session.setActive(false);
        }
    }

    @Override
    public void onDestroy() {
        // Covers the system destroying the service without going through stopEverything.
        releaseAll();
        // The session goes with the service, so it holds no reference to a destroyed instance; the
        // next service builds a new one.
        if (session != null) session.release();
        session = null;
        instance = null;
        super.onDestroy();
    }
}
