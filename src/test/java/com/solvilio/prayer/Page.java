package com.solvilio.prayer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import com.getcapacitor.MessageHandler;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/** Plays the web page in tests: launches MainActivity and calls its plugins through the bridge. */
final class Page {
  static final String ASK = "android.content.pm.action.REQUEST_PERMISSIONS";
  final Application app = RuntimeEnvironment.getApplication();
  final ActivityController<MainActivity> screen;
  final ShadowWebView web;
  int callbacks;

  Page() {
    PackageInfo webView = new PackageInfo();
    webView.packageName = "com.google.android.webview";
    webView.versionName = "120.0";
    ShadowWebView.setCurrentWebViewPackage(webView);
    screen = Robolectric.buildActivity(MainActivity.class).setup();
    web = shadowOf(screen.get().getBridge().getWebView());
  }

  /** The page's postMessage; returns the bridge's answer to this call, or null while it is held. */
  JSONObject call(String plugin, String method, String options) throws Exception {
    String id = String.valueOf(++callbacks);
    ((MessageHandler) web.getJavascriptInterface("androidBridge")).postMessage(new JSONObject()
        .put("callbackId", id).put("pluginId", plugin).put("methodName", method)
        .put("options", new JSONObject(options)).toString());
    return answer(id);
  }

  /** The last answer the bridge ran in the page, if it is for callback id. */
  JSONObject answer(String id) throws Exception {
    idle();
    String js = web.getLastEvaluatedJavascript();
    if (js == null || !js.startsWith("window.Capacitor.fromNative(")) return null;
    JSONObject a = new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
    return id.equals(a.optString("callbackId")) ? a : null;
  }

  /** The message of a rejected call's answer. */
  static String error(JSONObject answer) throws Exception {
    return answer.getJSONObject("error").getString("message");
  }

  /** Answers the permission dialog the bridge opened with the permissions the app now holds. */
  void answerPermissions() throws Exception {
    Intent ask = shadowOf(app).getNextStartedActivity();
    String[] names = ask.getStringArrayExtra(ASK.replace("action", "extra") + "_NAMES");
    int[] results = new int[names.length];
    for (int k = 0; k < results.length; k++) results[k] = app.checkSelfPermission(names[k]);
    shadowOf((Activity) screen.get()).receiveResult(ask, Activity.RESULT_OK, new Intent()
        .putExtra(ASK.replace("action", "extra") + "_NAMES", names)
        .putExtra(ASK.replace("action", "extra") + "_RESULTS", results));
    idle();
  }

  static void idle() {
    for (int round = 0; round < 3; round++) {
      shadowOf(Looper.getMainLooper()).idle();
      for (Looper l : ShadowLooper.getAllLoopers()) {
        if (l != Looper.getMainLooper() && l.getThread().isAlive()) shadowOf(l).idle();
      }
    }
  }
}
