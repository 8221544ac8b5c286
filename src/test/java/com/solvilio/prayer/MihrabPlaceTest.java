/*
 * Checks the MihrabPlace plugin's getLocation against a shadow LocationManager. Without
 * permission, the call is held while the system dialog is shown and is then rejected if the dialog
 * is refused. With permission, it reports the most recent fix from any provider, or an error when
 * there is none.
 */
package com.solvilio.prayer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.location.Location;
import android.location.LocationManager;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MihrabPlaceTest {
  /**
   * Only the provider, latitude and time change between fixes. Longitude and accuracy are fixed so
   * that lat and at show which fix was chosen.
   */
  static void fix(LocationManager manager, String provider, double lat, long at) {
    Location l = new Location(provider);
    l.setLatitude(lat);
    l.setLongitude(31.2);
    l.setAccuracy(10);
    l.setTime(at);
    shadowOf(manager).simulateLocation(l);
  }

  @Test
  public void asksFirstRejectsRefusalThenGivesNewestFix() throws Exception {
    Page page = new Page();
    // With no permission the call is held and answers nothing. Refusing the dialog rejects
    // callback 1.
    assertNull(page.call("MihrabPlace", "getLocation", "{}"));
    page.answerPermissions();
    JSONObject refused = page.answer("1");
    assertEquals("Location refused", Page.error(refused));

    shadowOf(page.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    // Permission is granted but no fix exists yet.
    assertEquals("No location yet", Page.error(page.call("MihrabPlace", "getLocation", "{}")));

    LocationManager manager = page.app.getSystemService(LocationManager.class);
    // The network fix at time 2 000 is newer than the GPS fix at 1 000, so it wins even though the
    // GPS fix is sent last.
    fix(manager, LocationManager.NETWORK_PROVIDER, 30.1, 2_000);
    fix(manager, LocationManager.GPS_PROVIDER, 29.9, 1_000);
    JSONObject found = page.call("MihrabPlace", "getLocation", "{}").getJSONObject("data");
    assertEquals(30.1, found.getDouble("lat"), 1e-9);
    assertEquals(31.2, found.getDouble("lon"), 1e-9);
    assertEquals(2_000, found.getLong("at"));
  }
}
