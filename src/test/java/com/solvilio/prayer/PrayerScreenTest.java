/*
 * Drives the full-screen prayer call under Robolectric. PrayerTakeover.show posts the call, and
 * PrayerScreenActivity is built from the intent that call would open. The tests check the
 * countdown, closing by back, by timeout and by the dismiss action, the route to the full-screen
 * setting, and the ten-minute limit on raising the same prayer again. Every test starts from the
 * clock, notification grant and enabled settings that granted() sets before it.
 */
package com.solvilio.prayer;

import static com.solvilio.prayer.PrayerAlarmRulesTest.cairo;
import static com.solvilio.prayer.PrayerTakeoverTest.views;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.View;
import android.widget.LinearLayout;
import java.time.Duration;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.solvilio.prayer")
public class PrayerScreenTest {
  final Application app = RuntimeEnvironment.getApplication();
  final NotificationManager notices = app.getSystemService(NotificationManager.class);

  @Before
  public void granted() throws Exception {
    // Every test begins at 17:00 Cairo time, and the ten-minute test measures its 17:09 and 17:10
    // steps from here.
    SystemClock.setCurrentTimeMillis(cairo("2026-12-25 17:00"));
    shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    // commit writes synchronously, so the enabled flag is stored before any test body calls
    // PrayerTakeover.
    PrayerAlarm.prefs(app).edit().putString("settings", "{\"enabled\":true}").commit();
  }

  PrayerScreenActivity open(Intent intent) {
    // setup() takes the activity through create, start and resume to visible, so its views can be
    // searched right away.
    return Robolectric.buildActivity(PrayerScreenActivity.class, intent).setup().get();
  }

  @Test
  public void screenPlaysCountsDownAndCloses() {
    assertTrue(PrayerTakeover.show(app, 3, false));
    PrayerScreenActivity a = open(PrayerScreenActivity.intent(app, 3, false));
    assertEquals(3, shadowOf(app).getNextStartedService().getIntExtra("index", -1));
    assertFalse(views(a, "المغرب").isEmpty());
    // After ninety seconds of main-looper time the test expects the countdown to read 1:30 in
    // Arabic-Indic digits and the track fill weight to be 0.5. That is half of the 3:00 start that
    // PrayerTakeoverTest sees on a fresh screen.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(90));
    assertEquals("١:٣٠", ((android.widget.TextView) ReflectionHelpers.getField(a, "countdown")).getText().toString());
    View stem = ReflectionHelpers.getField(a, "trackFill");
    assertEquals(0.5f, ((LinearLayout.LayoutParams) stem.getLayoutParams()).weight, 0.01f);
    a.onBackPressed();
    assertTrue(a.isFinishing());
    // Closing by back must also remove the call's notification, id 1203 for prayer index 3.
    assertNull(shadowOf(notices).getNotification(1203));

    PrayerTakeover.show(app, 4, true);
    a = open(PrayerScreenActivity.intent(app, 4, true));
    assertFalse(views(a, "اختبار").isEmpty());
    // 181 seconds is one past the three minutes, so the screen is expected to have finished by
    // itself without any input.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(181));
    assertTrue(a.isFinishing());

    // With ACTION_DISMISS the activity is expected to finish at once and never put index 1's name
    // on screen.
    a = open(PrayerScreenActivity.intent(app, 1, false).setAction(PrayerScreenActivity.ACTION_DISMISS));
    assertTrue(a.isFinishing());
    assertTrue(views(a, "الظهر").isEmpty());
  }

  @Test
  public void withoutFullScreenPermissionTheScreenOffersTheSetting() {
    assertFalse(PrayerTakeover.canTakeOver(app));
    PrayerScreenActivity a = open(PrayerScreenActivity.intent(app, 0, false));
    views(a, "اسمح بالشاشة الكاملة").get(0).performClick();
    Intent settings = shadowOf(app).getNextStartedActivity();
    assertEquals(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT, settings.getAction());
    assertEquals("package:com.solvilio.prayer", settings.getDataString());
  }

  @Test
  public void callIsRaisedOncePerPrayerInTenMinutes() throws Exception {
    assertTrue(PrayerTakeover.show(app, 1, false));
    PrayerTakeover.clear(app, 1);
    // 17:09 is within ten minutes of the first call for prayer 1, so that call is refused even
    // though clear removed the earlier one. Prayer 2 is counted on its own. At 17:10, exactly ten
    // minutes on, prayer 1 is allowed again.
    SystemClock.setCurrentTimeMillis(cairo("2026-12-25 17:09"));
    assertFalse(PrayerTakeover.show(app, 1, false));
    assertTrue(PrayerTakeover.show(app, 2, false));
    assertNull(shadowOf(notices).getNotification(1201));
    SystemClock.setCurrentTimeMillis(cairo("2026-12-25 17:10"));
    assertTrue(PrayerTakeover.show(app, 1, false));
  }
}
