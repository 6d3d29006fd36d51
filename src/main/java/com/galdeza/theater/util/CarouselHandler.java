/*
 * Drives a pager that advances by itself, using messages posted to the main looper. The hosting
 * fragment is held only through a weak reference, so a queued message does not keep it alive.
 * currentItem mirrors the page on screen: message 4 resyncs it after a manual swipe, and message 3
 * seeds it from the pager and starts the cycle. Each advance removes any pending advance before
 * queueing the next, so at most one is waiting.
 */
package com.galdeza.theater.util;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;

import com.galdeza.theater.fragment.main_left.VideoItemFragment;

import java.lang.ref.WeakReference;

/**
 * Auto-advances a banner pager every 2 s. Messages: 1 advance and reschedule, 2 pause (a drag
 * started), 3 start the cycle from the pager's page, 4 page selected (page in arg1).
 */
public class CarouselHandler extends Handler {
    private final WeakReference<Fragment> fragment;
    private int currentItem;

    public CarouselHandler(VideoItemFragment fragment) {
        this((Fragment) fragment);
    }

    CarouselHandler(Fragment fragment) {
        super(Looper.getMainLooper());
        this.fragment = new WeakReference<>(fragment);
    }

    /**
     * Subclasses override this to read a different pager from their own fragment type. This base
     * version casts the host to VideoItemFragment.
     */
    protected ViewPager getPager(Fragment fragment) {
        return ((VideoItemFragment) fragment).bannerPager;
    }

    @Override
    public void handleMessage(Message msg) {
        Fragment host = fragment.get();
        ViewPager pager = host == null ? null : getPager(host);
        // Once the fragment is collected or has no pager, the message is dropped and no advance is
        // rescheduled, which ends the loop.
        if (pager == null) {
            return;
        }
        switch (msg.what) {
            case 3:
                currentItem = pager.getCurrentItem();
            // Case 3 falls through into case 1 after reading the pager's page, so starting the
            // cycle and advancing share one path.
            case 1:
                removeMessages(1);
                // Pre-increment: from page 4 it shows page 5. The index is not wrapped here.
                pager.setCurrentItem(++currentItem);
                sendEmptyMessageDelayed(1, 2000);
                break;
            case 2:
                removeMessages(1);
                break;
            case 4:
                currentItem = msg.arg1;
                break;
        }
    }
}
