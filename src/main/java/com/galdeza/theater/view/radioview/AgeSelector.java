/*
 * A selectable tile that shows price, time and number text with an icon, and fades the icon in
 * when selected and back out when deselected. Selector's constructor calls createView and then
 * applyData, both of which run before this subclass's own constructor body. So the view fields
 * below must stay without initializers: an initializer would run after super() returns and
 * overwrite what createView stored. The ValueAnimator is shared so that fadeOut can play the most
 * recent fadeIn backwards.
 */
package com.galdeza.theater.view.radioview;

import android.animation.ValueAnimator;
import android.content.Context;
import android.support.constraint.ConstraintLayout;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import com.galdeza.theater.R;

public class AgeSelector extends Selector {

    private TextView priceView;

    private ImageView iconView;

    private TextView timeView;

    private TextView numberView;

    private ConstraintLayout contentLayout;

    private ValueAnimator animator;

    public AgeSelector(Context context) {
        super(context);
    }

    public AgeSelector(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AgeSelector(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Text views get the strings as given. The icon is reset to fully transparent and then made
     * visible, so it appears only through fadeIn: at once when initSelectedState is true,
     * otherwise on a later selection.
     */
    @Override
    protected void applyData(String time, String number, String price, int resId, int textColor, int maxline, boolean initSelectedState) {

        if (priceView != null) {

            priceView.setText(price);

        }

        if (timeView != null) {

            timeView.setText(time);

        }

        if (numberView != null) {

            numberView.setText(number);

        }

        if (iconView != null) {

            iconView.setImageResource(resId);
            iconView.setAlpha(0);
            iconView.setVisibility(VISIBLE);
            if (initSelectedState) fadeIn();
        }

    }

    /**
     * The layout is inflated with no parent, and Selector.init adds it as a MATCH_PARENT child.
     * The view lookups have to happen here, because applyData reads these fields right after.
     */
    @Override
    protected View createView() {

        View view = LayoutInflater.from(getContext()).inflate(R.layout.selector, null);

        contentLayout = (ConstraintLayout) view.findViewById(R.id.selector_layout);

        priceView = (TextView) view.findViewById(R.id.tv_money);

        timeView = (TextView) view.findViewById(R.id.tv_time);

        numberView = (TextView) view.findViewById(R.id.tv_number);

        iconView = (ImageView) view.findViewById(R.id.iv_selector);

        return view;

    }

    @Override
    protected void animateSelection(boolean selected) {
        if (selected) {

            fadeIn();

        } else {

            fadeOut();

        }
    }

    /**
     * Reverses whichever animator fadeIn created last, playing from its current point back towards
     * alpha 0. If fadeIn has never run, animator is null and the icon keeps its current alpha.
     */
    private void fadeOut() {

        if (iconView == null) return;

        if (animator != null) {
            animator.reverse();
        }

    }

    private void fadeIn() {

        if (iconView == null) return;

        // Each call builds a new animator that drives the icon alpha from 0 to 255 over 800 ms. It
        // replaces the field, so a later fadeOut reverses only this one.
        animator = ValueAnimator.ofInt(0, 0xFF);
        animator.setDuration(800);
        animator.setInterpolator(new AccelerateDecelerateInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {

                iconView.setAlpha((Integer) animation.getAnimatedValue());

            }
        });
        animator.start();

    }

}
