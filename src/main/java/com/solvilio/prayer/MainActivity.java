/*
 * Hosts the bridge web view that runs the app's interface, registering the native plugins before
 * the bridge is built. Once created, it lets media start without a gesture, keeps content inside
 * the system bars, and turns any launch intent carrying a "screen" extra into a hash route.
 * Hardware back goes first to the page's window.MihrabBack, and only when that does not answer
 * true does the default back behaviour run.
 */
package com.solvilio.prayer;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.webkit.WebView;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(final Bundle saved) {
        // Registered before super.onCreate, which creates the bridge that loads these plugins.
        registerPlugin(MihrabAlarmPlugin.class);
        registerPlugin(MihrabCompassPlugin.class);
        registerPlugin(MihrabMediaPlugin.class);
        registerPlugin(MihrabSharePlugin.class);
        registerPlugin(MihrabPlacePlugin.class);
        registerPlugin(MihrabWidgetPlugin.class);
        super.onCreate(saved);
        // prayer audio may start unattended
        getBridge().getWebView().getSettings().setMediaPlaybackRequiresUserGesture(false);

        // keep the content inside the system bars
        if (Build.VERSION.SDK_INT >= 30) {
            getWindow().setDecorFitsSystemWindows(true);
        } else {
            getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        }

        // a launch with a destination — e.g. from a widget or a notification —
        // opens exactly there instead of landing on the home screen
        deepLink(getIntent());

        // Hardware back must close overlays (sheets, pickers, drill-downs)
        // before it exits the app — Android otherwise goes straight to "close".
        getOnBackPressedDispatcher().addCallback(
            this,
            new androidx.activity.OnBackPressedCallback(true) {
                @Override
                public void handleOnBackPressed() {
                    final WebView web = getBridge() == null ? null : getBridge().getWebView();
                    if (web == null) {
                        fallThrough();
                        return;
                    }
                    // The answer arrives asynchronously as JSON text; when the page has no
                    // MihrabBack the expression yields false.
                    web.evaluateJavascript(
                        "(window.MihrabBack ? window.MihrabBack() : false)",
                        value -> {
                            final boolean handled = value != null && value.contains("true");
                            if (!handled) fallThrough();
                        }
                    );
                }

                private void fallThrough() {
                    // This callback is switched off so the dispatcher reaches the default handler,
                    // then switched back on so the next press goes to the page again.
                    setEnabled(false);
                    getOnBackPressedDispatcher().onBackPressed();
                    setEnabled(true);
                }
            }
        );
    }

    @Override
    protected void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);
        // An intent delivered to the running activity takes the same route as a launch.
        deepLink(intent);
    }

    /** Route to the screen named in the intent's extras, once the web view is up. */
    private void deepLink(final Intent intent) {
        if (intent == null) return;
        final String screen = intent.getStringExtra("screen");
        if (screen == null || screen.isEmpty()) return;
        // consumed, so a redelivered intent does not navigate again
        intent.removeExtra("screen");
        // the bridge's routes are hash paths; give it a beat to boot on a cold launch
        final String js = "location.hash='#/" + screen.replace("'", "") + "'";
        final WebView web = getBridge() == null ? null : getBridge().getWebView();
        // Without a web view the extra has already been removed, so the link is simply dropped.
        if (web != null) web.postDelayed(
            new Runnable() {
                @Override
                public void run() {
                    web.evaluateJavascript(js, null);
                }
            },
            450
        );
    }
}
