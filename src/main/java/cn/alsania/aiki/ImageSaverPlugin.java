/*
 * Decodes an image data URL sent from the web layer and saves it as a picture in a subfolder of
 * the shared Pictures directory. It answers with the saved URI and the final file name. On Android
 * 10 (Q) and later it creates a pending MediaStore entry, writes the bytes into it, then clears
 * the pending flag. On older versions it writes a file directly and asks the media scanner to
 * index it. Any exception along either path becomes a rejection of the call.
 */
package cn.alsania.aiki;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

@CapacitorPlugin(name = "ImageSaver")
public class ImageSaverPlugin extends Plugin {
  @PluginMethod
  public void save(PluginCall call) {
    String dataUrl = call.getString("dataUrl", "");
    String requestedName = call.getString("fileName", "AI明月-角色图片.jpg");
    // The input must carry a "data:image/" prefix and a comma between header and payload, or it is
    // rejected before any decoding.
    if (dataUrl == null || !dataUrl.startsWith("data:image/") || !dataUrl.contains(",")) {
      call.reject("图片数据无效");
      return;
    }
    try {
      int comma = dataUrl.indexOf(',');
      // For "data:image/png;base64,AAAA", substring(5, comma) gives "image/png;base64", and the
      // split keeps "image/png". The payload after the comma is always Base64-decoded.
      String mime = dataUrl.substring(5, comma).split(";", 2)[0];
      byte[] bytes = Base64.decode(dataUrl.substring(comma + 1), Base64.DEFAULT);
      // Any MIME type other than png or webp falls back to ".jpg". The extension is only used when
      // the name lacks one.
      String extension = mime.contains("png") ? ".png" : mime.contains("webp") ? ".webp" : ".jpg";
      // Each forbidden file-name character becomes an underscore, so "a/b:c" turns into "a_b_c".
      String fileName = (requestedName == null ? "AI明月-角色图片" : requestedName).replaceAll("[\\\\/:*?\"<>|]", "_");
      // The check ignores case, so "Pic.PNG" is kept as is, while "pic" with a PNG payload becomes
      // "pic.png".
      if (!fileName.toLowerCase().matches(".*\\.(jpg|jpeg|png|webp)$")) fileName += extension;

      Uri savedUri;
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        ContentResolver resolver = getContext().getContentResolver();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mime);
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/AI明月");
        // The entry stays pending while bytes are written, and is flipped to 0 only after a
        // successful write.
        values.put(MediaStore.MediaColumns.IS_PENDING, 1);
        savedUri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        if (savedUri == null) throw new IllegalStateException("系统相册拒绝创建文件");
        try (OutputStream output = resolver.openOutputStream(savedUri)) {
          if (output == null) throw new IllegalStateException("无法写入系统相册");
          output.write(bytes);
        } catch (Exception error) {
          // A failed write leaves no empty pending entry behind.
          resolver.delete(savedUri, null, null);
          // Rethrown so the outer catch rejects the call.
          throw error;
        }
        // Clearing makes the update carry only the pending flag, not the earlier columns again.
        values.clear();
        values.put(MediaStore.MediaColumns.IS_PENDING, 0);
        resolver.update(savedUri, values, null, null);
      } else {
        File directory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "AI明月");
        // The exists check comes first because mkdirs returns false for a directory that is
        // already there.
        if (!directory.exists() && !directory.mkdirs()) throw new IllegalStateException("无法创建图片目录");
        File target = new File(directory, fileName);
        // As the newer MediaStore path does, a taken name gets a number, so "a.png" becomes "a (1).png".
        for (int copy = 1; target.exists(); copy++) target = new File(directory, fileName.replaceFirst("(\\.[^.]*)$", " (" + copy + ")$1"));
        try (FileOutputStream output = new FileOutputStream(target)) { output.write(bytes); }
        // The scan callback is null, so the call resolves without waiting for indexing.
        MediaScannerConnection.scanFile(getContext(), new String[]{target.getAbsolutePath()}, new String[]{mime}, null);
        savedUri = Uri.fromFile(target);
      }
      JSObject result = new JSObject();
      result.put("uri", savedUri.toString());
      result.put("fileName", fileName);
      call.resolve(result);
    } catch (Exception error) {
      call.reject("保存图片失败：" + error.getMessage(), error);
    }
  }
}
