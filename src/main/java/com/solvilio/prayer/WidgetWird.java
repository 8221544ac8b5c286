/*
 * Draws a progress-ring card for every placed instance of this widget from a percentage and label
 * stored in the "mihrab_widget" preferences. Both callbacks redraw all instances and then call
 * WidgetKit.tick with this class. views sizes the bitmap from the widget's options, paints either
 * a placeholder or the ring, percentage and label onto a WidgetKit card, and wraps it with
 * WidgetKit.frame.
 */
package com.solvilio.prayer;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Bundle;
import android.widget.RemoteViews;

/** Quran wird progress widget. */
public final class WidgetWird extends AppWidgetProvider {
    @Override public void onReceive(Context context,Intent intent){super.onReceive(context,intent);update(context);WidgetKit.tick(context,WidgetWird.class);}
    @Override public void onUpdate(Context context,AppWidgetManager manager,int[] ids){update(context);WidgetKit.tick(context,WidgetWird.class);}
    static void update(Context context){
        AppWidgetManager m=AppWidgetManager.getInstance(context);int[]ids=m.getAppWidgetIds(new ComponentName(context,WidgetWird.class));if(ids==null)return;
        for(int id:ids)m.updateAppWidget(id,views(context,id,m));
    }
    static RemoteViews views(Context context,int id,AppWidgetManager m){
        // Both sides default to 150 dp when options are missing and are floored at 140 dp, keeping
        // the square ring readable.
        Bundle o=m.getAppWidgetOptions(id);int w=Math.max(WidgetKit.dp(context,140),WidgetKit.dp(context,o==null?150:o.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH,150)));
        int h=Math.max(WidgetKit.dp(context,140),WidgetKit.dp(context,o==null?150:o.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT,150)));
        // A missing "wird_pct" reads as -1, meaning no progress has been stored yet, which selects
        // the placeholder branch below.
        SharedPreferences p=context.getSharedPreferences(WidgetKit.PREFS,Context.MODE_PRIVATE);int pct=p.getInt("wird_pct",-1);String label=p.getString("wird_label","");
        Bitmap bm=WidgetKit.card(w,h);Canvas c=new Canvas(bm);float s=WidgetKit.scale(w,h);
        WidgetKit.text(c,"وردي اليوم",w-24*s,34*s,17*s,WidgetKit.MUTED,false,Paint.Align.RIGHT);
        if(pct<0)WidgetKit.text(c,"افتح التطبيق",w/2f,h*.58f,22*s,WidgetKit.CREAM,true,Paint.Align.CENTER);
        else{
            // The radius is 26% of the shorter side, centred slightly below the middle; a faint
            // full-circle track is drawn first so the solid arc overlays it.
            float r=Math.min(w,h)*.26f,cx=w/2f,cy=h*.56f;Paint a=new Paint(Paint.ANTI_ALIAS_FLAG);a.setStyle(Paint.Style.STROKE);a.setStrokeWidth(7*s);a.setColor(0x33c9a55c);
            // The sweep starts at -90 degrees (top) and runs clockwise, with pct capped at 100:
            // 40% sweeps 144 degrees, and 130% draws a full circle.
            c.drawArc(new RectF(cx-r,cy-r,cx+r,cy+r),0,360,false,a);a.setColor(WidgetKit.GOLD);c.drawArc(new RectF(cx-r,cy-r,cx+r,cy+r),-90,Math.min(100,pct)*360f/100f,false,a);
            // The text uses the same cap, formatted through PrayerWidget.digits and followed by
            // the Arabic percent sign.
            WidgetKit.text(c,PrayerWidget.digits(Math.min(100,pct))+"٪",cx,cy+9*s,26*s,WidgetKit.CREAM,true,Paint.Align.CENTER);
            // An empty label draws nothing, leaving the ring alone.
            if(label.length()>0)WidgetKit.text(c,label,cx,h-22*s,15*s,WidgetKit.SAND,false,Paint.Align.CENTER);
        }
        RemoteViews v=WidgetKit.frame(context,22);v.setImageViewBitmap(R.id.widget_art,bm);return v;
    }
}
