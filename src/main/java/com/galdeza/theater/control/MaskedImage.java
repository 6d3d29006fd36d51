/*
 * Draws an image view with part of it erased by a path. Subclasses build maskPath in updateMask,
 * which runs when the view's size changes. onDraw paints the image into an offscreen layer, then
 * draws the path with a CLEAR paint so the covered pixels turn transparent before the layer is
 * composited.
 */
package com.galdeza.theater.control;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

public abstract class MaskedImage extends AppCompatImageView {

    protected Paint maskPaint;
    protected Path maskPath;

    /**
     * Each constructor creates the anti-aliased paint before initPaint sets its CLEAR mode;
     * maskPath stays null until updateMask supplies one.
     */
    public MaskedImage(Context context) {
        super(context);
        maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        initPaint();
    }

    public MaskedImage(Context context, AttributeSet attrs) {
        super(context, attrs);
        maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        initPaint();
    }

    public MaskedImage(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        initPaint();
    }

    private void initPaint() {
        // CLEAR erases whatever the path covers, so maskPath marks the part to hide, not the part
        // to keep.
        maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldW, int oldH) {
        super.onSizeChanged(w, h, oldW, oldH);
        // The first layout reports oldW and oldH as 0, so any non-zero size builds the first mask
        // here.
        if (w != oldW || h != oldH) {
            updateMask(w, h);
        }

    }

    /**
     * Implementations set maskPath from the new size; leaving it null draws the image unmasked.
     */
    public abstract void updateMask(int w, int h);

    @Override
    protected void onDraw(Canvas canvas) {
        // The separate layer lets CLEAR erase only this view's pixels rather than what the parent
        // drew beneath it.
        int layer = canvas.saveLayerAlpha(0.0f, 0.0f, canvas.getWidth(), canvas.getHeight(), 255, Canvas.HAS_ALPHA_LAYER_SAVE_FLAG);
        super.onDraw(canvas);
        if (maskPath != null) {
            canvas.drawPath(maskPath, maskPaint);
        }
        canvas.restoreToCount(layer);
    }

}
