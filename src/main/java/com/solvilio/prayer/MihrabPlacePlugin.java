/*
 * Returns the device's most recent known coordinates to the page, asking for coarse and fine
 * location first when they are not granted. The permission callback checks the grant again and
 * either rejects or continues into the same read path. read resolves with latitude, longitude,
 * accuracy in metres and the fix time in epoch milliseconds.
 */
package com.solvilio.prayer;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

@CapacitorPlugin(name = "MihrabPlace", permissions = {
    @Permission(alias = "location", strings = { Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION })
})
public final class MihrabPlacePlugin extends Plugin {

    @PluginMethod
    public void getLocation(PluginCall call) {
        if (getPermissionState("location") != PermissionState.GRANTED) {
            requestPermissionForAlias("location", call, "afterPermission");
            return;
        }
        read(call);
    }

    @PermissionCallback
    private void afterPermission(PluginCall call) {
        // Reached after the permission dialog closes, whether or not it was granted.
        if (getPermissionState("location") != PermissionState.GRANTED) {
            call.reject("Location refused");
            return;
        }
        read(call);
    }

    private void read(PluginCall call) {
        try {
            LocationManager manager = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
            Location best = null;
            // The newest last-known fix from any provider, rather than a live fix.
            for (String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER, LocationManager.PASSIVE_PROVIDER }) {
                try {
                    // A provider that throws SecurityException is skipped and the rest are still
                    // tried. A null fix is also skipped.
                    Location candidate = manager.getLastKnownLocation(provider);
                    // The later getTime wins: a GPS fix at 1000 and a network fix at 2000 give the
                    // network fix.
                    if (candidate != null && (best == null || candidate.getTime() > best.getTime())) best = candidate;
                } catch (SecurityException ignored) {
                }
            }
            // No provider had a stored fix, and no live fix is requested.
            if (best == null) {
                call.reject("No location yet");
                return;
            }
            JSObject out = new JSObject();
            out.put("lat", best.getLatitude());
            out.put("lon", best.getLongitude());
            out.put("accuracy", best.getAccuracy());
            out.put("at", best.getTime());
            call.resolve(out);
        } catch (Exception e) {
            // Covers any other failure, such as a missing LocationManager.
            call.reject("Location unavailable");
        }
    }
}
