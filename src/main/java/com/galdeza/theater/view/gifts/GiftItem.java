package com.galdeza.theater.view.gifts;

import com.galdeza.theater.view.gift.GiftMessage;

/**
 * The portrait screen's gift: the same data as GiftMessage (sender, image URL, count, name).
 */
public class GiftItem extends GiftMessage {

    /**
     * Adds nothing to GiftMessage, so it can be passed straight to GiftAnimationManager.show.
     */
    public GiftItem(String sender, String giftImg, int count, String giftName) {
        super(sender, giftImg, count, giftName);
    }
}
