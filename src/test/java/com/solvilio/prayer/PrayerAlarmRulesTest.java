/*
 * Tests the pure scheduling rules without the bridge: timetable lookups by PrayerAlarm.next, the
 * weekly Kahf time, pre-adhan lead bounds and offsets, and the Arabic-digit clock and countdown
 * text of the widget. Its cairo and alarmAt helpers are shared by the other alarm tests.
 */
package com.solvilio.prayer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import org.robolectric.RuntimeEnvironment;
import java.text.SimpleDateFormat;
import java.util.Locale;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class PrayerAlarmRulesTest {
  /**
   * Parses minute-precision times in the Cairo zone with a root locale, so results do not depend
   * on the machine's zone or locale.
   */
  static long cairo(String t) throws Exception {
    SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ROOT);
    f.setTimeZone(PrayerAlarm.CAIRO);
    return f.parse(t).getTime();
  }

  /** When the alarm with this request code is set for, or 0 when none is. */
  static long alarmAt(int code) {
    // Returns the first scheduled alarm whose PendingIntent has this request code. Alarms without
    // an operation are skipped.
    for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(RuntimeEnvironment.getApplication()
        .getSystemService(AlarmManager.class)).getScheduledAlarms()) {
      if (a.operation != null && shadowOf(a.operation).getRequestCode() == code) return a.getTriggerAtMs();
    }
    return 0;
  }

  @Test
  public void nextGivesTodayInOrderThenTomorrowAfterIshaAndZeroWithoutRow() throws Exception {
    Context c = RuntimeEnvironment.getApplication();
    // From 00:30, all five prayers fall later on the same day and in strictly increasing order.
    long now = cairo("2027-03-10 00:30");
    long previous = now;
    for (int i = 0; i < 5; i++) {
      long t = PrayerAlarm.next(c, i, now);
      assertTrue(PrayerAlarm.IDS[i], t > previous && t < cairo("2027-03-11 00:00"));
      previous = t;
    }
    // Asking for Fajr from Isha's own time gives the next morning's Fajr.
    long isha = PrayerAlarm.next(c, 4, now);
    long tomorrow = PrayerAlarm.next(c, 0, isha);
    assertTrue(tomorrow > cairo("2027-03-11 00:00") && tomorrow < cairo("2027-03-11 06:00"));
    // A date in 2030 has no timetable row, so next returns 0.
    assertEquals(0, PrayerAlarm.next(c, 0, cairo("2030-01-01 12:00")));
  }

  @Test
  public void kahfIsFridayEightAndPreAdhanKeepsItsLeadAhead() throws Exception {
    // Thursday 21:00 gives Friday 08:00. Exactly Friday 08:00 counts as passed and gives the next
    // Friday.
    assertEquals(cairo("2026-12-25 08:00"), PrayerAlarm.nextKahf(cairo("2026-12-24 21:00")));
    assertEquals(cairo("2027-01-01 08:00"), PrayerAlarm.nextKahf(cairo("2026-12-25 08:00")));
    // Leads of 0 and 61 fall back to 10, while 1 and 60 are kept, so the accepted range is 1 to 60
    // minutes.
    for (int lead : new int[] {0, 61}) assertEquals(10, PreAdhan.lead(new JSONObject().put("lead", lead)));
    assertEquals(60, PreAdhan.lead(new JSONObject().put("lead", 60)));
    assertEquals(1, PreAdhan.lead(new JSONObject().put("lead", 1)));

    Context c = RuntimeEnvironment.getApplication();
    JSONObject s = new JSONObject("{\"notify\":{\"dhuhr\":true},\"lead\":20}");
    long dhuhr = PrayerAlarm.next(c, 1, cairo("2027-03-10 06:00"));
    // With lead 20, Dhuhr's pre-adhan is Dhuhr minus 1 200 000 ms. Asked at that very instant it
    // gives 0, and Asr gives 0 because notify does not list it.
    assertEquals(dhuhr - 20 * 60_000L, PreAdhan.when(c, s, 1, cairo("2027-03-10 06:00")));
    assertEquals(0, PreAdhan.when(c, s, 1, dhuhr - 20 * 60_000L));
    assertEquals(0, PreAdhan.when(c, s, 2, cairo("2027-03-10 06:00")));
  }

  @Test
  public void widgetClockAndRemainingUseArabicDigits() throws Exception {
    // A twelve-hour clock in Arabic-Indic digits. Midnight reads as 12 with the morning suffix and
    // 12:30 with the evening suffix.
    assertEquals("١٢:٠٥ ص", PrayerWidget.clock(cairo("2027-03-10 00:05")));
    assertEquals("١٢:٣٠ م", PrayerWidget.clock(cairo("2027-03-10 12:30")));
    assertEquals("٩:٤٥ م", PrayerWidget.clock(cairo("2027-03-10 21:45")));
    // Under a minute has its own wording. Below an hour only minutes are shown, whole hours drop
    // the minutes, and 70 minutes reads as 1 hour 10 minutes.
    assertEquals("باقي أقل من دقيقة", PrayerWidget.remaining(59_999));
    assertEquals("باقي ٥٩ د", PrayerWidget.remaining(59 * 60_000L));
    assertEquals("باقي ٢ س", PrayerWidget.remaining(120 * 60_000L));
    assertEquals("باقي ١ س ١٠ د", PrayerWidget.remaining(70 * 60_000L));
  }
}
