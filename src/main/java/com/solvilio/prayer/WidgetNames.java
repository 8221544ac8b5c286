/*
 * Widget that shows one entry of WidgetNamesData.AR, chosen by day of year, with a heading above
 * it and a 1-based position label below it. It follows the same refresh cycle and rendering path
 * as the dhikr widget: every broadcast or update redraws all instances onto a WidgetKit card and
 * re-arms the minute tick.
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
import android.os.Bundle;
import android.widget.RemoteViews;

import java.util.Calendar;

public final class WidgetNames extends AppWidgetProvider {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Every intent, including WidgetKit's TICK, redraws and reschedules, which continues the
        // minute loop.
        super.onReceive(context, intent);
        update(context);
        WidgetKit.tick(context, WidgetNames.class);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager manager, int[] appWidgetIds) {
        update(context);
        WidgetKit.tick(context, WidgetNames.class);
    }

    static void update(Context context) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        int[] ids = manager.getAppWidgetIds(new ComponentName(context, WidgetNames.class));
        if (ids == null) return;
        for (int id : ids) manager.updateAppWidget(id, views(context, id, manager));
    }

    static RemoteViews views(Context context, int id, AppWidgetManager manager) {
        Bundle options = manager.getAppWidgetOptions(id);
        // The pixel size is the reported minimum size in dp, defaulting to 150dp and never below
        // 140dp.
        int width = Math.max(WidgetKit.dp(context, 140), WidgetKit.dp(context, options == null ? 150 : options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 150)));
        int height = Math.max(WidgetKit.dp(context, 140), WidgetKit.dp(context, options == null ? 150 : options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 150)));
        Bitmap bitmap = WidgetKit.card(width, height);
        Canvas canvas = new Canvas(bitmap);
        float scale = WidgetKit.scale(width, height);
        // This is already reduced modulo the array length, so it is a 0-based index. Day-of-year 1
        // maps to index 1, and index 0 appears only on days that are multiples of the length.
        int day = Calendar.getInstance().get(Calendar.DAY_OF_YEAR) % WidgetNamesData.AR.length;
        WidgetKit.text(canvas, "من أسماء الله الحسنى", width - 24 * scale, 34 * scale,
                15 * scale, WidgetKit.MUTED, false, Paint.Align.RIGHT);
        // The name is centred horizontally with its baseline at 56% of the height. The label below
        // sits 30*scale lower, which matches the name's text size.
        WidgetKit.text(canvas, WidgetNamesData.AR[day], width / 2f, height * 0.56f,
                30 * scale, WidgetKit.CREAM, true, Paint.Align.CENTER);
        // day + 1 makes the shown position 1-based; it goes through PrayerWidget.digits before the
        // fixed suffix is appended.
        WidgetKit.text(canvas, PrayerWidget.digits(day + 1) + " / ٩٩", width / 2f,
                height * 0.56f + 30 * scale, 15 * scale, WidgetKit.SAND, false, Paint.Align.CENTER);
        // Request code 24 keeps this tap PendingIntent separate from the dhikr widget's code 23.
        RemoteViews remote = WidgetKit.frame(context, 24);
        remote.setImageViewBitmap(R.id.widget_art, bitmap);
        return remote;
    }
}
