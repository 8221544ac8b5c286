/*
 * Sends compass headings to the page as "heading" events, using the rotation-vector sensor and
 * falling back to the geomagnetic rotation vector when the device lacks it. Two flags keep intent
 * apart from state: wanted records that the page asked for headings, and listening records that a
 * listener is actually registered. Lifecycle pauses unregister without clearing wanted, so a
 * resume can register again. Each sensor event becomes a rotation matrix, which is projected onto
 * the screen's up axis and sent with tilt and accuracy flags.
 */
package com.solvilio.prayer;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.Surface;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

// Reports compass heading, tilt and accuracy to the page.
@CapacitorPlugin(name = "MihrabCompass")
public final class MihrabCompassPlugin extends Plugin implements SensorEventListener {

    private SensorManager manager;
    private Sensor sensor;
    /**
     * True only while a registerListener call has succeeded and pause has not yet run.
     */
    private boolean listening;
    /**
     * Set by start when a sensor exists and cleared only by stop, so handleOnResume can tell
     * whether to listen again.
     */
    private boolean wanted;
    /**
     * Last status from onAccuracyChanged; -1 means none has arrived since the last pause.
     */
    private int accuracy = -1;

    @PluginMethod
    public void start(PluginCall call) {
        // Sensor setup and teardown both run on the UI thread.
        getActivity().runOnUiThread(() -> {
            manager = (SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE);
            sensor = manager == null ? null : manager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
            if (sensor == null && manager != null) {
                sensor = manager.getDefaultSensor(Sensor.TYPE_GEOMAGNETIC_ROTATION_VECTOR);
            }
            wanted = sensor != null;
            listen();
            JSObject out = new JSObject();
            // Reports whether registration succeeded, not merely whether a sensor exists.
            out.put("available", listening);
            call.resolve(out);
        });
    }

    @PluginMethod
    public void stop(PluginCall call) {
        getActivity().runOnUiThread(() -> {
            wanted = false;
            pause();
            call.resolve();
        });
    }

    private void listen() {
        if (wanted && !listening && sensor != null) {
            // registerListener returns false on failure, which leaves listening false so a later
            // listen() can retry.
            listening = manager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_UI);
        }
    }

    private void pause() {
        if (listening) manager.unregisterListener(this);
        listening = false;
        // Cleared so a stale status does not mark the next readings as poor.
        accuracy = -1;
    }

    // Stop listening while the app is in the background.
    @Override
    protected void handleOnPause() {
        pause();
    }

    // Resume listening if the page still wants headings.
    @Override
    protected void handleOnResume() {
        listen();
    }

    @Override
    protected void handleOnDestroy() {
        pause();
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        this.accuracy = accuracy;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Events still queued after stop are dropped.
        if (!wanted) return;
        float[] rotation = new float[9];
        SensorManager.getRotationMatrixFromVector(rotation, event.values);
        // Pick the device axis that points up on screen for the current
        // display rotation.
        double east = 0;
        double north = 1;
        // One of the Surface.ROTATION_* constants, not an angle.
        int displayRotation = getActivity().getWindowManager().getDefaultDisplay().getRotation();
        if (displayRotation == Surface.ROTATION_90) { east = 1; north = 0; }
        else if (displayRotation == Surface.ROTATION_180) { east = 0; north = -1; }
        else if (displayRotation == Surface.ROTATION_270) { east = -1; north = 0; }
        // The 3x3 matrix is row-major. Elements 0 and 1 are the east components of the device x
        // and y axes, and elements 3 and 4 are their north components. In upright portrait (east
        // 0, north 1) this gives bearingEast = rotation[1] and bearingNorth = rotation[4].
        double bearingEast = rotation[0] * east + rotation[1] * north;
        double bearingNorth = rotation[3] * east + rotation[4] * north;
        // Heading in degrees clockwise from north.
        double heading = (Math.toDegrees(Math.atan2(bearingEast, bearingNorth)) + 360) % 360;
        // atan2 yields -180 to 180 degrees. Adding 360 and taking % 360 maps this to 0 up to 360,
        // so -90 becomes 270.
        JSObject out = new JSObject();
        out.put("heading", heading);
        // How much of the screen still faces up.
        out.put("tilted", rotation[8] < 0.65);
        // A low or unreliable status from the last accuracy callback marks the reading poor.
        boolean poor = accuracy == SensorManager.SENSOR_STATUS_UNRELIABLE
                || accuracy == SensorManager.SENSOR_STATUS_ACCURACY_LOW;
        // values[4], when present, is the estimated heading accuracy in radians.
        if (event.values.length >= 5
                && event.values[4] >= 0
                && event.values[4] > Math.toRadians(20)) poor = true;
        // A negative values[4] is ignored. Anything above 20 degrees (about 0.349 radians) also
        // marks the reading poor.
        out.put("poor", poor);
        notifyListeners("heading", out);
    }
}
