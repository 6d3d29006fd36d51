/*
 * Builds a popup with up to two text options for the home list style and reports the chosen one as
 * a byte flag: option i has the value 1 << i. create assembles the content view and hands it to
 * the private constructor, which makes the window focusable and closable by an outside touch.
 */
package com.galdeza.theater.view;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.galdeza.theater.util.DensityUtils;

/**
 * Drop-down chooser of the home list style: 1 is the normal list, 2 the big-picture list.
 */
public class FontSizePopupWindow extends PopupWindow {

    public interface OnSizeSelectedListener {
        void onSizeSelected(byte size);
    }

    private FontSizePopupWindow(View content) {
        super(content, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        // On older platform versions, a PopupWindow without a background drawable does not close
        // on outside touches.
        setBackgroundDrawable(new GradientDrawable());
        setOutsideTouchable(true);
    }

    /** optionsMask holds the sizes offered (1 | 2); the one matching isBigList is highlighted. */
    public static FontSizePopupWindow create(Activity activity, byte optionsMask, final OnSizeSelectedListener listener, boolean isBigList) {
        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.WHITE);
        background.setCornerRadius(DensityUtils.dp2px(6));
        content.setBackground(background);
        String[] names = {"普通列表", "大图列表"};
        for (int i = 0; i < names.length; i++) {
            final byte size = (byte) (1 << i);
            // Example: optionsMask 3 shows both rows, 2 shows only the big-picture row, and 0
            // leaves the popup empty.
            if ((optionsMask & size) == 0) {
                continue;
            }
            TextView item = new TextView(activity);
            item.setText(names[i]);
            item.setTextSize(14);
            item.setGravity(Gravity.CENTER);
            // Red marks the current style: flag 2 is highlighted when isBigList is true, and flag
            // 1 when it is false.
            item.setTextColor((size == 2) == isBigList ? Color.parseColor("#E8383D") : Color.parseColor("#333333"));
            item.setPadding(DensityUtils.dp2px(20), DensityUtils.dp2px(10), DensityUtils.dp2px(20), DensityUtils.dp2px(10));
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The popup is not dismissed here; the listener receives only the flag.
                    listener.onSizeSelected(size);
                }
            });
            content.addView(item);
        }
        return new FontSizePopupWindow(content);
    }
}
