/*
 * Saves the page's prayer, Wird and reminder settings, and after each change reports whether exact
 * alarms, notifications and background work are allowed. Each configure method first commits a
 * JSON string under its own preferences key, and only then asks PrayerAlarm, WirdReminder or
 * DailyReminder to refresh. A failed write rejects the call before anything else happens. Every
 * successful call resolves with the same three-flag object from result(). The adhan service is
 * stopped when new settings silence something that could be sounding, and returning to the app
 * rebuilds alarms and the widget.
 */
package com.solvilio.prayer;

import android.Manifest;
import android.app.ActivityManager;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import org.json.JSONObject;

// Stores alarm and reminder settings and reports whether exact alarms,
// notifications and background work are allowed.
@CapacitorPlugin(name = "MihrabAlarm", permissions = { @Permission(alias = "notifications", strings = { Manifest.permission.POST_NOTIFICATIONS }) })
public final class MihrabAlarmPlugin extends Plugin {

    // Coming back to the app may follow a change in the system settings.
    @Override protected void handleOnResume() {
        // Alarms are refreshed first, then the widget is redrawn and its periodic tick scheduled
        // again.
        PrayerAlarm.refresh(getContext());
        PrayerWidget.update(getContext());
        PrayerWidget.scheduleTick(getContext());
    }

    // Builds the status object that every method here resolves with; it is rebuilt on each call,
    // so it shows the system state at that moment.
    private JSObject result() {
        JSObject out = new JSObject();
        // Exact-alarm permission as PrayerAlarm.allowed reports it.
        out.put("exact", PrayerAlarm.allowed(getContext()));
        // Below 13 notifications need no runtime grant.
        out.put("notifications", Build.VERSION.SDK_INT < 33
                || getPermissionState("notifications") == PermissionState.GRANTED);
        PowerManager power = getContext().getSystemService(PowerManager.class);
        ActivityManager activity = getContext().getSystemService(ActivityManager.class);
        // Battery saver, or on 9 and above the per-app background restriction.
        out.put("powerRestricted", power.isPowerSaveMode()
                || (Build.VERSION.SDK_INT >= 28 && activity.isBackgroundRestricted()));
        return out;
    }

    @PluginMethod
    public void status(PluginCall call) {
        call.resolve(result());
    }

    @PluginMethod
    public void configure(PluginCall call) {
        // The whole settings object is required; it is stored as its JSON text.
        JSObject settings = call.getObject("settings");
        if (settings == null) {
            call.reject("Missing settings");
            return;
        }
        // The old settings, before they are replaced.
        JSONObject old = PrayerAlarm.settings(getContext());
        // commit() writes synchronously and returns false on failure, so a failed save rejects
        // before any service is stopped or alarm refreshed; the old settings read just above stay
        // in place.
        if (!PrayerAlarm.prefs(getContext()).edit().putString("settings", settings.toString()).commit()) {
            call.reject("Could not save settings");
            return;
        }
        // Stop the adhan when the master switch goes off, a prayer is newly
        // muted, or silent mode is turned on.
        if (!PrayerAlarm.master(settings)
                || newlyMuted(old, settings)
                || (settings.optBoolean("silent") && !old.optBoolean("silent"))) {
            // Stopping a service that is not running has no effect, so this is safe to reach even
            // when no adhan is playing.
            getContext().stopService(new Intent(getContext(), AdhanService.class));
        }
        // Vibration is stopped only on the change from silent to not silent: old true and new
        // false stops it, while true to true or false to false does not.
        if (old.optBoolean("silent") && !settings.optBoolean("silent")) PrayerAlarm.stopVibrate(getContext());
        // Runs only after a successful save, whatever the outcome of the checks above.
        PrayerAlarm.refresh(getContext());
        call.resolve(result());
    }

    // True when any prayer index from 0 to IDS.length - 1 goes from unmuted in the old settings to
    // muted in the new ones. For example, index 2 going from muted false to true returns at once.
    // A prayer that stays muted, or becomes unmuted, does not count.
    private boolean newlyMuted(JSONObject old, JSONObject now) {
        for (int i = 0; i < PrayerAlarm.IDS.length; i++) {
            if (!PrayerAlarm.prayer(old, i).optBoolean("muted")
                    && PrayerAlarm.prayer(now, i).optBoolean("muted")) return true;
        }
        return false;
    }

    @PluginMethod
    public void configureWird(PluginCall call) {
        JSObject settings = call.getObject("settings");
        if (settings == null) {
            call.reject("Missing settings");
            return;
        }
        // Wird settings have their own key, so they never replace the prayer settings saved by
        // configure.
        if (!PrayerAlarm.prefs(getContext()).edit().putString("wird-settings", settings.toString()).commit()) {
            call.reject("Could not save Wird settings");
            return;
        }
        // Refreshed only after the commit succeeds.
        WirdReminder.refresh(getContext());
        call.resolve(result());
    }

    // Witr and sleep reminders share one handler, told apart by kind.
    @PluginMethod
    public void configureReminder(PluginCall call) {
        String kind = call.getString("kind", "");
        JSObject settings = call.getObject("settings");
        if (settings == null) { call.reject("Missing settings"); return; }
        // "witr" maps to WITR and "sleep" to SLEEP. Anything else, including the empty default,
        // gives -1 and is rejected on the next line.
        int id = "witr".equals(kind) ? DailyReminder.WITR
                : "sleep".equals(kind) ? DailyReminder.SLEEP : -1;
        if (id < 0) { call.reject("Unknown reminder"); return; }
        // Each reminder is stored under the key DailyReminder.key returns for its id, and then
        // only that id is refreshed.
        if (!PrayerAlarm.prefs(getContext()).edit().putString(DailyReminder.key(id), settings.toString()).commit()) {
            call.reject("Could not save reminder");
            return;
        }
        DailyReminder.refresh(getContext(), id);
        call.resolve(result());
    }

    @PluginMethod
    public void requestExact(PluginCall call) {
        // Below 12 this settings screen does not exist to open.
        if (Build.VERSION.SDK_INT >= 31 && !PrayerAlarm.allowed(getContext())) {
            try {
                // The screen is opened only when exact alarms are not yet allowed. If no activity
                // handles the intent, the RuntimeException becomes a rejection instead of a crash.
                getActivity().startActivity(new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM,
                        Uri.parse("package:" + getContext().getPackageName())));
            } catch (RuntimeException e) {
                call.reject("Exact alarm settings unavailable");
                return;
            }
        }
        // Re-read instead of handing back whatever was true before the tap.
        call.resolve(result());
    }

    @PluginMethod
    public void powerSettings(PluginCall call) {
        try {
            // Opens the app's own details screen. The call resolves with no status, since the user
            // changes settings later outside the app.
            getActivity().startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:" + getContext().getPackageName())));
            call.resolve();
        } catch (RuntimeException e) {
            call.reject("App settings unavailable");
        }
    }

    @PluginMethod
    public void requestNotices(PluginCall call) {
        // Below 13 the grant is implicit and there is nothing to ask.
        if (Build.VERSION.SDK_INT >= 33
                && getPermissionState("notifications") != PermissionState.GRANTED) {
            // The call is held until the user answers. noticesResult then resolves it with fresh
            // status whether or not the permission was granted.
            requestPermissionForAlias("notifications", call, "noticesResult");
            return;
        }
        call.resolve(result());
    }

    @PermissionCallback
    private void noticesResult(PluginCall call) {
        call.resolve(result());
    }

    // Schedules a Fajr alarm one minute ahead to test the alarm path.
    @PluginMethod
    public void test(PluginCall call) {
        // A debug build is the only one that should be able to do this at all.
        if ((getContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) == 0) {
            // Non-debuggable builds are turned away here before any other check.
            call.reject("Enable exact alarms first");
            return;
        }
        if (!PrayerAlarm.allowed(getContext())) {
            call.reject("Enable exact alarms first");
            return;
        }
        JSONObject settings = PrayerAlarm.settings(getContext());
        // Prayer index 0 is Fajr. The test needs the master switch on and Fajr not muted.
        if (!PrayerAlarm.master(settings) || PrayerAlarm.prayer(settings, 0).optBoolean("muted")) {
            call.reject("Enable Fajr audio for the test");
            return;
        }
        // Schedules TEST_ID for now plus 60,000 ms, which is one minute ahead.
        PrayerAlarm.schedule(getContext(), PrayerAlarm.TEST_ID, System.currentTimeMillis() + 60_000L);
        call.resolve(result());
    }
}
