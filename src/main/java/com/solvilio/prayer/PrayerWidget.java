/*
 * Keeps a home-screen widget showing the soonest upcoming prayer, picked by asking
 * PrayerAlarm.next for every prayer slot and keeping the earliest positive time. Every repaint
 * goes through update or onAppWidgetOptionsChanged into views, which picks a layout from the
 * widget's minimum size in dp. Large widgets get one bitmap painted by render; small ones get art
 * as a background plus text and a Chronometer that counts down by itself. scheduleTick arms two
 * broadcasts carrying the TICK action: one a minute out and one just after the next prayer time.
 * onReceive repaints on every broadcast it gets, and a TICK re-arms both while widgets are placed.
 */
package com.solvilio.prayer;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.widget.RemoteViews;

import java.util.Calendar;

/**
 * Next-prayer widget. The large layout is painted into a bitmap (niche, lamp and text); the small
 * layout shows the name, the time and a system Chronometer counting down. Times come from
 * PrayerAlarm.next().
 */
public final class PrayerWidget extends AppWidgetProvider {

  /**
   * Action of the repaint broadcasts; onReceive re-arms the alarms on it while a widget is placed,
   * then reaches the unconditional update at the end.
   */
  static final String TICK = "com.solvilio.prayer.WIDGET_TICK";
  /**
   * Request code of the minute alarm. Both alarm intents are equal in action and component, so
   * only these distinct request codes keep them as two PendingIntents rather than one replacing
   * the other.
   */
  private static final int TICK_REQUEST = 720;
  /** A second, exact alarm at the next prayer boundary — see scheduleTick(). */
  private static final int BOUNDARY_REQUEST = 721;

  // Colour tokens.
  private static final int CREAM = 0xFFF9F2E0;
  private static final int GOLD = 0xFFC9A55C;
  private static final int GOLD_SOFT = 0xFFECD59D;
  private static final int LAMP = 0xFF93D8B8;
  private static final int SAND = 0xFFE8CC98;
  private static final int MUTED = 0xFF8B8377;

  /** Arabic-Indic digits, indexed by value. */
  private static final char[] AR = {'\u0660', '\u0661', '\u0662', '\u0663', '\u0664', '\u0665', '\u0666',
      '\u0667', '\u0668', '\u0669'};

  /**
   * Runs for every broadcast the provider receives: the listed system events, the TICK alarms and
   * the standard widget actions.
   */
  @Override
  public void onReceive(Context context, Intent intent) {
    final String action = intent.getAction();

    // Re-arm the repaint alarms after boot, a clock, time-zone or date change, a package update,
    // and each TICK while a widget is placed, so the minute and boundary repaints go on.
    if (Intent.ACTION_BOOT_COMPLETED.equals(action) || Intent.ACTION_TIME_CHANGED.equals(action)
        || Intent.ACTION_TIMEZONE_CHANGED.equals(action)
        || Intent.ACTION_MY_PACKAGE_REPLACED.equals(action)
        || Intent.ACTION_DATE_CHANGED.equals(action)
        || TICK.equals(action) && WidgetKit.placed(context, PrayerWidget.class)) {
      scheduleTick(context);
    }
    // Every broadcast, TICK included, repaints.
    super.onReceive(context, intent);
    // Repaints after super has dispatched to onUpdate and the other callbacks, so a standard
    // update broadcast is painted twice: once in onUpdate and once here.
    update(context);
  }

  /**
   * Called for the standard periodic or first update; arms the alarms before painting so the next
   * frame is already scheduled.
   */
  @Override
  public void onUpdate(Context context, AppWidgetManager manager, int[] ids) {
    scheduleTick(context);
    update(context);
  }

  @Override
  public void onEnabled(Context context) { scheduleTick(context); }

  /**
   * Resizing changes the minimum width and height read in views, so only the resized widget is
   * rebuilt, possibly switching between the large and small layouts.
   */
  @Override
  public void onAppWidgetOptionsChanged(Context context, AppWidgetManager manager, int id, Bundle opts) {
    manager.updateAppWidget(id, views(context, id, manager));
  }

  /** Re-paints every widget of this provider now. */
  static void update(Context context) {
    final AppWidgetManager manager = AppWidgetManager.getInstance(context);
    final ComponentName me = new ComponentName(context, PrayerWidget.class);
    final int[] ids = manager.getAppWidgetIds(me);
    // No placed widgets means nothing to paint; the alarms stay armed regardless.
    if (ids == null || ids.length == 0) return;
    for (int id : ids) manager.updateAppWidget(id, views(context, id, manager));
  }

  /**
   * Arms a repaint a minute from now and an exact one just after the next prayer time. Failures to
   * schedule are swallowed; AlarmManager can also be absent.
   */
  static void scheduleTick(Context context) {
    // The method works with a null manager by returning, so no alarm is armed in that case.
    final AlarmManager am = context.getSystemService(AlarmManager.class);
    if (am == null) return;
    // FLAG_UPDATE_CURRENT reuses the existing PendingIntent for this request code, so a new call
    // replaces the pending minute alarm instead of adding another.
    final int flags = PendingIntent.FLAG_UPDATE_CURRENT
        | PendingIntent.FLAG_IMMUTABLE;
    final PendingIntent pi = PendingIntent.getBroadcast(
        context, TICK_REQUEST,
        new Intent(context, PrayerWidget.class).setAction(TICK), flags);
    final long now = System.currentTimeMillis();
    final long at = now + 60_000L;
    try {
      // RTC runs on wall-clock time and does not wake a sleeping device; the alarm is delivered
      // when the device next wakes.
      am.setExactAndAllowWhileIdle(
          AlarmManager.RTC, at, pi);
    } catch (RuntimeException e) {
      // When the exact call throws, falls back to an inexact alarm at the same time.
      try { am.set(AlarmManager.RTC, at, pi); }
      catch (RuntimeException e2) { /* no minute repaint this time; the widget keeps its last frame */ }
    }

    // Exact repaint one second after the next prayer time, so the widget moves on to the following one.
    final int index = nextIndex(context, now);
    // No prayer slot yields a positive time, so there is no boundary to wait for.
    if (index < 0) return;
    final long next = PrayerAlarm.next(context, index, now);
    // Skips a boundary that is not in the future, which would fire at once.
    if (next <= now) return;
    final PendingIntent boundary = PendingIntent.getBroadcast(
        context, BOUNDARY_REQUEST,
        new Intent(context, PrayerWidget.class).setAction(TICK), flags);
    try {
      // The extra second puts the repaint past the boundary. nextIndex then no longer returns this
      // prayer, provided PrayerAlarm.next gives a time later than now from then on.
      am.setExactAndAllowWhileIdle(AlarmManager.RTC, next + 1_000L, boundary);
    } catch (RuntimeException e) {
      // Exact alarms may be refused; an inexact alarm at the same time still moves the widget on.
      try { am.set(AlarmManager.RTC, next + 1_000L, boundary); }
      catch (RuntimeException e2) { /* the minute repaint moves it on instead */ }
    }
  }

  /** Large widgets get the painted card; anything under 200×120 dp gets the small layout. */
  private static RemoteViews views(Context context, int id, AppWidgetManager manager) {
    // The options bundle holds the widget's minimum size in dp. Without a manager or options, the
    // 250×110 defaults apply; 110 is under 120, so the defaults always lead to the small layout.
    final Bundle options = manager == null ? null : manager.getAppWidgetOptions(id);
    final int minW = options != null ? options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 250) : 250;
    final int minH = options != null ? options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 110) : 110;
    final float density = context.getResources().getDisplayMetrics().density;
    final long now = System.currentTimeMillis();
    // Both limits must hold: a 300×100 dp widget is wide enough but too short, so it gets the
    // small layout.
    if (minW >= 200 && minH >= 120) {
      final RemoteViews v = new RemoteViews(context.getPackageName(), R.layout.widget_prayer);
      final PendingIntent open = PendingIntent.getActivity(context, 1,
          new Intent(context, MainActivity.class).putExtra("screen", "today"),
          PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
      v.setOnClickPendingIntent(R.id.widget_root, open);
      // Converts dp to pixels for the bitmap, with a floor of 180×70 px. For example, 250 dp at
      // density 2.625 rounds to 656 px.
      final int w = Math.max(180, Math.round(minW * density));
      final int h = Math.max(70, Math.round(minH * density));
      // index is -1 when no prayer time is known; render then draws a fallback message instead.
      final int index = nextIndex(context, now);
      v.setImageViewBitmap(R.id.widget_canvas, render(context, w, h, index, now));
      return v;
    }
    return small(context, minW, minH, density, now);
  }

  /**
   * Builds the small layout. Unlike the large one, only the background is a bitmap; the text and
   * countdown are separate views.
   */
  private static RemoteViews small(Context context, int minW, int minH, float density, long now) {
    final RemoteViews v = new RemoteViews(context.getPackageName(), R.layout.widget_prayer_small);
    final int w = Math.max(150, Math.round(minW * density));
    // Both sides have a 150 px floor, so the background bitmap is never smaller than 150×150 px.
    final int h = Math.max(150, Math.round(minH * density));
    v.setImageViewBitmap(R.id.widget_small_art, art(context, w, h));
    // Request code 1, as in the large layout with the same intent, keeps the screen extra apart
    // from request code 0, which the adhan notice takes with no extras.
    final PendingIntent open = PendingIntent.getActivity(context, 1,
        new Intent(context, MainActivity.class).putExtra("screen", "today"),
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    v.setOnClickPendingIntent(R.id.widget_small_root, open);
    final int index = nextIndex(context, now);
    if (index < 0) {
      v.setTextViewText(R.id.widget_small_name, "المواقيت");
      v.setTextViewText(R.id.widget_small_clock, "افتح التطبيق");
      // The Chronometer is left stopped at the current time, so no countdown runs while no prayer
      // time is known.
      v.setChronometer(R.id.widget_small_count, SystemClock.elapsedRealtime(), null, false);
      return v;
    }
    final long at = PrayerAlarm.next(context, index, now);
    v.setTextViewText(R.id.widget_small_name, PrayerAlarm.NAMES[index]);
    v.setTextViewText(R.id.widget_small_clock, clock(at));
    if (Build.VERSION.SDK_INT >= 24) {
      // The Chronometer counts down to the prayer time on its own.
      v.setChronometerCountDown(R.id.widget_small_count, true);
      // The Chronometer counts on elapsedRealtime, so the wall-clock gap to the prayer is added to
      // it. For example, 45 min left gives base = elapsedRealtime + 2,700,000. The max clamps a
      // past time to zero.
      final long base = SystemClock.elapsedRealtime() + Math.max(0L, at - now);
      v.setChronometer(R.id.widget_small_count, base, null, true);
    } else {
      // Below API 24 there is no countdown mode, so a fixed "time left" string is shown. It
      // changes only when the widget is repainted.
      v.setTextViewText(R.id.widget_small_count, remaining(at - now));
    }
    return v;
  }

  /** Background card for the small layout. */
  private static Bitmap art(Context context, int w, int h) {
    final Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
    final Canvas c = new Canvas(bmp);
    // Drawing units belong to a 720×303 design scaled uniformly to fit. For example, 656×315 px
    // gives s = min(0.911, 1.040) = 0.911. The 0.45 floor keeps tiny bitmaps from shrinking the
    // strokes to nothing.
    final float s = Math.max(0.45f, Math.min(w / 720f, h / 303f));
    final float radius = s * 44f;
    final RectF card = new RectF(s * 1.5f, s * 1.5f, w - s * 1.5f, h - s * 1.5f);
    final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
    p.setShader(new LinearGradient(card.left, card.top, card.right, card.bottom,
        new int[] {0xFF0D1719, 0xFF080F11}, null, Shader.TileMode.CLAMP));
    c.drawRoundRect(card, radius, radius, p);
    // The gradient's centre sits above the top edge near the right, so only its fading rim tints
    // the card's top-right corner.
    p.setShader(new RadialGradient(w * 0.86f, -h * 0.15f, w * 0.62f,
        new int[] {0x2EC9A55C, 0x00C9A55C}, null, Shader.TileMode.CLAMP));
    c.drawRoundRect(card, radius, radius, p);
    p.setShader(null);
    p.setStyle(Paint.Style.STROKE);
    p.setStrokeWidth(s * 1.6f);
    p.setColor(0x4DC9A55C);
    c.drawRoundRect(card, radius, radius, p);
    final RectF inner = new RectF(card.left + s * 7f, card.top + s * 7f, card.right - s * 7f,
        card.bottom - s * 7f);
    p.setStrokeWidth(s);
    p.setColor(0x26C9A55C);
    // The inner border is inset by 7 units and its radius drops by 6, so the two outlines stay
    // close to parallel at the corners.
    c.drawRoundRect(inner, radius - s * 6f, radius - s * 6f, p);
    final Paint glow = new Paint(Paint.ANTI_ALIAS_FLAG);
    glow.setShader(new RadialGradient(w * 0.18f, h * 0.18f, Math.min(w, h) * 0.34f,
        new int[] {0x4D93D8B8, 0x0093D8B8}, null, Shader.TileMode.CLAMP));
    // Soft glow centred at 18% of width and height. Its radius comes from the shorter side, so the
    // glow stays round on wide or tall bitmaps.
    c.drawCircle(w * 0.18f, h * 0.18f, Math.min(w, h) * 0.34f, glow);
    return bmp;
  }

  /** The large widget: card, niche with lamp on the left, next prayer and countdown on the right. */
  private static Bitmap render(Context context, int w, int h, int index, long now) {
    final Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
    final Canvas c = new Canvas(bmp);
    // Uses the same 720×303 design scale as art, but with a 0.4 floor.
    float s = Math.min(w / 720f, h / 303f);
    if (s < 0.4f) s = 0.4f;
    final float radius = s * 44f;
    final RectF card = new RectF(s * 1.5f, s * 1.5f, w - s * 1.5f, h - s * 1.5f);
    final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
    // The card layers match art: a gradient fill, a corner tint, an outer stroke and an inner
    // stroke.
    p.setShader(new LinearGradient(card.left, card.top, card.right, card.bottom,
        new int[] {0xFF0D1719, 0xFF080F11}, null, Shader.TileMode.CLAMP));
    c.drawRoundRect(card, radius, radius, p);
    p.setShader(new RadialGradient(w * 0.86f, -h * 0.15f, w * 0.62f,
        new int[] {0x2EC9A55C, 0x00C9A55C}, null, Shader.TileMode.CLAMP));
    c.drawRoundRect(card, radius, radius, p);
    p.setShader(null);
    p.setStyle(Paint.Style.STROKE);
    p.setStrokeWidth(s * 1.6f);
    p.setColor(0x4DC9A55C);
    c.drawRoundRect(card, radius, radius, p);
    final RectF inner = new RectF(card.left + s * 7f, card.top + s * 7f, card.right - s * 7f,
        card.bottom - s * 7f);
    p.setStrokeWidth(s);
    p.setColor(0x26C9A55C);
    c.drawRoundRect(inner, radius - s * 6f, radius - s * 6f, p);
    p.setStyle(Paint.Style.FILL);

    // Niche outline: straight sides, a pointed arch on top.
    final float pad = s * 30f;
    final float nicheW = s * 150f;
    final float nicheH = s * 132f;
    final float nx = pad + nicheW / 2f;
    // Centres the niche vertically, then lifts it 8 units to leave room for the clock text drawn
    // below it.
    final float nyTop = (h - nicheH) / 2f - s * 8f;
    final Path arch = new Path();
    final float l = nx - nicheW / 2f;
    final float r = nx + nicheW / 2f;
    final float bottom = nyTop + nicheH;
    final float shoulder = nyTop + nicheH * 0.34f;
    arch.moveTo(l, bottom);
    arch.lineTo(l, shoulder);
    // The two quadratic curves meet at the apex, 10% of the niche height above nyTop. The arch tip
    // therefore pokes above the nominal top, while the shoulders start at 34% down.
    arch.quadTo(l, nyTop + nicheH * 0.02f, nx, nyTop - nicheH * 0.1f);
    arch.quadTo(r, nyTop + nicheH * 0.02f, r, shoulder);
    arch.lineTo(r, bottom);
    p.setStyle(Paint.Style.STROKE);
    p.setStrokeWidth(s * 1.6f);
    p.setColor(0x73C9A55C);
    c.drawPath(arch, p);
    p.setStyle(Paint.Style.FILL);

    // Lamp: a soft glow, eight rays and a dot.
    final float lx = nx;
    // The lamp sits at 42% of the niche height, just under the shoulders.
    final float ly = nyTop + nicheH * 0.42f;
    final Paint glow = new Paint(Paint.ANTI_ALIAS_FLAG);
    glow.setShader(new RadialGradient(lx, ly, s * 34f, new int[] {0x6693D8B8, 0x0093D8B8}, null,
        Shader.TileMode.CLAMP));
    c.drawCircle(lx, ly, s * 34f, glow);
    glow.setShader(null);
    glow.setColor(LAMP);
    glow.setStrokeWidth(s * 1.5f);
    glow.setStyle(Paint.Style.STROKE);
    final float rayIn = s * 5f;
    final float rayOut = s * 17f;
    for (int k = 0; k < 8; k++) {
      // First ray points straight up.
      final double a = k * (2 * Math.PI) / 8.0 - Math.PI / 2;
      // Rays run from 5 to 17 units out from the lamp centre, leaving a gap around the 3.2-unit
      // dot.
      c.drawLine(lx + (float) Math.cos(a) * rayIn, ly + (float) Math.sin(a) * rayIn,
          lx + (float) Math.cos(a) * rayOut, ly + (float) Math.sin(a) * rayOut, glow);
    }
    glow.setStyle(Paint.Style.FILL);
    c.drawCircle(lx, ly, s * 3.2f, glow);

    final float right = w - pad;
    final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
    // Text is right-aligned at w - pad, so each line's x is its right edge, mirroring the niche on
    // the left.
    text.setTextAlign(Paint.Align.RIGHT);
    final Typeface serif = Typeface.create("serif", Typeface.NORMAL);
    final Typeface sans = Typeface.create("sans-serif", Typeface.NORMAL);
    if (index < 0) {
      // No upcoming prayer time known.
      text.setColor(CREAM);
      text.setTypeface(serif);
      text.setTextSize(s * 46f);
      c.drawText("المواقيت", right, h / 2f + s * 4f, text);
      text.setColor(MUTED);
      text.setTypeface(sans);
      text.setTextSize(s * 24f);
      c.drawText("افتح التطبيق لتحديث المواقيت", right, h / 2f + s * 44f, text);
      return bmp;
    }
    // index was chosen with the same now, so this is the same time nextIndex found for it.
    final long at = PrayerAlarm.next(context, index, now);

    // Measure the three lines first so the block can be centred vertically.
    text.setTypeface(sans);
    text.setTextSize(s * 22f);
    // Font metrics depend on the typeface and size, so each line's style is set before measuring.
    // The same settings are reapplied when drawing.
    final Paint.FontMetrics fmLabel = text.getFontMetrics();
    text.setTypeface(serif);
    text.setTextSize(s * 52f);
    final Paint.FontMetrics fmName = text.getFontMetrics();
    text.setTypeface(sans);
    text.setTextSize(s * 25f);
    final Paint.FontMetrics fmRem = text.getFontMetrics();
    final float gap = s * 7f;
    final float labelH = fmLabel.descent - fmLabel.ascent;
    final float nameH = fmName.descent - fmName.ascent;
    final float remH = fmRem.descent - fmRem.ascent;
    final float total = labelH + nameH + remH + gap * 2f;
    // The top of the three-line block; height + gap + height + gap + height is centred in h.
    float y = (h - total) / 2f;

    text.setTypeface(sans);
    text.setColor(MUTED);
    text.setTextSize(s * 22f);
    // ascent is negative, so y - ascent moves the baseline down from the line's top by the font's
    // ascent.
    c.drawText("الصلاة القادمة", right, y - fmLabel.ascent, text);
    y += labelH + gap;
    text.setTypeface(serif);
    text.setColor(CREAM);
    text.setTextSize(s * 52f);
    c.drawText(PrayerAlarm.NAMES[index], right, y - fmName.ascent, text);
    y += nameH + gap;
    text.setTypeface(sans);
    text.setColor(SAND);
    text.setTextSize(s * 25f);
    c.drawText(remaining(at - now), right, y - fmRem.ascent, text);

    // The prayer's clock time under the niche.
    text.setColor(MUTED);
    text.setTextSize(s * 22f);
    text.setTextAlign(Paint.Align.CENTER);
    // The x here is the niche centre, with centre alignment, so the clock time is centred under
    // the niche 26 units below its base.
    c.drawText(clock(at), nx, nyTop + nicheH + s * 26f, text);
    return bmp;
  }

  /** Index of the soonest upcoming prayer, or -1 if none is known. */
  private static int nextIndex(Context context, long now) {
    int best = -1;
    long bestAt = Long.MAX_VALUE;
    for (int i = 0; i < PrayerAlarm.IDS.length; i++) {
      final long at = PrayerAlarm.next(context, i, now);
      // Non-positive times count as unknown and are skipped. The strict < keeps the lower index
      // when two slots share the same time.
      if (at > 0L && at < bestAt) {
        bestAt = at;
        best = i;
      }
    }
    return best;
  }

  /** The number written with Arabic-Indic digits. */
  static String digits(int value) {
    final String raw = String.valueOf(value);
    final StringBuilder out = new StringBuilder(raw.length());
    for (int i = 0; i < raw.length(); i++) {
      final char c = raw.charAt(i);
      // Only ASCII digits are mapped, so a minus sign passes through: -5 becomes "-٥".
      out.append(c >= '0' && c <= '9' ? AR[c - '0'] : c);
    }
    return out.toString();
  }

  /** Time left, in hours and minutes. */
  static String remaining(long ms) {
    // Integer division floors the value, so 59,999 ms is 0 minutes and gets the "under a minute"
    // text; negative input is clamped to 0.
    final long minutes = Math.max(0L, ms / 60_000L);
    if (minutes < 1L) {
      return "باقي أقل من دقيقة";
    }
    final long hours = minutes / 60L;
    final long rest = minutes % 60L;
    // For example, 125 minutes gives hours 2 and rest 5, so both parts are shown; 120 minutes
    // shows the hours part only.
    if (hours > 0L && rest > 0L) {
      return "باقي " + digits((int) hours) + " س " + digits((int) rest) + " د";
    }
    if (hours > 0L) {
      return "باقي " + digits((int) hours) + " س";
    }
    return "باقي " + digits((int) minutes) + " د";
  }

  /** 12-hour clock time in Cairo, with an AM/PM letter. */
  static String clock(long at) {
    // The time zone is fixed here rather than taken from the device, so the shown time follows
    // that zone wherever the device is set.
    final Calendar c = Calendar.getInstance(PrayerAlarm.CAIRO);
    c.setTimeInMillis(at);
    final int hour = c.get(Calendar.HOUR_OF_DAY);
    final String suffix = hour < 12 ? "ص" : "م";
    // Maps 0–23 to 12-hour form: 0 becomes 12 with "ص", and 13 becomes 1 with "م".
    int display = hour % 12;
    if (display == 0) {
      display = 12;
    }
    final int minute = c.get(Calendar.MINUTE);
    // Minutes below ten get a leading Arabic-Indic zero: 5 becomes "٠٥".
    return digits(display) + ":" + (minute < 10 ? digits(0) : "") + digits(minute) + " " + suffix;
  }
}
