/*
 * Builds its whole layout in code: a bar with cancel and confirm buttons above a DatePicker capped
 * at the current time. The popup is shown full width at the bottom of the window. Confirm formats
 * the picked date, passes it to the listener set by setDateListener, and dismisses; cancel or a
 * touch outside only dismisses. setDateListener must be called before confirm is tapped, because
 * the confirm handler calls the listener directly.
 */
package com.galdeza.theater.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.galdeza.theater.util.DensityUtils;

import java.util.Locale;

/**
 * Birthday picker sliding up from the bottom; 确定 reports the date as "yyyy-MM-dd".
 */
public class BirthPickerPopup extends PopupWindow {

    public interface OnDateSelectedListener {
        void onDateSelected(String date);
    }

    private DatePicker datePicker;
    private OnDateSelectedListener listener;

    public BirthPickerPopup(Context context) {
        super(context);
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setBackgroundColor(Color.WHITE);
        LinearLayout bar = new LinearLayout(context);
        TextView cancel = button(context, "取消");
        TextView ok = button(context, "确定");
        View space = new View(context);
        bar.addView(cancel);
        // A zero-width view with weight 1 takes all spare width, pushing confirm to the right
        // edge.
        bar.addView(space, new LinearLayout.LayoutParams(0, 1, 1));
        bar.addView(ok);
        content.addView(bar);
        datePicker = new DatePicker(context);
        // Dates after the moment the popup is built cannot be picked.
        datePicker.setMaxDate(System.currentTimeMillis());
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.CENTER_HORIZONTAL;
        content.addView(datePicker, lp);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getMonth is zero-based, hence the +1, so month index 0 becomes "01". The %02d
                // fields pad with zeros, so day 5 shows as "05".
                listener.onDateSelected(String.format(Locale.US, "%04d-%02d-%02d",
                        datePicker.getYear(), datePicker.getMonth() + 1, datePicker.getDayOfMonth()));
                dismiss();
            }
        });
        setContentView(content);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // Focusable with outside touches on, so a tap outside or the back key closes it. The
        // non-null background lets outside touches dismiss the popup on older platform versions.
        setFocusable(true);
        setOutsideTouchable(true);
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    public void setDateListener(OnDateSelectedListener listener) {
        this.listener = listener;
    }

    public void showAtBottom(View anchor) {
        // The anchor only supplies the window token; the position comes from bottom gravity with
        // no offset.
        showAtLocation(anchor, Gravity.BOTTOM, 0, 0);
    }

    private static TextView button(Context context, String text) {
        TextView view = new TextView(context);
        view.setText(text);
        view.setTextSize(16);
        view.setTextColor(Color.parseColor("#E8383D"));
        // 15 dp padding on every side enlarges the touch target around the short labels.
        int pad = DensityUtils.dp2px(15);
        view.setPadding(pad, pad, pad, pad);
        return view;
    }
}
