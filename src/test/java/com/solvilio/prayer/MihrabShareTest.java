/*
 * Exercises the MihrabShare plugin. share decodes base64 image data into the cache's share
 * directory under a cleaned file name and hands it out through a FileProvider URI inside a
 * chooser. save writes the same bytes through MediaStore under Pictures/Mihrab. Missing data and
 * undecodable data are rejected with messages.
 */
package com.solvilio.prayer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MihrabShareTest {
  /**
   * Four bytes that begin a PNG signature, encoded as base64.
   */
  static final String PNG = Base64.encodeToString(new byte[] {(byte) 0x89, 'P', 'N', 'G'}, Base64.NO_WRAP);

  @Test
  public void sharesThroughChooserAndSavesToPicturesWithCleanNames() throws Exception {
    Page page = new Page();
    assertEquals("Missing image", Page.error(page.call("MihrabShare", "share", "{}")));
    // Slashes, spaces and '#' become underscores while dots are kept, so "../my verse#1.png" turns
    // into ".._my_verse_1.png" inside cache/share.
    assertTrue(page.call("MihrabShare", "share", "{\"base64\":\"" + PNG + "\",\"filename\":\"../my verse#1.png\"}").getBoolean("success"));
    Intent chooser = shadowOf(page.app).getNextStartedActivity();
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals("image/png", send.getType());
    Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
    // The stream is handed out through the app's FileProvider authority.
    assertEquals("com.solvilio.prayer.fileprovider", stream.getAuthority());
    File file = new File(page.app.getCacheDir(), "share/.._my_verse_1.png");
    assertArrayEquals(Base64.decode(PNG, Base64.DEFAULT), Files.readAllBytes(file.toPath()));

    assertEquals("Missing image", Page.error(page.call("MihrabShare", "save", "{}")));
    // A lone base64 character cannot be decoded, so the call is rejected.
    assertEquals("Bad image data", Page.error(page.call("MihrabShare", "save", "{\"base64\":\"A\"}")));
    ByteArrayOutputStream saved = new ByteArrayOutputStream();
    // Captures whatever is written to the first inserted MediaStore row.
    shadowOf(page.app.getContentResolver()).registerOutputStream(
        ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1), saved);
    assertTrue(page.call("MihrabShare", "save", "{\"base64\":\"" + PNG + "\",\"filename\":\"آية 1.png\"}")
        .getJSONObject("data").getBoolean("saved"));
    ContentValues row = shadowOf(page.app.getContentResolver()).getInsertStatements().get(0).getContentValues();
    assertEquals("Pictures/Mihrab", row.getAsString(MediaStore.Images.Media.RELATIVE_PATH));
    // The three Arabic letters and the space each become one underscore, which gives four
    // underscores before "1.png".
    assertEquals("____1.png", row.getAsString(MediaStore.Images.Media.DISPLAY_NAME));
    assertArrayEquals(Base64.decode(PNG, Base64.DEFAULT), saved.toByteArray());
  }
}
