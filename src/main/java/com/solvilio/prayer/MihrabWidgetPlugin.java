/*
 * Stores the page's Wird progress and label in the "mihrab_widget" preferences, then asks every
 * home-screen widget class to redraw.
 */
package com.solvilio.prayer;

import android.content.Context;
import android.content.SharedPreferences;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

// Passes Wird reading progress from the page to the home-screen widgets.
@CapacitorPlugin(name = "MihrabWidget")
public final class MihrabWidgetPlugin extends Plugin {

    @PluginMethod
    public void setWird(PluginCall call) {
        // A missing pct or label falls back to 0 and "", and a null pct is turned into 0 below.
        Integer pct = call.getInt("pct", 0);
        String label = call.getString("label", "");
        Context ctx = getContext();
        SharedPreferences prefs = ctx.getSharedPreferences(WidgetKit.PREFS, Context.MODE_PRIVATE);
        // apply() writes to disk in the background, but the in-memory preferences already hold the
        // new values when the widget updates run.
        prefs.edit()
            .putInt("wird_pct", pct == null ? 0 : pct)
            .putString("wird_label", label == null ? "" : label)
            .apply();
        // All five widget types are updated, not just the Wird one, and only after the values are
        // stored.
        WidgetWird.update(ctx);
        WidgetTimes.update(ctx);
        WidgetDhikr.update(ctx);
        WidgetNames.update(ctx);
        PrayerWidget.update(ctx);
        call.resolve();
    }
}
