/*
 * Fires the PrayerAlarm receiver directly and checks what each firing posts, starts and
 * reschedules. The clock is pinned to Asr on 25 Dec, with Asr given a sound, notify and a five
 * minute lead. The tests cover the adhan service and its fallback notice, the on-time window,
 * ringer and silent handling, the pre-adhan, Kahf, wird, witr and sleep notices, and rescheduling
 * after system broadcasts. Alarms are read back by request code with alarmAt.
 */
package com.solvilio.prayer;

import static com.solvilio.prayer.PrayerAlarmRulesTest.alarmAt;
import static com.solvilio.prayer.PrayerAlarmRulesTest.cairo;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import java.util.TimeZone;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.solvilio.prayer")
public class PrayerAlarmTest {
  final Application app = RuntimeEnvironment.getApplication();
  final NotificationManager notices = app.getSystemService(NotificationManager.class);
  /**
   * Asr's time on 25 Dec, which is also the pinned clock.
   */
  long asr;

  @Before
  public void atAsr() throws Exception {
    TimeZone.setDefault(PrayerAlarm.CAIRO);
    // now is pinned to exactly Asr, so a firing whose "when" equals asr is on time.
    asr = PrayerAlarm.next(app, 2, cairo("2026-12-25 11:00"));
    SystemClock.setCurrentTimeMillis(asr);
    ShadowAlarmManager.setCanScheduleExactAlarms(true);
    shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    settings("settings", "{\"enabled\":true,\"asr\":{\"sound\":\"madinah\"},\"notify\":{\"asr\":true},\"lead\":5}");
  }

  void settings(String key, String json) {
    // commit writes synchronously, so the receiver reads the new JSON on the next firing.
    PrayerAlarm.prefs(app).edit().putString(key, json).commit();
  }

  void fire(String action, int id, long when) {
    // An explicit broadcast to the receiver carrying the request code and the time it was
    // scheduled for. The main looper is idled so the receiver runs before the assertions.
    app.sendBroadcast(new Intent(action).setClass(app, PrayerAlarm.class).putExtra("id", id).putExtra("when", when));
    shadowOf(Looper.getMainLooper()).idle();
  }

  Intent adhanStarted() {
    // Skips services other than AdhanService and returns null when none is left. Each call
    // consumes the queue.
    Intent i = shadowOf(app).getNextStartedService();
    while (i != null && !i.getComponent().getClassName().endsWith(".AdhanService")) i = shadowOf(app).getNextStartedService();
    return i;
  }

  String text(int id, String field) {
    Notification n = shadowOf(notices).getNotification(id);
    // null when no notification with this id is posted.
    return n == null ? null : n.extras.getCharSequence(field).toString();
  }

  String text(int id) {
    return text(id, Notification.EXTRA_TEXT);
  }

  @Test
  public void prayerTimeReschedulesPlaysAdhanWithStopActionOrFallsBack() throws Exception {
    // An on-time Asr firing moves code 2 to the next day's Asr and starts AdhanService for index
    // 2.
    fire(PrayerAlarm.FIRE, 2, asr);
    assertEquals(PrayerAlarm.next(app, 2, asr), alarmAt(2));
    assertTrue(alarmAt(2) > cairo("2026-12-26 14:00"));
    Intent start = adhanStarted();
    assertEquals(2, start.getIntExtra("index", -1));

    // With 60 seconds of playable media, the service plays under notification 701 on the PLAYING
    // channel, and that notification's stop action makes the service stop itself.
    ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60_000, 0));
    ServiceController<AdhanService> service = Robolectric.buildService(AdhanService.class, start).create().startCommand(0, 1);
    assertTrue(service.get().player.isPlaying());
    Notification playing = shadowOf(notices).getNotification(701);
    assertEquals(AdhanNotice.PLAYING, playing.getChannelId());
    assertEquals("إيقاف", playing.actions[0].title.toString());
    service.withIntent(shadowOf(playing.actions[0].actionIntent).getSavedIntent()).startCommand(0, 2);
    assertTrue(shadowOf(service.get()).isStoppedBySelf());

    // With no media info the player cannot start, and the service posts notification 812 on a
    // sound channel instead.
    ShadowMediaPlayer.setMediaInfoProvider(source -> null);
    Robolectric.buildService(AdhanService.class, start).create().startCommand(0, 1);
    assertEquals("mihrab_adhan_sound_v3_azan3", shadowOf(notices).getNotification(812).getChannelId());

    // A TEST firing starts the adhan for index 0 with the test flag.
    fire(PrayerAlarm.TEST, PrayerAlarm.TEST_ID, asr);
    start = adhanStarted();
    assertEquals(0, start.getIntExtra("index", -1));
    assertTrue(start.getBooleanExtra("test", false));
  }

  @Test
  public void onlyOnTimeFiringsAlertAndRingerOrSilentPicksTheQuietNotice() throws Exception {
    Vibrator vibrator = app.getSystemService(Vibrator.class);
    // A firing more than 120 000 ms late or more than 2 000 ms early starts nothing, but the alarm
    // is still moved ahead. The exact bounds, −120 000 and +2 000, do start the adhan.
    fire(PrayerAlarm.FIRE, 2, asr - 120_001);
    fire(PrayerAlarm.FIRE, 2, asr + 2_001);
    assertNull(adhanStarted());
    assertTrue(alarmAt(2) > asr);
    fire(PrayerAlarm.FIRE, 2, asr - 120_000);
    assertNotNull(adhanStarted());
    fire(PrayerAlarm.FIRE, 2, asr + 2_000);
    assertNotNull(adhanStarted());

    // In silent ringer mode, no adhan starts, any running one is stopped, and quiet notice 902
    // carries the silent wording without vibrating.
    app.getSystemService(AudioManager.class).setRingerMode(AudioManager.RINGER_MODE_SILENT);
    fire(PrayerAlarm.FIRE, 2, asr);
    assertNull(adhanStarted());
    assertTrue(shadowOf(app).getNextStoppedService().getComponent().getClassName().endsWith(".AdhanService"));
    assertTrue(text(902).contains("صامت"));
    assertFalse(shadowOf(vibrator).isVibrating());

    // In vibrate ringer mode, notice 902 carries the vibrate wording and the vibrator runs.
    app.getSystemService(AudioManager.class).setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
    fire(PrayerAlarm.FIRE, 2, asr);
    assertTrue(text(902).contains("هزاز"));
    assertTrue(shadowOf(vibrator).isVibrating());

    app.getSystemService(AudioManager.class).setRingerMode(AudioManager.RINGER_MODE_NORMAL);
    // The app's own silent setting, with a normal ringer, also posts the vibrate notice and plays
    // nothing.
    settings("settings", "{\"enabled\":true,\"silent\":true}");
    notices.cancelAll();
    fire(PrayerAlarm.FIRE, 2, asr);
    assertNull(adhanStarted());
    assertTrue(text(902).contains("هزاز"));

    // A muted Asr posts nothing and removes its alarm.
    settings("settings", "{\"enabled\":true,\"asr\":{\"muted\":true}}");
    notices.cancelAll();
    fire(PrayerAlarm.FIRE, 2, asr);
    assertNull(text(902));
    assertEquals(0, alarmAt(2));
  }

  @Test
  public void preAdhanKahfWirdWitrAndSleepPostWhenTheirAlarmsFire() throws Exception {
    // Code 102 is Asr's pre-adhan, firing five minutes ahead. Its text carries the lead, and it is
    // rescheduled to the next Asr minus 300 000 ms.
    fire(PrayerAlarm.FIRE, 102, asr - 5 * 60_000L);
    assertEquals("قرب أذان العصر", text(102, Notification.EXTRA_TITLE));
    assertTrue(text(102).contains("٥"));
    assertEquals(PrayerAlarm.next(app, 2, asr) - 5 * 60_000L, alarmAt(102));

    // The Kahf notice posts and is moved to the following Friday 08:00.
    fire(PrayerAlarm.FIRE, PrayerAlarm.KAHF, cairo("2026-12-25 08:00"));
    assertNotNull(shadowOf(notices).getNotification(PrayerAlarm.KAHF));
    assertEquals(cairo("2027-01-01 08:00"), alarmAt(PrayerAlarm.KAHF));

    settings("wird-settings", "{\"enabled\":true,\"time\":\"07:00\",\"target\":5,\"unit\":\"ayat\",\"sound\":\"aqsa\"}");
    // The wird notice follows the same window: more than 120 000 ms late posts nothing.
    fire(PrayerAlarm.FIRE, WirdReminder.ID, asr - 120_001);
    assertNull(text(WirdReminder.ID));
    fire(PrayerAlarm.FIRE, WirdReminder.ID, asr);
    assertEquals("هدف النهارده: 5 آية", text(WirdReminder.ID));
    // The wird channel follows the configured sound. 07:00 has passed, so the next wird alarm
    // falls tomorrow.
    assertEquals("mihrab_wird_v1_azan4", shadowOf(notices).getNotification(WirdReminder.ID).getChannelId());
    assertEquals(cairo("2026-12-26 07:00"), alarmAt(WirdReminder.ID));

    settings("witr-settings", "{\"enabled\":true,\"time\":\"22:00\"}");
    settings("sleep-settings", "{\"enabled\":true,\"time\":\"23:00\",\"sound\":\"silent\"}");
    // 3 000 ms early is outside the 2 000 ms allowance, so nothing is posted.
    fire(PrayerAlarm.FIRE, DailyReminder.WITR, asr + 3_000);
    assertNull(text(DailyReminder.WITR));
    fire(PrayerAlarm.FIRE, DailyReminder.WITR, asr);
    fire(PrayerAlarm.FIRE, DailyReminder.SLEEP, asr);
    assertEquals("وقت الوتر", text(DailyReminder.WITR, Notification.EXTRA_TITLE));
    // The sleep reminder's silent sound selects its own channel. Witr's 22:00 is still ahead
    // today, so it stays on the 25th.
    assertEquals("mihrab_daily_v1_512_silent", shadowOf(notices).getNotification(DailyReminder.SLEEP).getChannelId());
    assertEquals(cairo("2026-12-25 22:00"), alarmAt(DailyReminder.WITR));
  }

  @Test
  public void systemEventsRescheduleAlarmsAndWidgetTicks() {
    // For each system broadcast, all alarms are cleared first so that only that broadcast can
    // restore them.
    AlarmManager alarms = app.getSystemService(AlarmManager.class);
    for (String action : new String[] {Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_TIME_CHANGED,
        Intent.ACTION_TIMEZONE_CHANGED, Intent.ACTION_MY_PACKAGE_REPLACED}) {
      for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(alarms).getScheduledAlarms()) alarms.cancel(a.operation);
      app.sendBroadcast(new Intent(action));
      shadowOf(Looper.getMainLooper()).idle();
      // The receiver restores the five prayers at their next times from asr.
      for (int i = 0; i < 5; i++) assertEquals(action, PrayerAlarm.next(app, i, asr), alarmAt(i));
      // Code 720 is set one minute after now, and code 721 one second after the next Maghrib,
      // which is index 3.
      assertEquals(action, asr + 60_000L, alarmAt(720));
      assertEquals(action, PrayerAlarm.next(app, 3, asr) + 1_000L, alarmAt(721));
    }
  }
}
