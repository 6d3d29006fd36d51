/*
 * Shows gift rows in a vertical LinearLayout, at most MAX_SHOWN at a time, each sliding in from
 * the left, staying SHOW_MILLIS, then fading out and being removed. show queues a gift, and next
 * moves gifts from the queue into the container while it has room. Each removal calls next again,
 * so waiting gifts enter as earlier rows leave. Views, timers and fades run on the main thread, so
 * show belongs there too. activity and container must be set before the first show, and clear
 * drops them along with the queue and the timers.
 */
package com.galdeza.theater.view.gift;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.galdeza.theater.util.DensityUtils;

import java.util.LinkedList;

/**
 * Shows gifts as rows sliding into a container, each removed after a few seconds; gifts beyond
 * MAX_SHOWN wait in a queue. The static methods drive the fullscreen player's instance.
 */
public class GiftAnimationManager {

    private static final int MAX_SHOWN = 3;
    private static final long SHOW_MILLIS = 3000;
    /**
     * The instance the static methods drive; other screens can build their own through the public
     * constructor.
     */
    private static final GiftAnimationManager FULLSCREEN = new GiftAnimationManager();

    public Activity activity;
    public LinearLayout container;
    /**
     * Gifts waiting for a free row, in arrival order.
     */
    private final LinkedList<GiftMessage> queue = new LinkedList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());

    public static void setActivity(Activity activity) {
        FULLSCREEN.activity = activity;
    }

    public static void setContainer(LinearLayout container) {
        FULLSCREEN.container = container;
    }

    public static void showGift(GiftMessage gift) {
        FULLSCREEN.show(gift);
    }

    public void show(GiftMessage gift) {
        queue.add(gift);
        next();
    }

    /** Drops the queue and the pending removals, and forgets the activity and container. */
    public void clear() {
        // A null token removes every pending timer on this handler, so rows still waiting out
        // SHOW_MILLIS are not faded; those rows stay in their container.
        handler.removeCallbacksAndMessages(null);
        queue.clear();
        activity = null;
        container = null;
    }

    private void next() {
        // Counts every child of the container, including any views not added here. Example: with 3
        // rows shown and 2 queued, nothing is added until a row's fade ends and calls next.
        while (!queue.isEmpty() && container.getChildCount() < MAX_SHOWN) {
            addRow(queue.poll());
        }
    }

    private void addRow(GiftMessage gift) {
        // The container is captured now, so the later removal targets this row's own parent even
        // after setContainer or clear changes the field.
        final LinearLayout parent = container;
        final LinearLayout row = new LinearLayout(activity);
        row.setGravity(Gravity.CENTER_VERTICAL);
        int pad = DensityUtils.dp2px(8);
        row.setPadding(pad, pad / 2, pad, pad / 2);
        GradientDrawable background = new GradientDrawable();
        background.setColor(0x66000000);
        background.setCornerRadius(DensityUtils.dp2px(20));
        row.setBackground(background);
        row.addView(text(gift.sender, Color.WHITE, 13));
        ImageView image = new ImageView(activity);
        int size = DensityUtils.dp2px(30);
        LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(size, size);
        imageParams.setMargins(pad, 0, pad, 0);
        row.addView(image, imageParams);
        Glide.with(activity).load(gift.giftImg).into(image);
        row.addView(text(gift.giftName, Color.parseColor("#FFD700"), 13));
        TextView count = text("x" + gift.count, Color.parseColor("#FFD700"), 18);
        count.setTypeface(Typeface.DEFAULT_BOLD);
        count.setPadding(pad, 0, 0, 0);
        row.addView(count);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.topMargin = pad / 2;
        parent.addView(row, params);
        // The row starts 300 dp to the left and slides into place in 300 ms.
        row.setTranslationX(-DensityUtils.dp2px(300));
        row.animate().translationX(0).setDuration(300).start();
        // After SHOW_MILLIS the row fades for 300 ms. Its removal frees a slot, and next then
        // moves the oldest waiting gift in.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                row.animate().alpha(0).setDuration(300).withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        parent.removeView(row);
                        next();
                    }
                }).start();
            }
        }, SHOW_MILLIS);
    }

    private TextView text(String text, int color, int sp) {
        TextView view = new TextView(activity);
        view.setText(text);
        view.setTextColor(color);
        view.setTextSize(sp);
        return view;
    }
}
