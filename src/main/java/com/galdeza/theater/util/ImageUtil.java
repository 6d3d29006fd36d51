package com.galdeza.theater.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

public class ImageUtil {

    // Draws the view as it is laid out into a JPEG file and returns its path.
    public static String saveViewToFile(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        String path = ImageUtils.saveBitmapToFile(bitmap);
        bitmap.recycle();
        return path;
    }
}
