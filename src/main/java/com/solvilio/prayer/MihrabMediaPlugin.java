/*
 * Forwards load, play, pause, seek and stop from the page to ListenService's static controls, and
 * resolves each call with a snapshot of its state. load gathers the play queue and can write
 * base64 audio into a cache file whose path takes the place of the url. It then hands the queue
 * and track to the service before starting it.
 */
package com.solvilio.prayer;

import android.content.Intent;
import android.util.Base64;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

// All transport state lives once, in ListenService.
@CapacitorPlugin(name = "MihrabMedia")
public final class MihrabMediaPlugin extends Plugin {

    private JSObject state() {
        JSObject out = new JSObject();
        out.put("playing", ListenService.playing());
        // ListenService reports milliseconds, and dividing by 1000.0 gives fractional seconds, so
        // 90500 becomes 90.5.
        out.put("position", ListenService.position() / 1000.0);
        out.put("duration", ListenService.duration() / 1000.0);
        out.put("ready", ListenService.ready());
        out.put("title", ListenService.titleNow());
        return out;
    }

    @PluginMethod
    public void load(PluginCall call) {
        String url = call.getString("url");
        String bytes = call.getString("base64");
        String cacheName = call.getString("cacheName", "");
        // Caching needs both a non-empty base64 and a non-empty cacheName. If the write fails, the
        // passed url is kept, and the call is rejected only when that url is missing too.
        if (bytes != null && !bytes.isEmpty() && cacheName != null && !cacheName.isEmpty()) {
            String cached = writeCache(bytes, cacheName);
            if (cached != null) url = cached;
        }
        if (url == null || url.isEmpty()) {
            call.reject("Missing url");
            return;
        }
        String title = call.getString("title", "تلاوة");
        String subtitle = call.getString("subtitle", "");
        double seconds = call.getDouble("position", 0.0);
        List<String> urls = new ArrayList<>();
        List<String> titles = new ArrayList<>();
        // The queue arrives as a JSON string; an array is accepted as a fallback.
        String passed = call.getString("queue");
        if (passed != null && !passed.isEmpty()) {
            try {
                JSONArray queue = new JSONArray(passed);
                for (int i = 0; i < queue.length(); i++) {
                    JSONObject item = queue.optJSONObject(i);
                    // Non-object entries are skipped, so urls and titles always grow together and
                    // stay index-aligned. A missing url or title becomes an empty string.
                    if (item == null) continue;
                    urls.add(item.optString("url", ""));
                    titles.add(item.optString("title", ""));
                }
            } catch (Exception e) {
                // A malformed string keeps any items parsed before the error. Only when none were
                // parsed is the array form tried below.
                Log.w("Mihrab", "bad queue payload", e);
            }
        }
        if (urls.isEmpty()) {
            JSArray queue = call.getArray("queue");
            if (queue != null) {
                for (int i = 0; i < queue.length(); i++) {
                    try {
                        JSONObject entry = queue.getJSONObject(i);
                        urls.add(entry.optString("url", ""));
                        titles.add(entry.optString("title", ""));
                    } catch (Exception ignored) {
                    }
                }
            }
        }
        // index falls back to -1 when absent.
        int index = call.getInt("index", -1);
        // An empty queue is still passed on, as zero-length arrays.
        ListenService.setQueue(getContext(), urls.toArray(new String[0]), titles.toArray(new String[0]), index);
        // Negative positions clamp to 0, and seconds become whole milliseconds, so 12.34 becomes
        // 12340.
        ListenService.load(getContext(), url, title, subtitle, (int) (Math.max(0.0, seconds) * 1000));
        getContext().startService(new Intent(getContext(), ListenService.class));
        call.resolve(state());
    }

    // Writes the page's base64 audio to the cache so the service can play it from a path.
    private String writeCache(String bytes, String name) {
        try {
            File dir = new File(getContext().getCacheDir(), "surahs");
            if (!dir.exists() && !dir.mkdirs()) return null;
            File file = new File(dir, name.replaceAll("[^A-Za-z0-9_.-]", "_") + ".mp3");
            if (file.exists() && file.length() > 0) return file.getAbsolutePath();
            byte[] data = Base64.decode(bytes, Base64.DEFAULT);
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(data);
            } catch (Exception e) {
                // A partial file would pass for a cached track on the next load.
                file.delete();
                throw e;
            }
            return file.getAbsolutePath();
        } catch (Exception e) {
            return null;
        }
    }

    @PluginMethod
    public void play(PluginCall call) {
        ListenService.play(getContext());
        // A foreground start is used only when the service reports a player; otherwise it is
        // started as a plain service.
        if (ListenService.hasPlayer()) {
            ContextCompat.startForegroundService(
                getContext(), new Intent(getContext(), ListenService.class));
        } else {
            getContext().startService(new Intent(getContext(), ListenService.class));
        }
        call.resolve(state());
    }

    @PluginMethod
    public void pause(PluginCall call) {
        ListenService.pause(getContext());
        call.resolve(state());
    }

    @PluginMethod
    public void seek(PluginCall call) {
        double seconds = call.getDouble("seconds", 0.0);
        // Negative seconds clamp to 0 before conversion to milliseconds.
        ListenService.seekTo((int) (Math.max(0.0, seconds) * 1000));
        call.resolve(state());
    }

    @PluginMethod
    public void stop(PluginCall call) {
        ListenService.stop(getContext());
        call.resolve(state());
    }

    @PluginMethod
    public void state(PluginCall call) {
        call.resolve(state());
    }
}
