package com.galdeza.theater.view.gifts;

import android.app.Activity;
import android.widget.LinearLayout;

import com.galdeza.theater.view.gift.GiftAnimationManager;

/**
 * Gift rows of the portrait video screen; its own GiftAnimationManager, apart from the fullscreen one.
 */
public class GiftManager {

    /**
     * A separate instance, so portrait rows and their queue stay apart from the fullscreen
     * player's.
     */
    private static final GiftAnimationManager manager = new GiftAnimationManager();

    public static void init(Activity activity) {
        manager.activity = activity;
    }

    public static void setContainer(LinearLayout container) {
        manager.container = container;
    }

    public static void addGift(GiftItem gift) {
        manager.show(gift);
    }

    public static void release() {
        // Drops queued gifts and pending removals and forgets the activity and container. init and
        // setContainer must be called again before the next addGift.
        manager.clear();
    }
}
