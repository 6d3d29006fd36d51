/*
 * Collects a title and items, then builds the sheet's views in code when show is called. builder
 * must run before setCancelable, setCanceledOnTouchOutside or show, since they use the dialog it
 * creates. Items live in three parallel lists filled together by addSheetItem, so index i in each
 * list is the same item. That index is also passed to the item's listener.
 */
package com.galdeza.theater.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galdeza.theater.util.DensityUtils;

import java.util.ArrayList;

/**
 * Bottom action sheet: an optional title, the added items, and a separate 取消 button.
 */
public class DialogBuilder {

    /**
     * Each constant carries the hex text colour used for its rows.
     */
    public enum DialogColor {
        Blue("#037BFF"), Red("#FD4A2E");

        private final String color;

        DialogColor(String color) {
            this.color = color;
        }
    }

    /** Both methods are called on a click; override either. */
    public static abstract class ActionSheetListener {
        /**
         * Empty defaults let a caller override just one method. Both run on every tap, onClick
         * first.
         */
        public void onClick(int which) {
        }

        public void onItemClick(int which) {
        }
    }

    private Context context;
    private Dialog dialog;
    private String title;
    /**
     * Only addSheetItem adds to these lists, one entry to each, which keeps their indexes in step.
     */
    private ArrayList<String> names = new ArrayList<>();
    private ArrayList<DialogColor> colors = new ArrayList<>();
    private ArrayList<ActionSheetListener> listeners = new ArrayList<>();

    public DialogBuilder(Context context) {
        this.context = context;
    }

    /**
     * Creates a new dialog. Items, title and listeners added before are kept.
     */
    public DialogBuilder builder() {
        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return this;
    }

    public DialogBuilder setTitle(String title) {
        this.title = title;
        return this;
    }

    public DialogBuilder setCancelable(boolean cancelable) {
        dialog.setCancelable(cancelable);
        return this;
    }

    public DialogBuilder setCanceledOnTouchOutside(boolean cancel) {
        dialog.setCanceledOnTouchOutside(cancel);
        return this;
    }

    public DialogBuilder addSheetItem(String name, DialogColor color, ActionSheetListener listener) {
        names.add(name);
        colors.add(color);
        listeners.add(listener);
        return this;
    }

    public void show() {
        int pad = DensityUtils.dp2px(10);
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(pad, 0, pad, pad);
        LinearLayout sheet = new LinearLayout(context);
        sheet.setOrientation(LinearLayout.VERTICAL);
        sheet.setBackground(panel());
        root.addView(sheet);
        // The title row is added only when the title is not empty, in smaller grey text.
        if (!TextUtils.isEmpty(title)) {
            TextView titleView = row(title, "#8F8F8F", 13);
            sheet.addView(titleView);
        }
        for (int i = 0; i < names.size(); i++) {
            // Adds a divider before every row except the first. For example, a title and two items
            // get two dividers.
            if (sheet.getChildCount() > 0) {
                View line = new View(context);
                line.setBackgroundColor(Color.parseColor("#E0E0E0"));
                sheet.addView(line, LinearLayout.LayoutParams.MATCH_PARENT, 1);
            }
            // A final copy of the loop index, read later by the click handler.
            final int which = i;
            TextView item = row(names.get(i), colors.get(i).color, 18);
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The sheet is dismissed before the listeners run, so it is gone by the time
                    // an action acts.
                    dialog.dismiss();
                    listeners.get(which).onClick(which);
                    listeners.get(which).onItemClick(which);
                }
            });
            sheet.addView(item);
        }
        // Cancel sits in its own rounded panel below the sheet, separated by a top margin of pad.
        TextView cancel = row("取消", DialogColor.Blue.color, 18);
        cancel.setBackground(panel());
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.topMargin = pad;
        root.addView(cancel, lp);

        dialog.setContentView(root);
        Window window = dialog.getWindow();
        // The transparent window background lets the rounded panels and root padding show instead
        // of the default dialog frame.
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setGravity(Gravity.BOTTOM);
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        dialog.show();
    }

    private TextView row(String text, String color, int sp) {
        TextView view = new TextView(context);
        view.setText(text);
        view.setTextColor(Color.parseColor(color));
        view.setTextSize(sp);
        view.setGravity(Gravity.CENTER);
        // Every row is at least 50 dp high.
        view.setMinHeight(DensityUtils.dp2px(50));
        return view;
    }

    /**
     * Each call returns a new drawable, since one drawable shared by two views would share its
     * state.
     */
    private GradientDrawable panel() {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(Color.WHITE);
        drawable.setCornerRadius(DensityUtils.dp2px(10));
        return drawable;
    }
}
