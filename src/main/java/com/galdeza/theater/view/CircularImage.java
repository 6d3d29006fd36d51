/*
 * Gives MaskedImage a mask path that covers the view outside a centred circle, so the image shows
 * as round.
 */
package com.galdeza.theater.view;

import android.content.Context;
import android.graphics.Path;
import android.util.AttributeSet;

import com.galdeza.theater.control.MaskedImage;

/**
 * Round image: the mask covers everything outside the centred circle.
 */
public class CircularImage extends MaskedImage {

    public CircularImage(Context context) {
        super(context);
    }

    public CircularImage(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CircularImage(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void updateMask(int w, int h) {
        // The path is rebuilt on each size change, since the circle depends on w and h.
        maskPath = new Path();
        // With EVEN_ODD the circle inside the rectangle becomes a hole, so the filled area is the
        // rectangle minus the circle. For example, in a 200x100 view the circle has centre
        // (100,50) and radius 50, and the left and right strips are covered.
        maskPath.setFillType(Path.FillType.EVEN_ODD);
        maskPath.addRect(0, 0, w, h, Path.Direction.CW);
        maskPath.addCircle(w / 2f, h / 2f, Math.min(w, h) / 2f, Path.Direction.CW);
    }
}
