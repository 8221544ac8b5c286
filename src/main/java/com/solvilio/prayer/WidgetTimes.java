/*
 * Draws a card bitmap for every placed instance of this widget, listing each prayer name with its
 * time from PrayerAlarm.next in columns laid out from the right edge, and highlights the entry
 * WidgetKit.nextIndex picks. Both callbacks redraw all instances and then call WidgetKit.tick with
 * this class; views sizes the bitmap from the widget's options, paints onto a WidgetKit card and
 * wraps it with WidgetKit.frame.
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

/** Today prayer-time card widget. */
public final class WidgetTimes extends AppWidgetProvider {
    @Override public void onReceive(Context context,Intent intent){super.onReceive(context,intent);update(context);WidgetKit.tick(context,WidgetTimes.class);}
    @Override public void onUpdate(Context context,AppWidgetManager manager,int[] ids){update(context);WidgetKit.tick(context,WidgetTimes.class);}
    static void update(Context context){
        // Without the null check, the loop would throw if no instance ids come back.
        AppWidgetManager m=AppWidgetManager.getInstance(context);int[]ids=m.getAppWidgetIds(new ComponentName(context,WidgetTimes.class));if(ids==null)return;
        for(int id:ids)m.updateAppWidget(id,views(context,id,m));
    }
    static RemoteViews views(Context context,int id,AppWidgetManager m){
        // Width is the reported minimum width in dp (250 when options or the key are missing),
        // floored at 220 dp; a host reporting 180 gives 220 dp.
        Bundle o=m.getAppWidgetOptions(id);int w=Math.max(WidgetKit.dp(context,220),WidgetKit.dp(context,o==null?250:o.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH,250)));
        int h=Math.max(WidgetKit.dp(context,110),WidgetKit.dp(context,o==null?110:o.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT,110)));
        Bitmap bm=WidgetKit.card(w,h);Canvas c=new Canvas(bm);float s=WidgetKit.scale(w,h);long now=System.currentTimeMillis();int next=WidgetKit.nextIndex(context,now);
        WidgetKit.text(c,"مواقيت اليوم",w-26*s,36*s,19*s,WidgetKit.MUTED,false,Paint.Align.RIGHT);
        // The width minus 22*s margins on each side splits into five equal columns; i=0 centers
        // half a column in from the right margin.
        float col=(w-44*s)/5f;for(int i=0;i<PrayerAlarm.IDS.length;i++){
            float x=w-22*s-(col*(i+.5f));long t=PrayerAlarm.next(context,i,now);
            // Names sit at 60% of the height with times 27*s below; the next prayer gets the
            // brighter colours.
            WidgetKit.text(c,PrayerAlarm.NAMES[i],x,h*.60f,17*s,i==next?WidgetKit.GOLD_SOFT:WidgetKit.SAND,true,Paint.Align.CENTER);
            WidgetKit.text(c,PrayerWidget.clock(t),x,h*.60f+27*s,16*s,i==next?WidgetKit.CREAM:WidgetKit.MUTED,false,Paint.Align.CENTER);
        }
        RemoteViews v=WidgetKit.frame(context,21);v.setImageViewBitmap(R.id.widget_art,bm);return v;
    }
}
