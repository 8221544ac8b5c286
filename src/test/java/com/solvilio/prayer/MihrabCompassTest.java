/*
 * Drives the MihrabCompass plugin through Page and a shadow SensorManager. start reports whether a
 * rotation-vector sensor exists. A synthetic rotation event is delivered to the listener
 * registered by addListener, and the sensor listener follows activity pause and resume only while
 * the compass is started.
 */
package com.solvilio.prayer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Sensor;
import android.hardware.SensorManager;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class MihrabCompassTest {
  /** A device lying flat, turned 90 degrees anticlockwise about its vertical axis. */
  static void turn(SensorManager manager) {
    // The quaternion (x, y, z, w) = (0, 0, √0.5, √0.5) is a 90 degree turn about the vertical z
    // axis, with no tilt.
    shadowOf(manager).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
        .setSensor(manager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR))
        .setValues(new float[] {0, 0, (float) Math.sqrt(0.5), (float) Math.sqrt(0.5)}).setTimestamp(1).build());
  }

  @Test
  public void sendsHeadingsWhileStartedAndResumedOnly() throws Exception {
    SensorManager manager = RuntimeEnvironment.getApplication().getSystemService(SensorManager.class);
    Page page = new Page();
    // No rotation-vector sensor has been added yet, so the compass reports that it is unavailable.
    assertFalse(page.call("MihrabCompass", "start", "{}").getJSONObject("data").getBoolean("available"));

    shadowOf(manager).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR));
    page.call("MihrabCompass", "addListener", "{\"eventName\":\"heading\"}");
    assertTrue(page.call("MihrabCompass", "start", "{}").getJSONObject("data").getBoolean("available"));
    turn(manager);
    // Heading events are answered on callback id 2, which belongs to the addListener call; start
    // used ids 1 and 3.
    JSONObject heading = page.answer("2").getJSONObject("data");
    // A 90 degree anticlockwise turn reads as 360 − 90 = 270 degrees.
    assertEquals(270, heading.getDouble("heading"), 0.01);
    assertFalse(heading.getBoolean("tilted"));
    assertFalse(heading.getBoolean("poor"));

    // Pausing unregisters the sensor and resuming registers it again. After stop, a pause and
    // resume cycle must not bring it back.
    page.screen.pause();
    assertTrue(shadowOf(manager).getListeners().isEmpty());
    page.screen.resume();
    assertFalse(shadowOf(manager).getListeners().isEmpty());
    page.call("MihrabCompass", "stop", "{}");
    assertTrue(shadowOf(manager).getListeners().isEmpty());
    page.screen.pause();
    page.screen.resume();
    assertTrue(shadowOf(manager).getListeners().isEmpty());
  }
}
