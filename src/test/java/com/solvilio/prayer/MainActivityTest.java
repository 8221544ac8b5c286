/*
 * Checks under Robolectric that launching MainActivity registers all six Mihrab plugins on the
 * Capacitor bridge. It also checks that a "screen" intent extra becomes a hash route in the web
 * view, both at launch and when a later intent reaches the running activity. A WebView package is
 * registered before the activity is built, as Page also does. The main looper is advanced before
 * each check so the route script has run before the last evaluated JavaScript is read.
 */
package com.solvilio.prayer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  @Test
  public void launchBuildsBridgeWithPluginsAndDeepLinks() {
    android.content.pm.PackageInfo webView = new android.content.pm.PackageInfo();
    webView.packageName = "com.google.android.webview";
    webView.versionName = "120.0";
    ShadowWebView.setCurrentWebViewPackage(webView);
    ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class,
        new Intent().putExtra("screen", "qibla")).setup();
    MainActivity a = c.get();
    for (String p : new String[] {"MihrabAlarm", "MihrabCompass", "MihrabMedia", "MihrabShare", "MihrabPlace", "MihrabWidget"}) {
      assertNotNull(p, a.getBridge().getPlugin(p));
    }
    ShadowWebView web = shadowOf(a.getBridge().getWebView());
    // The route is read only after half a second of main-looper time has passed, so navigation
    // posted to run later has already run.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    assertEquals("location.hash='#/qibla'", web.getLastEvaluatedJavascript());
    // A second intent on the already running activity must route again, so intent handling after
    // launch is covered as well as at creation.
    c.newIntent(new Intent().putExtra("screen", "quran"));
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    assertEquals("location.hash='#/quran'", web.getLastEvaluatedJavascript());
  }
}
