/*
 * Replacement for net.bither.util.NativeUtil, Bither's JPEG compressor on a native libjpeg, which
 * cannot be had here: the same decoding and JPEG re-encoding done with Android's Bitmap API.
 */
package net.bither.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.FileOutputStream;
import java.io.IOException;

public class NativeUtil {

    /** Decodes the image at src and writes it to dst as a JPEG of the given quality (0-100). */
    public static void compressBitmap(String src, String dst, int quality) {
        Bitmap bitmap = getBitmapFromFile(src);
        if (bitmap != null) {
            saveJpeg(bitmap, dst, quality);
            bitmap.recycle();
        }
    }

    /** Re-encodes the image (a video's thumbnail) in place as a JPEG of the given quality. */
    public static void compressBitmapForthumb(String path, int quality) {
        compressBitmap(path, path, quality);
    }

    /** The decoded image, or null when the file is missing or not an image. */
    public static Bitmap getBitmapFromFile(String path) {
        return BitmapFactory.decodeFile(path);
    }

    private static void saveJpeg(Bitmap bitmap, String path, int quality) {
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
