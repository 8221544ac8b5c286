package com.solvilio.prayer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import org.robolectric.RuntimeEnvironment;
import java.text.SimpleDateFormat;
import java.util.Locale;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class PrayerAlarmRulesTest {
  static long cairo(String t) throws Exception {
    SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ROOT);
    f.setTimeZone(PrayerAlarm.CAIRO);
    return f.parse(t).getTime();
  }

  /** When the alarm with this request code is set for, or 0 when none is. */
  static long alarmAt(int code) {
    for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(RuntimeEnvironment.getApplication()
        .getSystemService(AlarmManager.class)).getScheduledAlarms()) {
      if (a.operation != null && shadowOf(a.operation).getRequestCode() == code) return a.getTriggerAtMs();
    }
    return 0;
  }

  @Test
  public void nextGivesTodayInOrderThenTomorrowAfterIshaAndZeroWithoutRow() throws Exception {
    Context c = RuntimeEnvironment.getApplication();
    long now = cairo("2027-03-10 00:30");
    long previous = now;
    for (int i = 0; i < 5; i++) {
      long t = PrayerAlarm.next(c, i, now);
      assertTrue(PrayerAlarm.IDS[i], t > previous && t < cairo("2027-03-11 00:00"));
      previous = t;
    }
    long isha = PrayerAlarm.next(c, 4, now);
    long tomorrow = PrayerAlarm.next(c, 0, isha);
    assertTrue(tomorrow > cairo("2027-03-11 00:00") && tomorrow < cairo("2027-03-11 06:00"));
    assertEquals(0, PrayerAlarm.next(c, 0, cairo("2030-01-01 12:00")));
  }
}
