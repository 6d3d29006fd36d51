/*
 * Turns an EditText into a row of count boxes, one character each; the text itself is still kept
 * and edited by the normal EditText machinery. apply sets the style and caps the text length at
 * the box count. onDraw paints each box, plus a digit or dot for each typed character.
 * onTextChanged calls the listener once the length equals the box count. The native background,
 * cursor and long-press menu are switched off so that only the boxes show.
 */
package com.galdeza.theater.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatEditText;
import android.text.InputFilter;
import android.text.InputType;
import android.util.AttributeSet;
import android.util.TypedValue;

/**
 * Code input drawn as a row of boxes, one digit each; the view is itself an EditText and takes the keyboard.
 */
public class SixPwdNewView extends AppCompatEditText {

    public interface OnTextFinishListener {
        void onTextFinish(String code);
    }

    /**
     * Number of boxes. It is also the maximum text length and the length that fires the listener.
     */
    private int count;
    private int bgColor;
    private int borderColor;
    /**
     * Pixels, converted from dp in apply.
     */
    private float borderWidth;
    private boolean showPwd = true;
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private OnTextFinishListener listener;

    public SixPwdNewView(Context context) {
        this(context, null);
    }

    public SixPwdNewView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackground(null);
        setCursorVisible(false);
        setLongClickable(false);
        setInputType(InputType.TYPE_CLASS_NUMBER);
        paint.setTextAlign(Paint.Align.CENTER);
        // Defaults: six transparent boxes with a 1 dp grey border and black 22 sp text.
        apply(Color.TRANSPARENT, 6, 1, Color.GRAY, Color.BLACK, 22);
    }

    /** Colours are resource ids, the border width is in dp and the text size in sp. */
    public void setStyle(int bgColorRes, int n, float borderWidth, int borderColorRes, int textColorRes, int textSize) {
        apply(ContextCompat.getColor(getContext(), bgColorRes), n, borderWidth,
                ContextCompat.getColor(getContext(), borderColorRes), ContextCompat.getColor(getContext(), textColorRes), textSize);
    }

    private void apply(int bg, int n, float border, int borderC, int textColor, int textSize) {
        bgColor = bg;
        count = n;
        // Example: 1 dp on a screen of density 3.0 becomes a 3 px stroke.
        borderWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, border, getResources().getDisplayMetrics());
        borderColor = borderC;
        setTextColor(textColor);
        setTextSize(textSize);
        // Replaces every input filter with a single one that caps the text at n characters.
        setFilters(new InputFilter[]{new InputFilter.LengthFilter(n)});
        invalidate();
    }

    /** false draws a dot instead of each digit. */
    public void setShowPwd(boolean showPwd) {
        this.showPwd = showPwd;
        invalidate();
    }

    public void setOnTextFinishListener(OnTextFinishListener listener) {
        this.listener = listener;
    }

    public void clearText() {
        setText("");
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        // Also runs from the TextView constructor, before the listener can be set.
        if (listener != null && text.length() == count) {
            listener.onTextFinish(text.toString());
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Each box gets an equal cell of the width; its side is 80% of the cell, but no more than
        // the height minus the stroke, so the border fits. Example: width 600, height 100, count
        // 6, border 3 gives cell 100, side min(80, 97) = 80, top 10, and a first box from 10 to
        // 90.
        float cell = (float) getWidth() / count;
        float side = Math.min(cell * 0.8f, getHeight() - borderWidth);
        float top = (getHeight() - side) / 2;
        String text = getText().toString();
        for (int i = 0; i < count; i++) {
            float left = cell * i + (cell - side) / 2;
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(bgColor);
            canvas.drawRect(left, top, left + side, top + side, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(borderWidth);
            paint.setColor(borderColor);
            canvas.drawRect(left, top, left + side, top + side, paint);
            if (i < text.length()) {
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(getCurrentTextColor());
                float cx = left + side / 2;
                if (showPwd) {
                    paint.setTextSize(getTextSize());
                    // drawText takes a baseline, so subtracting half of descent plus ascent moves
                    // the glyphs' center onto the view's middle.
                    canvas.drawText(text.substring(i, i + 1), cx, getHeight() / 2f - (paint.descent() + paint.ascent()) / 2, paint);
                } else {
                    // A dot with a radius of a quarter of the text size replaces the digit.
                    canvas.drawCircle(cx, getHeight() / 2f, getTextSize() / 4, paint);
                }
            }
        }
    }
}
