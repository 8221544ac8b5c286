/*
 * Places the app's home-screen widgets at chosen sizes through Robolectric's AppWidgetManager
 * shadow, sends each provider an update and inspects the views it paints. The tests cover
 * PrayerWidget's switch between small and large layouts, the painted art of the card widgets, and
 * the wird widget repainting after the page reports progress. They also cover the minute tick
 * alarm that runs only while a widget is placed. place() bumps ids for every placement, so ids
 * names the most recently placed widget, which the later getViewFor(ids) calls rely on.
 */
package com.solvilio.prayer;

import static com.solvilio.prayer.PrayerAlarmRulesTest.cairo;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.solvilio.prayer")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WidgetTest {
  final Application app = RuntimeEnvironment.getApplication();
  final AppWidgetManager manager = AppWidgetManager.getInstance(app);
  /**
   * Holds the last widget id handed out; it starts at 0, so the first placement gets 1.
   */
  int ids;

  @Before
  public void friday11() throws Exception {
    // Each test starts at 11:00 Cairo time, the same instant the next-prayer test passes to
    // PrayerAlarm.next.
    SystemClock.setCurrentTimeMillis(cairo("2026-12-25 11:00"));
  }

  /** The launcher places the provider's widget at this size and asks it to paint. */
  View place(Class<?> provider, int widthDp, int heightDp) {
    Bundle options = new Bundle();
    options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, widthDp);
    options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, heightDp);
    ComponentName name = new ComponentName(app, provider);
    // bindAppWidgetId is called reflectively on the shadow with the size options, so the provider
    // can read its minimum width and height from the widget options.
    ReflectionHelpers.callInstanceMethod(shadowOf(manager), "bindAppWidgetId", ClassParameter.from(int.class, ++ids),
        ClassParameter.from(ComponentName.class, name), ClassParameter.from(Bundle.class, options));
    app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(name)
        .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {ids}));
    shadowOf(Looper.getMainLooper()).idle();
    // getViewFor gives the view built from what the provider last applied to this id.
    return shadowOf(manager).getViewFor(ids);
  }

  Intent tap(View root) {
    // performClick fires the widget's click PendingIntent, which Robolectric records as a started
    // activity.
    root.performClick();
    return shadowOf(app).getNextStartedActivity();
  }

  static Bitmap art(View widget) {
    return ((BitmapDrawable) ((ImageView) widget.findViewById(R.id.widget_art)).getDrawable()).getBitmap();
  }

  @Test
  public void nextPrayerWidgetPicksLargeOrSmallLayoutAndOpensToday() throws Exception {
    long dhuhr = PrayerAlarm.next(app, 1, cairo("2026-12-25 11:00"));
    View small = place(PrayerWidget.class, 110, 110);
    assertEquals("الظهر", ((TextView) small.findViewById(R.id.widget_small_name)).getText().toString());
    // The clock text must equal PrayerWidget.clock of prayer 1's next time after 11:00, so the
    // test follows that formatter rather than a fixed string.
    assertEquals(PrayerWidget.clock(dhuhr), ((TextView) small.findViewById(R.id.widget_small_clock)).getText().toString());
    assertNull(small.findViewById(R.id.widget_canvas));
    Intent open = tap(small.findViewById(R.id.widget_small_root));
    assertEquals(new ComponentName(app, MainActivity.class), open.getComponent());
    assertEquals("today", open.getStringExtra("screen"));

    View large = place(PrayerWidget.class, 250, 120);
    assertNotNull(((ImageView) large.findViewById(R.id.widget_canvas)).getDrawable());
    assertNull(large.findViewById(R.id.widget_small_name));
    assertEquals("today", tap(large.findViewById(R.id.widget_root)).getStringExtra("screen"));
    // The four placements bound the layout choice: 250 by 120 is large, while 199 wide stays small
    // even at 200 high, and 119 high stays small even at 300 wide.
    assertNotNull(place(PrayerWidget.class, 199, 200).findViewById(R.id.widget_small_name));
    assertNotNull(place(PrayerWidget.class, 300, 119).findViewById(R.id.widget_small_name));
  }

  @Test
  public void cardWidgetsPaintAndOpenTheAppAndWirdFollowsThePage() throws Exception {
    for (Class<?> provider : new Class<?>[] {WidgetTimes.class, WidgetDhikr.class, WidgetNames.class}) {
      View card = place(provider, 250, 150);
      // A bitmap freshly created at the same size has nothing drawn, so differing from it means
      // the provider painted its art. The provider's name labels a failure.
      assertFalse(provider.getSimpleName(), art(card).sameAs(Bitmap.createBitmap(art(card).getWidth(), art(card).getHeight(), Bitmap.Config.ARGB_8888)));
      assertEquals(new ComponentName(app, MainActivity.class), tap(card.findViewById(R.id.widget_frame_root)).getComponent());
    }
    View wird = place(WidgetWird.class, 150, 150);
    Bitmap before = art(wird);
    Page page = new Page();
    // After each setWird call the percentage is expected in the mihrab_widget preferences, and the
    // last placed widget, the wird one, is expected to repaint with different art at 40 and again
    // at 80.
    page.call("MihrabWidget", "setWird", "{\"pct\":40,\"label\":\"جزء عمّ\"}");
    assertEquals(40, app.getSharedPreferences("mihrab_widget", 0).getInt("wird_pct", -1));
    Bitmap forty = art(shadowOf(manager).getViewFor(ids));
    assertFalse(forty.sameAs(before));
    page.call("MihrabWidget", "setWird", "{\"pct\":80,\"label\":\"جزء عمّ\"}");
    assertFalse(art(shadowOf(manager).getViewFor(ids)).sameAs(forty));
  }

  static ShadowAlarmManager.ScheduledAlarm alarm(ShadowAlarmManager alarms, int requestCode) {
    for (ShadowAlarmManager.ScheduledAlarm a : alarms.getScheduledAlarms()) {
      if (shadowOf(a.operation).getRequestCode() == requestCode) return a;
    }
    return null;
  }

  @Test
  public void ticksGoOnWhileAWidgetIsPlacedAndEndWithTheLastOne() throws Exception {
    ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
    for (Class<?> provider : new Class<?>[] {WidgetDhikr.class, WidgetNames.class}) {
      ComponentName name = new ComponentName(app, provider);
      // Disabling both providers and then ticking each one must leave no alarm, so a tick with no
      // widget placed does not schedule the next one.
      app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED).setComponent(name));
      app.sendBroadcast(new Intent(WidgetKit.TICK).setComponent(name));
    }
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(alarms.getScheduledAlarms().isEmpty());

    place(PrayerWidget.class, 110, 110);
    SystemClock.setCurrentTimeMillis(cairo("2026-12-25 11:01"));
    alarms.fireAlarm(alarm(alarms, 720));
    shadowOf(Looper.getMainLooper()).idle();
    // Placing PrayerWidget must have scheduled the tick with request code 720. Firing it at 11:01
    // must reschedule it for 11:02, one minute later.
    assertEquals(cairo("2026-12-25 11:02"), alarm(alarms, 720).getTriggerAtMs());
  }
}
