/*
 * Reuses the CarouselHandler message cycle for a MainRightFragment. Only the pager it advances is
 * changed.
 */
package com.galdeza.theater.util;

import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;

import com.galdeza.theater.fragment.main_left.MainRightFragment;

// The same carousel, driving the home banner.
public class FragmentHandler extends CarouselHandler {

    public FragmentHandler(MainRightFragment fragment) {
        super(fragment);
    }

    @Override
    protected ViewPager getPager(Fragment fragment) {
        // adViewPager is read afresh on every message, so the pager currently set on the fragment
        // is the one advanced.
        return ((MainRightFragment) fragment).adViewPager;
    }
}
