/*
 * Shared drawing and scheduling helpers for the app's widget providers. Providers convert their
 * size options with dp, render a background with card, and derive font and spacing sizes from the
 * same scale factor. They draw labels with text, then wrap the bitmap in frame's RemoteViews. tick
 * arms a one-off alarm that sends the provider a TICK broadcast; the provider's onReceive calls
 * tick again, which produces a repeating refresh until the provider's last instance is removed.
 * nextIndex picks the soonest upcoming prayer from PrayerAlarm.
 */
package com.solvilio.prayer;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.widget.RemoteViews;

final class WidgetKit {
    static final String PREFS = "mihrab_widget";
    static final String TICK = "com.solvilio.prayer.WIDGET_TICK";
    static final int GOLD = 0xFFC9A55C;
    static final int GOLD_SOFT = 0xFFECD59D;
    static final int CREAM = 0xFFF9F2E0;
    static final int MUTED = 0xFF8B8377;
    static final int SAND = 0xFFE8CC98;
    static final int LAMP = 0xFF93D8B8;

    private WidgetKit() {}

    /**
     * Builds the shared frame layout and makes a tap on its root open MainActivity. Callers pass
     * distinct request codes so each provider gets its own PendingIntent.
     */
    static RemoteViews frame(Context context, int requestCode) {
        RemoteViews remote = new RemoteViews(context.getPackageName(), R.layout.widget_frame);
        Intent open = new Intent(context, MainActivity.class);
        PendingIntent pending = PendingIntent.getActivity(context, requestCode, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        remote.setOnClickPendingIntent(R.id.widget_frame_root, pending);
        return remote;
    }

    /**
     * Paints in a fixed order: gradient fill, a top-right radial tint over the same shape, the
     * outer outline, an inset inner outline, then a top-left glow circle. Each later layer blends
     * over the earlier ones.
     */
    static Bitmap card(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        float scale = scale(width, height);
        float radius = 44 * scale;
        // The 1.5*scale inset keeps the outline stroke from being clipped at the bitmap edge.
        RectF body = new RectF(1.5f * scale, 1.5f * scale, width - 1.5f * scale, height - 1.5f * scale);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(new LinearGradient(body.left, body.top, body.right, body.bottom,
                new int[]{0xFF0D1719, 0xFF080F11}, null, Shader.TileMode.CLAMP));
        canvas.drawRoundRect(body, radius, radius, paint);
        // The centre lies above the bitmap (negative y), so only the lower edge of the tint
        // reaches the card's top-right.
        paint.setShader(new RadialGradient(width * 0.86f, -height * 0.15f, width * 0.62f,
                new int[]{0x2EC9A55C, 0x00C9A55C}, null, Shader.TileMode.CLAMP));
        canvas.drawRoundRect(body, radius, radius, paint);
        // A shader overrides the paint colour, so it must be cleared before the outline colour
        // takes effect.
        paint.setShader(null);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1.6f * scale);
        paint.setColor(0x4DC9A55C);
        canvas.drawRoundRect(body, radius, radius, paint);
        RectF inner = new RectF(body.left + 7 * scale, body.top + 7 * scale,
                body.right - 7 * scale, body.bottom - 7 * scale);
        paint.setStrokeWidth(1f * scale);
        paint.setColor(0x26C9A55C);
        // The radius shrinks by 6*scale so the inner outline, 7*scale inside, roughly follows the
        // outer curve.
        canvas.drawRoundRect(inner, radius - 6 * scale, radius - 6 * scale, paint);
        Paint glow = new Paint(Paint.ANTI_ALIAS_FLAG);
        glow.setShader(new RadialGradient(width * 0.18f, height * 0.18f, Math.min(width, height) * 0.34f,
                new int[]{0x4D93D8B8, 0x0093D8B8}, null, Shader.TileMode.CLAMP));
        canvas.drawCircle(width * 0.18f, height * 0.18f, Math.min(width, height) * 0.34f, glow);
        return bitmap;
    }

    static float scale(int width, int height) {
        // The reference size is 720x360; the smaller ratio wins and 0.4 is the floor. A 280x280px
        // widget gives min(0.389, 0.778) = 0.389, which is raised to 0.4. A 720x720 widget gives
        // 1.0.
        return Math.max(0.4f, Math.min(width / 720f, height / 360f));
    }

    static void text(Canvas canvas, String value, float x, float y, float size, int color,
                     boolean serif, Paint.Align align) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        paint.setTypeface(Typeface.create(serif ? "serif" : "sans-serif", Typeface.NORMAL));
        paint.setTextSize(size);
        // x is the left, centre or right anchor according to align, and y is the text baseline.
        paint.setTextAlign(align);
        canvas.drawText(value, x, y, paint);
    }

    /**
     * Returns the index into PrayerAlarm.IDS with the earliest positive time from
     * PrayerAlarm.next, or -1 when no time is positive. The strict < keeps the lower index on
     * ties.
     */
    static int nextIndex(Context ctx, long now) {
        int bestIndex = -1;
        long bestAt = Long.MAX_VALUE;
        for (int i = 0; i < PrayerAlarm.IDS.length; i++) {
            long at = PrayerAlarm.next(ctx, i, now);
            if (at > 0 && at < bestAt) { bestAt = at; bestIndex = i; }
        }
        return bestIndex;
    }

    // Schedules the next refresh broadcast for the given widget provider one minute from now, while
    // the provider has a placed instance.
    static void tick(Context context, Class<?> receiver) {
        AlarmManager alarm = context.getSystemService(AlarmManager.class);
        if (alarm == null) return;
        // The request code comes from the provider's simple name, so each provider has one alarm.
        // FLAG_UPDATE_CURRENT lets each call replace the pending alarm instead of stacking new
        // ones.
        PendingIntent pending = PendingIntent.getBroadcast(context,
                Math.abs(receiver.getSimpleName().hashCode()) + 800,
                new Intent(context, receiver).setAction(TICK),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // With no instance of the provider left on the home screen, the loop ends here.
        if (!placed(context, receiver)) {
            alarm.cancel(pending);
            return;
        }
        // RTC does not wake the device, so a tick that falls during sleep is delivered later. Any
        // runtime failure from the alarm service is swallowed, and refreshing then stops until
        // another broadcast reaches the provider.
        try { alarm.set(AlarmManager.RTC, System.currentTimeMillis() + 60_000, pending); }
        catch (RuntimeException ignored) {}
    }

    // True while at least one instance of the provider is placed.
    static boolean placed(Context context, Class<?> receiver) {
        int[] ids = AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, receiver));
        return ids != null && ids.length > 0;
    }

    static int dp(Context context, int value) {
        // Converts dp to pixels by display density, rounded to the nearest pixel: 140dp at density
        // 2 gives 280.
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }
}
