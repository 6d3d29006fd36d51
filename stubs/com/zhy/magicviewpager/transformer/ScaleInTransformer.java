// Stand-in for magic-viewpager (not served): the centred page is full size; pages shrink towards
// 85% as they move one page away, pivoting on the edge nearer the centre.
package com.zhy.magicviewpager.transformer;

import android.support.v4.view.ViewPager;
import android.view.View;

public class ScaleInTransformer implements ViewPager.PageTransformer {

    /**
     * The scale is fixed here, where magic-viewpager's class can also wrap another transformer to
     * chain effects.
     */
    private static final float MIN_SCALE = 0.85f;

    @Override
    public void transformPage(View page, float position) {
        float offset = Math.min(Math.abs(position), 1f);
        float scale = 1f - offset * (1f - MIN_SCALE);
        page.setPivotY(page.getHeight() / 2f);
        page.setPivotX(position < 0 ? page.getWidth() * (0.5f + offset / 2f) : page.getWidth() * (0.5f - offset / 2f));
        page.setScaleX(scale);
        page.setScaleY(scale);
    }
}
