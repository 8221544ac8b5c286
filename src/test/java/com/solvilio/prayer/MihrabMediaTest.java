/*
 * Exercises the MihrabMedia plugin and ListenService together. The plugin loads tracks from a URL
 * or from base64 data cached under a cleaned file name, then plays, pauses, seeks and stops while
 * reporting its state in seconds. ListenService is built by hand so its notification buttons can
 * be replayed as start commands. This checks how the buttons step through the queue, how the queue
 * holds up after the static field qUrl is emptied, and whether the media session becomes active
 * again after a stop.
 */
package com.solvilio.prayer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.session.MediaSession;
import android.util.Base64;
import java.io.File;
import java.nio.file.Files;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MihrabMediaTest {
  Page page;

  @Before
  public void fiveMinuteTracks() {
    // Every source is given a length of 300 000 ms, so the reported duration is 300 seconds.
    ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300_000, 0));
    page = new Page();
  }

  JSONObject call(String method, String options) throws Exception {
    return page.call("MihrabMedia", method, options).getJSONObject("data");
  }

  /**
   * Builds one queue entry as JSON, whose URL and title both carry n.
   */
  static String track(int n) {
    return "{\"url\":\"https://example.org/" + n + ".mp3\",\"title\":\"سورة " + n + "\"}";
  }

  @Test
  public void loadPlayPauseSeekAndStopReportState() throws Exception {
    // A load without a URL or base64 data is rejected.
    assertEquals("Missing url", Page.error(page.call("MihrabMedia", "load", "{}")));
    // Here the queue is sent as a JSON-encoded string, while the second test sends a plain array.
    JSONObject state = call("load", "{\"url\":\"https://example.org/1.mp3\",\"title\":\"سورة 1\",\"position\":5,\"index\":0,"
        + "\"queue\":" + JSONObject.quote("[" + track(1) + "," + track(2) + "]") + "}");
    assertEquals("سورة 1", state.getString("title"));
    state = call("state", "{}");
    assertTrue(state.getBoolean("ready"));
    assertEquals(5.0, state.getDouble("position"), 0.01);
    assertEquals(300.0, state.getDouble("duration"), 0.01);
    // Loading a track starts ListenService.
    assertTrue(shadowOf(page.app).getNextStartedService().getComponent().getClassName().endsWith(".ListenService"));
    assertTrue(call("play", "{}").getBoolean("playing"));
    call("seek", "{\"seconds\":60}");
    assertEquals(60.0, call("state", "{}").getDouble("position"), 0.01);
    assertFalse(call("pause", "{}").getBoolean("playing"));
    assertFalse(call("stop", "{}").getBoolean("ready"));

    // base64 data with a cacheName is written to cache/surahs, with the space in the name turned
    // into an underscore.
    String surah = Base64.encodeToString("first".getBytes(), Base64.NO_WRAP);
    call("load", "{\"base64\":\"" + surah + "\",\"cacheName\":\"al fatiha\"}");
    File cached = new File(page.app.getCacheDir(), "surahs/al_fatiha.mp3");
    assertEquals("first", new String(Files.readAllBytes(cached.toPath())));
    // A second load under the same cache name keeps the first bytes, so an existing cached file is
    // not replaced.
    call("load", "{\"base64\":\"" + Base64.encodeToString("other".getBytes(), Base64.NO_WRAP) + "\",\"cacheName\":\"al fatiha\"}");
    assertEquals("first", new String(Files.readAllBytes(cached.toPath())));
  }

  @Test
  public void noticeButtonsStepThroughTheQueueWhichSurvivesARestart() throws Exception {
    // Index 1 makes the second of the three tracks the current one.
    call("load", "{\"url\":\"https://example.org/2.mp3\",\"title\":\"سورة 2\",\"index\":1,\"queue\":["
        + track(1) + "," + track(2) + "," + track(3) + "]}");
    ServiceController<ListenService> service = Robolectric.buildService(ListenService.class).create();
    call("play", "{}");
    service.startCommand(0, 1);
    // Actions are previous (0), play/pause toggle (1) and next (2), and while playing the toggle
    // shows the pause label.
    Notification n = shadowOf(page.app.getSystemService(NotificationManager.class)).getNotification(731);
    assertEquals("إيقاف مؤقت", n.actions[1].title.toString());
    Intent next = shadowOf(n.actions[2].actionIntent).getSavedIntent();
    Intent prev = shadowOf(n.actions[0].actionIntent).getSavedIntent();
    Intent toggle = shadowOf(n.actions[1].actionIntent).getSavedIntent();
    // The toggle pauses. Next then moves to track 3 and plays it once the loopers have idled.
    service.withIntent(toggle).startCommand(0, 2);
    assertFalse(ListenService.playing());
    service.withIntent(next).startCommand(0, 3);
    Page.idle();
    assertEquals("سورة 3", ListenService.titleNow());
    assertTrue(ListenService.playing());
    // Next on the last track stays on it.
    service.withIntent(next).startCommand(0, 4);
    assertEquals("سورة 3", ListenService.titleNow());

    // The stop command releases the player.
    service.withIntent(new Intent().putExtra("cmd", "stop")).startCommand(0, 5);
    assertFalse(ListenService.hasPlayer());
    service.destroy();
    // Emptying the static queue imitates a fresh process. Previous must still reach track 1, and
    // pressed again on the first track it stays there.
    ReflectionHelpers.setStaticField(ListenService.class, "qUrl", new String[0]);
    service = Robolectric.buildService(ListenService.class).create();
    service.withIntent(prev).startCommand(0, 1);
    assertEquals("سورة 1", ListenService.titleNow());
    service.withIntent(prev).startCommand(0, 2);
    assertEquals("سورة 1", ListenService.titleNow());
  }

  @Test
  public void aTrackLoadedAfterAStopGetsTheLockScreenControlsBack() throws Exception {
    // The session has to become active again for a track that is loaded and played after a stop.
    call("load", "{\"url\":\"https://example.org/1.mp3\",\"title\":\"سورة 1\"}");
    ServiceController<ListenService> service = Robolectric.buildService(ListenService.class).create();
    service.startCommand(0, 1);
    service.withIntent(new Intent().putExtra("cmd", "stop")).startCommand(0, 2);
    call("load", "{\"url\":\"https://example.org/2.mp3\",\"title\":\"سورة 2\"}");
    call("play", "{}");
    service.withIntent(new Intent()).startCommand(0, 3);
    MediaSession session = ReflectionHelpers.getStaticField(ListenService.class, "session");
    assertTrue(session.isActive());
  }
}
