/*
 * Checks that ImageSaver's save decodes a base64 data URL and writes it as a MediaStore image
 * entry. The shadow content resolver records inserts, updates and deletes. Writes to the fixed uri
 * ".../1" land in a byte buffer, so each test can compare the bytes written and the rows changed.
 */
package cn.alsania.aiki;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.provider.MediaStore.MediaColumns;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class ImageSaverPluginTest extends BridgeTest {
  /**
   * The uri that the tests expect the first insert to return; catchWhatIsWritten routes writes to
   * it into the buffer.
   */
  private final Uri uri = Uri.parse(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/1");
  private final ByteArrayOutputStream written = new ByteArrayOutputStream();
  private ShadowContentResolver resolver;

  @Before public void catchWhatIsWritten() {
    resolver = shadowOf(controller.get().getContentResolver());
    resolver.registerOutputStream(uri, written);
  }

  private String save(String dataUrl, String fileName) throws Exception {
    return call("ImageSaver", "save", new JSONObject().put("dataUrl", dataUrl).put("fileName", fileName));
  }

  @Test public void saveWritesAPendingGalleryEntryUnderACleanName() throws Exception {
    // "AAEC/w==" is the base64 of the bytes 0, 1, 2, 255. In the name "a/b?", the '/' and '?'
    // become '_', and ".png" is added from the image/png type.
    JSONObject result = answer(save("data:image/png;base64,AAEC/w==", "a/b?")).getJSONObject("data");
    assertEquals(uri.toString(), result.getString("uri"));
    assertEquals("a_b_.png", result.getString("fileName"));
    assertArrayEquals(new byte[] {0, 1, 2, (byte) 255}, written.toByteArray());
    ContentValues inserted = resolver.getInsertStatements().get(0).getContentValues();
    assertEquals("a_b_.png", inserted.getAsString(MediaColumns.DISPLAY_NAME));
    assertEquals("image/png", inserted.getAsString(MediaColumns.MIME_TYPE));
    assertEquals("Pictures/AI明月", inserted.getAsString(MediaColumns.RELATIVE_PATH));
    // The entry is inserted with IS_PENDING set to 1, and the first update sets it back to 0 once
    // the bytes are written.
    assertEquals(1, (int) inserted.getAsInteger(MediaColumns.IS_PENDING));
    assertEquals(0, (int) resolver.getUpdateStatements().get(0).getContentValues().getAsInteger(MediaColumns.IS_PENDING));
  }

  @Test public void aNameWithAnImageExtensionIsKept() throws Exception {
    // The given name and its extension are kept as typed, even though the data is webp.
    assertEquals("Photo.JPG", answer(save("data:image/webp;base64,AAEC", "Photo.JPG")).getJSONObject("data").getString("fileName"));
  }

  @Test public void undecodableDataIsRejected() throws Exception {
    // A single base64 character cannot be decoded. Only the message prefix is checked, since the
    // rest carries the exception text.
    assertTrue(error(save("data:image/png;base64,A", "x")).startsWith("保存图片失败："));
  }

  @Test public void aFailedWriteDeletesThePendingEntry() throws Exception {
    // Replaces the buffer for the same uri with a stream whose every write throws.
    resolver.registerOutputStream(uri, new OutputStream() {
      @Override public void write(int b) throws IOException { throw new IOException("full"); }
    });
    assertTrue(error(save("data:image/png;base64,AAEC", "x")).startsWith("保存图片失败："));
    // After the failed write, the pending entry's uri is deleted.
    assertEquals(uri, resolver.getDeletedUris().get(0));
  }

  @Test public void androidNineKeepsAnEarlierImageOfTheSameName() throws Exception {
    int sdk = Build.VERSION.SDK_INT;
    // Pretends to run on API P. The finally block restores the real level so that later tests are
    // unaffected.
    ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.P);
    try {
      String first = answer(save("data:image/png;base64,AAEC", "same.png")).getJSONObject("data").getString("uri");
      // At this level, two saves with the same name must give two different uris.
      assertNotEquals(first, answer(save("data:image/png;base64,AAEC", "same.png")).getJSONObject("data").getString("uri"));
    } finally {
      ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
    }
  }
}
