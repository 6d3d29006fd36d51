package com.galdeza.theater.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImageUtils {

    // The app cache directory with a trailing separator; callers put their files under "cacheImage/".
    public static String getCachePath() {
        File dir = CommonUtils.getContext().getCacheDir();
        // Runs on every call. mkdirs returns false when the directory already exists, and that
        // result is ignored.
        new File(dir, "cacheImage").mkdirs();
        return dir.getPath() + File.separator;
    }

    // Writes the bitmap as a JPEG under cacheImage/ and returns its path.
    public static String saveBitmapToFile(Bitmap bitmap) {
        // Named by millisecond; two saves in the same millisecond share one name, and the later
        // one overwrites.
        String path = getCachePath() + "cacheImage" + File.separator + "image_" + System.currentTimeMillis() + ".jpg";
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        } catch (IOException e) {
            // The path is still returned, so after a failure the file may be missing or partial.
            LogUtils.log("saveBitmapToFile: " + e);
        }
        return path;
    }

    // Draws the view as it is laid out into a JPEG file and returns its path.
    public static String saveViewToFile(View view) {
        // The view must already be laid out. A zero width or height makes createBitmap throw
        // IllegalArgumentException.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        String path = saveBitmapToFile(bitmap);
        // Recycled once written; the bitmap is not handed back to callers.
        bitmap.recycle();
        return path;
    }
}
