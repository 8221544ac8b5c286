/*
 * Home-screen widget that shows one dhikr phrase, chosen by the day of the year, drawn as a bitmap
 * on the shared WidgetKit card. Every broadcast it receives and every update request redraws all
 * placed instances and re-arms WidgetKit's minute tick, so the widget keeps refreshing itself as
 * long as ticks arrive. views sizes a bitmap from each instance's reported minimum size, paints a
 * heading and the wrapped, centred phrase, and hands the image to the frame layout, whose tap
 * opens MainActivity.
 */
package com.solvilio.prayer;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.widget.RemoteViews;

import java.util.Calendar;

public final class WidgetDhikr extends AppWidgetProvider {
    /**
     * The phrase is picked by day-of-year modulo this array's length, so adding or removing
     * entries shifts which phrase appears on every date.
     */
    private static final String[] ADHKAR = {
            "سُبْحَانَ اللَّهِ وَبِحَمْدِهِ، سُبْحَانَ اللَّهِ الْعَظِيمِ",
            "لَا إِلَهَ إِلَّا اللَّهُ وَحْدَهُ لَا شَرِيكَ لَهُ",
            "أَسْتَغْفِرُ اللَّهَ وَأَتُوبُ إِلَيْهِ",
            "اللَّهُمَّ صَلِّ وَسَلِّمْ عَلَى نَبِيِّنَا مُحَمَّدٍ",
            "لَا حَوْلَ وَلَا قُوَّةَ إِلَّا بِاللَّهِ",
            "حَسْبِيَ اللَّهُ وَنِعْمَ الْوَكِيلُ",
            "اللَّهُ أَكْبَرُ، وَلِلَّهِ الْحَمْدُ",
            "سُبْحَانَ اللَّهِ وَالْحَمْدُ لِلَّهِ وَلَا إِلَهَ إِلَّا اللَّهُ وَاللَّهُ أَكْبَرُ"
    };

    @Override
    public void onReceive(Context context, Intent intent) {
        // The base class turns standard widget broadcasts into callbacks such as onUpdate. The
        // redraw and reschedule below then run for every intent, including the TICK action, and
        // that keeps the minute loop going.
        super.onReceive(context, intent);
        update(context);
        WidgetKit.tick(context, WidgetDhikr.class);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager manager, int[] appWidgetIds) {
        update(context);
        WidgetKit.tick(context, WidgetDhikr.class);
    }

    static void update(Context context) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        int[] ids = manager.getAppWidgetIds(new ComponentName(context, WidgetDhikr.class));
        // A null array means there is nothing to draw, and WidgetKit.tick then arms no tick.
        if (ids == null) return;
        for (int id : ids) manager.updateAppWidget(id, views(context, id, manager));
    }

    static RemoteViews views(Context context, int id, AppWidgetManager manager) {
        Bundle options = manager.getAppWidgetOptions(id);
        // Option sizes are in dp and are converted to pixels, never below 140dp. With no options
        // bundle or no key, 150dp is used: at density 2.75 that becomes 413px.
        int width = Math.max(WidgetKit.dp(context, 140), WidgetKit.dp(context, options == null ? 150 : options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 150)));
        int height = Math.max(WidgetKit.dp(context, 140), WidgetKit.dp(context, options == null ? 150 : options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 150)));
        Bitmap bitmap = WidgetKit.card(width, height);
        Canvas canvas = new Canvas(bitmap);
        float scale = WidgetKit.scale(width, height);
        int day = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
        // DAY_OF_YEAR starts at 1, so 1 January shows index 1 and index 0 first appears on day 8.
        // Day 45 gives 45 % 8 = 5.
        String dhikr = ADHKAR[day % ADHKAR.length];
        WidgetKit.text(canvas, "ذكر اليوم", width - 24 * scale, 34 * scale, 17 * scale, WidgetKit.MUTED, false, Paint.Align.RIGHT);
        TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(WidgetKit.CREAM);
        paint.setTextSize(23 * scale);
        paint.setTypeface(Typeface.create("serif", Typeface.NORMAL));
        // The wrap width leaves 28*scale on each side, which matches the translate below. Centre
        // alignment applies to each wrapped line.
        StaticLayout layout = StaticLayout.Builder.obtain(dhikr, 0, dhikr.length(), paint, (int) (width - 56 * scale))
                .setAlignment(Layout.Alignment.ALIGN_CENTER)
                .setLineSpacing(9 * scale, 1f).build();
        canvas.save();
        // Centres the block vertically but never places it above 46*scale, which keeps it below
        // the heading baseline at 34*scale. A layout taller than the card starts at 46*scale and
        // runs past the bottom.
        canvas.translate(28 * scale, Math.max(46 * scale, (height - layout.getHeight()) / 2f));
        layout.draw(canvas);
        canvas.restore();
        // Request code 23 keeps this widget's tap PendingIntent separate from the code 24 used by
        // WidgetNames.
        RemoteViews remote = WidgetKit.frame(context, 23);
        remote.setImageViewBitmap(R.id.widget_art, bitmap);
        return remote;
    }
}
