/*
 * Takes PNG images the page sends as base64 and either shares them through the system chooser or
 * saves them to the user's pictures. Sharing first writes a copy into the cache's share folder,
 * because FileProvider hands out content URIs only for files. Saving decodes before touching
 * storage, so bad data is rejected early, and it picks MediaStore or an app-specific folder by API
 * level. Both paths reduce filenames to letters, digits, '_', '.' and '-'.
 */
package com.solvilio.prayer;

import android.content.ContentValues;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;

import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

// Shares and saves PNG images the page hands over as base64.
@CapacitorPlugin(name = "MihrabShare")
public final class MihrabSharePlugin extends Plugin {

    @PluginMethod
    public void share(PluginCall call) {
        String bytes = call.getString("base64");
        String name = call.getString("filename", "mihrab.png");
        if (bytes == null || bytes.isEmpty()) {
            call.reject("Missing image");
            return;
        }
        try {
            File dir = new File(getContext().getCacheDir(), "share");
            if (!dir.exists() && !dir.mkdirs()) {
                call.reject("Could not prepare image");
                return;
            }
            // Cleaned rather than rejected: a bad name is not worth losing the share for.
            File file = new File(dir, name == null ? "mihrab.png" : name.replaceAll("[^A-Za-z0-9_.-]", "_"));
            // A file with the same name is overwritten, not appended to.
            try (FileOutputStream out = new FileOutputStream(file)) {
                // Bad base64 throws IllegalArgumentException, which is reported by the catch below
                // as a share failure.
                out.write(Base64.decode(bytes, Base64.DEFAULT));
            }
            // The authority is the package name plus ".fileprovider".
            Uri uri = FileProvider.getUriForFile(getContext(), getContext().getPackageName() + ".fileprovider", file);
            // The read grant lets whichever app the user picks open the URI.
            Intent send = new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // NEW_TASK lets the chooser start from a context that may not be an activity.
            Intent chooser = Intent.createChooser(send, "مشاركة الآية").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(chooser);
            // Resolves once the chooser opens, not when the user finishes sharing.
            call.resolve();
        } catch (Exception e) {
            call.reject("Could not share image");
        }
    }

    // Saves to Pictures/Mihrab through MediaStore on 10 and above, otherwise
    // to the app's own pictures folder.
    @PluginMethod
    public void save(PluginCall call) {
        String encoded = call.getString("base64");
        String name = call.getString("filename", "mihrab.png");
        if (encoded == null || encoded.isEmpty()) {
            call.reject("Missing image");
            return;
        }
        byte[] data;
        try {
            // Decoding happens before any storage work, so bad input never creates a file or row.
            data = Base64.decode(encoded, Base64.DEFAULT);
        } catch (Exception e) {
            call.reject("Bad image data");
            return;
        }
        // Keep only safe filename characters.
        String safe = name == null ? "mihrab.png" : name.replaceAll("[^A-Za-z0-9_.-]", "_");
        // Names such as "my verse.png" are saved as "my_verse.png". On API 29 and above the image
        // goes through MediaStore.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            Uri row = null;
            try {
                ContentValues values = new ContentValues();
                values.put(MediaStore.Images.Media.DISPLAY_NAME, safe);
                values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
                values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/Mihrab");
                // insert returns null when no row can be created, and that is reported as a failed
                // save.
                row = getContext().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                if (row == null) {
                    call.reject("Could not save image");
                    return;
                }
                // openOutputStream can return null, which is checked before writing.
                try (OutputStream out = getContext().getContentResolver().openOutputStream(row)) {
                    if (out == null) { call.reject("Could not save image"); return; }
                    out.write(data);
                }
                JSObject result = new JSObject();
                result.put("saved", true);
                call.resolve(result);
            } catch (Exception e) {
                // A half-written row is a zero-byte file in the gallery.
                if (row != null) try { getContext().getContentResolver().delete(row, null, null); } catch (Exception ignored) {}
                call.reject("Could not save image");
            }
            // Returning here keeps API 29 and above from also running the file path below.
            return;
        }
        try {
            File dir = new File(getContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES), "Mihrab");
            if (!dir.exists() && !dir.mkdirs()) {
                call.reject("Could not save image");
                return;
            }
            File file = new File(dir, safe);
            // A same-named image in the folder is overwritten.
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(data);
            }
            // Without this the file exists and the gallery never sees it.
            MediaScannerConnection.scanFile(getContext(), new String[] { file.getAbsolutePath() }, new String[] { "image/png" }, null);
            JSObject result = new JSObject();
            result.put("saved", true);
            // "folder" carries the saved file's absolute path.
            result.put("folder", file.getAbsolutePath());
            call.resolve(result);
        } catch (Exception e) {
            call.reject("Could not save image");
        }
    }
}
