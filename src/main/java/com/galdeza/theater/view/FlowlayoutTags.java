/*
 * Lays out child views left to right in rows, wrapping when a row is full, and builds its own
 * children from a list of strings as rounded, clickable tags. setTags adds one TextView per
 * string. onMeasure measures the children and asks place for the total height without moving
 * anything. onLayout calls place again with the final width to position them. Both passes use the
 * same wrapping rule. The spacing field is the gap between tags and between rows, and it also sets
 * the tags' inner padding.
 */
package com.galdeza.theater.view;

import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galdeza.theater.util.DensityUtils;

import java.util.List;

/**
 * Tags laid out left to right, wrapping to a new line when a row is full.
 */
public class FlowlayoutTags extends ViewGroup {

    public interface OnTagClickListener {
        void onTagClick(String text);
    }

    private static final int TAG_COLOR = 0xFFF2F2F2;
    private static final int PRESSED_COLOR = 0xFFFFD6D7;

    /**
     * Pixels. It is the gap between tags in a row and between rows, the left and right padding
     * inside each tag, and, halved, that tag's top and bottom padding.
     */
    private int spacing = DensityUtils.dp2px(10);
    private boolean uncheckedColorAnimal = true;
    private OnTagClickListener listener;

    public FlowlayoutTags(Context context) {
        super(context);
    }

    public FlowlayoutTags(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnTagClickListener(OnTagClickListener listener) {
        this.listener = listener;
    }

    /** When on, a tapped tag flashes and fades back to its colour. */
    public void setTagsUncheckedColorAnimal(boolean animal) {
        uncheckedColorAnimal = animal;
    }

    /**
     * Appends rather than replaces: each call adds new tags after any existing children. Each
     * click handler captures its own TextView and string.
     */
    public void setTags(List<String> tags) {
        for (final String tag : tags) {
            final TextView view = new TextView(getContext());
            view.setText(tag);
            view.setTextSize(14);
            view.setTextColor(Color.parseColor("#333333"));
            view.setPadding(spacing, spacing / 2, spacing, spacing / 2);
            GradientDrawable background = new GradientDrawable();
            background.setColor(TAG_COLOR);
            background.setCornerRadius(DensityUtils.dp2px(15));
            view.setBackground(background);
            view.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (uncheckedColorAnimal) {
                        // Animates the background drawable's color property from PRESSED_COLOR
                        // back to TAG_COLOR over 300 ms. ArgbEvaluator blends the two ARGB values
                        // channel by channel, which plain integer interpolation would not.
                        ObjectAnimator.ofObject(view.getBackground(), "color", new ArgbEvaluator(), PRESSED_COLOR, TAG_COLOR).setDuration(300).start();
                    }
                    listener.onTagClick(tag);
                }
            });
            addView(view, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Children must be measured first, because place reads their measured sizes.
        measureChildren(widthMeasureSpec, heightMeasureSpec);
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // The width takes the full size offered. resolveSize caps the computed height under an
        // AT_MOST spec or replaces it under an EXACTLY one.
        setMeasuredDimension(width, resolveSize(place(width, false), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Only the width is needed here; place positions children relative to this view's own
        // padding.
        place(r - l, true);
    }

    /** Walks the children row by row, laying them out if asked; returns the height needed. */
    private int place(int width, boolean layout) {
        int maxRight = width - getPaddingRight();
        int x = getPaddingLeft();
        int y = getPaddingTop();
        int lineHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            int w = child.getMeasuredWidth();
            int h = child.getMeasuredHeight();
            // A tag wraps when it would pass the right padding edge, but not when it is first in
            // its row, so a tag wider than the row still gets a row of its own. Example: width
            // 300, no padding, spacing 10, tags 120 wide. The first sits at x 0 and the second at
            // 130, ending at 250. The third would end at 380, so it moves to x 0 one row lower.
            if (x > getPaddingLeft() && x + w > maxRight) {
                x = getPaddingLeft();
                // The next row starts below the tallest child of this row, plus the spacing.
                y += lineHeight + spacing;
                lineHeight = 0;
            }
            if (layout) {
                child.layout(x, y, x + w, y + h);
            }
            x += w + spacing;
            lineHeight = Math.max(lineHeight, h);
        }
        // With no visible children this is just the top and bottom padding.
        return y + lineHeight + getPaddingBottom();
    }
}
