/*
 * A LinearLayoutManager whose vertical scrolling can be switched off. RefreshLayout turns it off
 * while animating to the refreshing position and back on when resetting, so a RecyclerView target
 * cannot scroll during a refresh.
 */
package com.galdeza.theater.view.refresh;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.util.AttributeSet;

/**
 * 垂直滚动开关
 */
public class D_LinearLayoutManager extends LinearLayoutManager {
    /**
     * Starts true, so scrolling works until it is switched off.
     */
    private boolean scrollEnabled = true;

    public D_LinearLayoutManager(Context context) {
        super(context);
        enableVerticalScroll();
    }

    public D_LinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
        enableVerticalScroll();
    }

    public D_LinearLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        enableVerticalScroll();
    }

    private void enableVerticalScroll() {
        scrollEnabled = true;
    }

    public void setVerticalScrollEnabled(boolean enabled) {
        scrollEnabled = enabled;
    }

    @Override
    public boolean canScrollVertically() {
        // Both conditions must hold, so a horizontal manager stays non-scrollable vertically
        // whatever the flag says.
        return scrollEnabled && super.canScrollVertically();
    }
}
