/*
 * Drives the MihrabAlarm plugin through Page, which posts bridge messages the way the web page
 * does, and reads scheduled alarms back by request code with alarmAt. Each test starts at Friday
 * 25 Dec 11:00 Cairo time with exact alarms allowed. The tests cover what configure and status
 * report, the rule that the adhan service is stopped only when new settings newly silence it, the
 * wird and daily reminders, the settings screens the plugin opens, and the debug-only test adhan.
 */
package com.solvilio.prayer;

import static com.solvilio.prayer.PrayerAlarmRulesTest.alarmAt;
import static com.solvilio.prayer.PrayerAlarmRulesTest.cairo;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.Vibrator;
import android.provider.Settings;
import java.util.TimeZone;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.solvilio.prayer")
public class MihrabAlarmTest {
  Page page;
  Application app;
  long now;

  @Before
  public void friday11() throws Exception {
    // The default zone and the shadow clock are pinned together, so that "now" agrees with the
    // expectations that cairo() parses in PrayerAlarm.CAIRO.
    TimeZone.setDefault(PrayerAlarm.CAIRO);
    now = cairo("2026-12-25 11:00");
    SystemClock.setCurrentTimeMillis(now);
    // Exact-alarm permission is static shadow state, so it is reset for each test;
    // opensExactAlarmAndAppSettingsAndAsksForNotices turns it off and on.
    ShadowAlarmManager.setCanScheduleExactAlarms(true);
    page = new Page();
    app = page.app;
  }

  JSONObject call(String method, String options) throws Exception {
    return page.call("MihrabAlarm", method, options);
  }

  /**
   * Drains the whole stopped-service queue and is true if any drained intent was for AdhanService.
   * Each call therefore only reports stops made since the previous call.
   */
  boolean adhanStopped() {
    boolean stopped = false;
    Intent i;
    while ((i = shadowOf(app).getNextStoppedService()) != null) stopped |= i.getComponent().getClassName().endsWith(".AdhanService");
    return stopped;
  }

  @Test
  public void configureSavesSchedulesPrayersPreAdhanAndKahfAndReports() throws Exception {
    shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    // Options without a settings object are rejected.
    assertEquals("Missing settings", Page.error(call("configure", "{}")));
    JSONObject status = call("configure", "{\"settings\":{\"enabled\":true,\"lead\":15,\"notify\":{\"dhuhr\":true}}}").getJSONObject("data");
    assertTrue(status.getBoolean("exact"));
    assertTrue(status.getBoolean("notifications"));
    assertFalse(status.getBoolean("powerRestricted"));
    assertTrue(PrayerAlarm.master(PrayerAlarm.settings(app)));
    // Request codes 0 to 4 are the five prayers, and each is set to PrayerAlarm.next from the
    // pinned clock.
    for (int i = 0; i < 5; i++) assertEquals(PrayerAlarm.next(app, i, now), alarmAt(i));
    // At 11:00, Fajr has already passed and rolls into the next day, while Dhuhr is still ahead
    // and falls before 12:30.
    assertTrue(alarmAt(0) > cairo("2026-12-26 00:00") && alarmAt(1) < cairo("2026-12-25 12:30"));
    // Pre-adhan alarms use code 100 plus the prayer index. With lead 15 and notify set only for
    // dhuhr, code 101 is Dhuhr minus 900 000 ms and code 100 stays unset.
    assertEquals(alarmAt(1) - 15 * 60_000L, alarmAt(101));
    assertEquals(0, alarmAt(100));
    // It is already Friday past 08:00, so the Kahf reminder moves on to the following Friday.
    assertEquals(cairo("2027-01-01 08:00"), alarmAt(PrayerAlarm.KAHF));

    // Status reads power-save mode on each call, so turning it on flips powerRestricted without
    // reconfiguring.
    shadowOf(app.getSystemService(PowerManager.class)).setIsPowerSaveMode(true);
    assertTrue(call("status", "{}").getJSONObject("data").getBoolean("powerRestricted"));
  }

  @Test
  public void adhanStopsOnlyWhenSettingsNewlySilenceIt() throws Exception {
    Vibrator vibrator = app.getSystemService(Vibrator.class);
    call("configure", "{\"settings\":{\"enabled\":true}}");
    // Discards any stops caused by the first configure, so the next assertion sees only the effect
    // of muting.
    adhanStopped();
    call("configure", "{\"settings\":{\"enabled\":true,\"asr\":{\"muted\":true}}}");
    // Newly muting Asr stops a playing adhan and removes Asr's alarm, code 2.
    assertTrue(adhanStopped());
    assertEquals(0, alarmAt(2));
    // The same muted settings sent again are not a new silencing, so nothing is stopped.
    call("configure", "{\"settings\":{\"enabled\":true,\"asr\":{\"muted\":true}}}");
    assertFalse(adhanStopped());
    call("configure", "{\"settings\":{\"enabled\":true,\"silent\":true}}");
    assertTrue(adhanStopped());
    // An ongoing vibration survives repeated silent settings. Turning silent off cancels the
    // vibration without a further service stop.
    vibrator.vibrate(60_000);
    call("configure", "{\"settings\":{\"enabled\":true,\"silent\":true}}");
    assertTrue(shadowOf(vibrator).isVibrating());
    call("configure", "{\"settings\":{\"enabled\":true}}");
    assertFalse(adhanStopped());
    assertFalse(shadowOf(vibrator).isVibrating());
    // Disabling stops the adhan and clears all five prayer alarms.
    call("configure", "{\"settings\":{\"enabled\":false}}");
    assertTrue(adhanStopped());
    for (int i = 0; i < 5; i++) assertEquals(0, alarmAt(i));
  }

  @Test
  public void wirdTimeIsParsedAndRollsToTomorrow() throws Exception {
    assertEquals("Missing settings", Page.error(call("configureWird", "{}")));
    // 21:30 is still ahead of 11:00 and is set for today. 10:00 has passed and rolls to 26 Dec.
    call("configureWird", "{\"settings\":{\"enabled\":true,\"time\":\"21:30\"}}");
    assertEquals(cairo("2026-12-25 21:30"), alarmAt(WirdReminder.ID));
    call("configureWird", "{\"settings\":{\"enabled\":true,\"time\":\"10:00\"}}");
    assertEquals(cairo("2026-12-26 10:00"), alarmAt(WirdReminder.ID));
    // A time equal to now counts as passed: 11:00 asked at exactly 11:00 gives the next day.
    assertEquals(cairo("2026-12-26 11:00"), WirdReminder.next(11, 0, now, PrayerAlarm.CAIRO));
    call("configureWird", "{\"settings\":{\"enabled\":true,\"time\":\"7:05\"}}");
    // A single-digit hour such as "7:05" leaves no wird alarm set, and enabled false clears it
    // too.
    assertEquals(0, alarmAt(WirdReminder.ID));
    call("configureWird", "{\"settings\":{\"enabled\":false,\"time\":\"21:30\"}}");
    assertEquals(0, alarmAt(WirdReminder.ID));
  }

  @Test
  public void witrAndSleepRemindersAreScheduledAndUnknownKindRejected() throws Exception {
    // Witr and sleep keep separate request codes. Disabling witr at the end leaves the sleep alarm
    // in place.
    call("configureReminder", "{\"kind\":\"witr\",\"settings\":{\"enabled\":true,\"time\":\"22:00\"}}");
    call("configureReminder", "{\"kind\":\"sleep\",\"settings\":{\"enabled\":true,\"time\":\"23:15\"}}");
    assertEquals(cairo("2026-12-25 22:00"), alarmAt(DailyReminder.WITR));
    assertEquals(cairo("2026-12-25 23:15"), alarmAt(DailyReminder.SLEEP));
    // Both an unrecognised kind and a missing kind are rejected with the same message.
    assertEquals("Unknown reminder", Page.error(call("configureReminder", "{\"kind\":\"nap\",\"settings\":{\"enabled\":true,\"time\":\"22:00\"}}")));
    assertEquals("Unknown reminder", Page.error(call("configureReminder", "{\"settings\":{\"enabled\":true}}")));
    call("configureReminder", "{\"kind\":\"witr\",\"settings\":{\"enabled\":false,\"time\":\"22:00\"}}");
    assertEquals(0, alarmAt(DailyReminder.WITR));
    assertEquals(cairo("2026-12-25 23:15"), alarmAt(DailyReminder.SLEEP));
  }

  @Test
  public void opensExactAlarmAndAppSettingsAndAsksForNotices() throws Exception {
    // Without exact-alarm permission, requestExact reports false and opens the system screen that
    // asks for it, addressed to this package.
    ShadowAlarmManager.setCanScheduleExactAlarms(false);
    assertFalse(call("requestExact", "{}").getJSONObject("data").getBoolean("exact"));
    Intent opened = shadowOf(app).getNextStartedActivity();
    assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, opened.getAction());
    assertEquals("package:com.solvilio.prayer", opened.getDataString());
    ShadowAlarmManager.setCanScheduleExactAlarms(true);
    // Once the permission is held, requestExact only reports and starts no activity.
    assertTrue(call("requestExact", "{}").getJSONObject("data").getBoolean("exact"));
    assertNull(shadowOf(app).getNextStartedActivity());

    // powerSettings opens the app's details settings screen.
    assertTrue(call("powerSettings", "{}").getBoolean("success"));
    assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());

    // The call answers nothing yet because it waits on the permission dialog. The later answer
    // carries the newest callback id, which is page.callbacks.
    assertNull(call("requestNotices", "{}"));
    shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    page.answerPermissions();
    assertTrue(page.answer(String.valueOf(page.callbacks)).getJSONObject("data").getBoolean("notifications"));
  }

  @Test
  public void testAdhanNeedsDebugBuildAndFajrThenRingsInAMinute() throws Exception {
    // Fajr is muted, and the app is not marked debuggable yet.
    call("configure", "{\"settings\":{\"enabled\":true,\"fajr\":{\"muted\":true}}}");
    // Without the debuggable flag the test call is refused with this message, even though exact
    // alarms are allowed.
    assertEquals("Enable exact alarms first", Page.error(call("test", "{}")));
    app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
    // With the debuggable flag set, the next refusal is the muted Fajr.
    assertEquals("Enable Fajr audio for the test", Page.error(call("test", "{}")));
    call("configure", "{\"settings\":{\"enabled\":true}}");
    assertTrue(call("test", "{}").getBoolean("success"));
    // The test alarm is set one minute after now, with one second of tolerance.
    assertEquals(now + 60_000L, alarmAt(PrayerAlarm.TEST_ID), 1_000);
  }
}
