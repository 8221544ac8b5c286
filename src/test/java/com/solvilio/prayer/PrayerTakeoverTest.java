/*
 * Sends PrayerAlarm's FIRE broadcast as the alarm would and follows the notification it posts. The
 * notification's full-screen intent must open PrayerScreenActivity, and the Done button must close
 * it, cancel the notification and stop AdhanService. The static helpers fire and views are shared
 * with PrayerScreenTest.
 */
package com.solvilio.prayer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import java.util.ArrayList;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class PrayerTakeoverTest {
  /**
   * Stamps the broadcast with the current clock as its when extra, then idles the main looper so
   * the receiver and anything it posts run before the test looks.
   */
  static void fire(Application app, int i) {
    app.sendBroadcast(new Intent(PrayerAlarm.FIRE).setClass(app, PrayerAlarm.class)
        .putExtra("id", i).putExtra("when", System.currentTimeMillis()));
    shadowOf(Looper.getMainLooper()).idle();
  }

  static ArrayList<View> views(PrayerScreenActivity a, String text) {
    ArrayList<View> found = new ArrayList<>();
    // findViewsWithText matches any view whose text contains the search text, ignoring case, so
    // callers may get more views than the exact label.
    a.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
    return found;
  }

  @Test
  public void onTimePrayerOpensCallUnlessTakeoverOffAndDoneClosesIt() {
    Application app = RuntimeEnvironment.getApplication();
    shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    ShadowAlarmManager.setCanScheduleExactAlarms(true);
    PrayerAlarm.prefs(app).edit()
        .putString("settings", "{\"enabled\":true,\"dhuhr\":{\"takeover\":false}}").commit();
    NotificationManager nm = app.getSystemService(NotificationManager.class);

    fire(app, 1);
    assertNull(shadowOf(nm).getNotification(1201));
    fire(app, 2);
    Notification n = shadowOf(nm).getNotification(1202);
    assertNotNull(n);
    Intent open = shadowOf(n.fullScreenIntent).getSavedIntent();
    assertEquals(new ComponentName(app, PrayerScreenActivity.class), open.getComponent());

    ActivityController<PrayerScreenActivity> c = Robolectric.buildActivity(PrayerScreenActivity.class, open).setup();
    PrayerScreenActivity a = c.get();
    assertFalse(views(a, "العصر").isEmpty());
    assertFalse(views(a, "٣:٠٠").isEmpty());
    Button done = null;
    // The search also matches non-button views that contain the text, so the loop keeps the last
    // Button among the matches.
    for (View v : views(a, "تم")) if (v instanceof Button) done = (Button) v;
    done.performClick();
    assertTrue(a.isFinishing());
    assertNull(shadowOf(nm).getNotification(1202));
    assertEquals(new ComponentName(app, AdhanService.class), shadowOf(app).getNextStoppedService().getComponent());
  }
}
