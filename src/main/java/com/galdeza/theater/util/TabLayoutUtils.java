package com.galdeza.theater.util;

import android.support.design.widget.TabLayout;
import android.view.View;
import android.view.ViewGroup;

public class TabLayoutUtils {

    // Drops each tab's own padding and minimum width, so a tab is as wide as its (space-padded) text.
    public static void removeTabPadding(TabLayout tabLayout) {
        // Relies on the first child being the strip that holds the tab views; the cast fails
        // otherwise.
        ViewGroup strip = (ViewGroup) tabLayout.getChildAt(0);
        for (int i = 0; i < strip.getChildCount(); i++) {
            View tab = strip.getChildAt(i);
            tab.setPadding(0, 0, 0, 0);
            tab.setMinimumWidth(0);
        }
    }
}
