package com.galdeza.theater.view.gift;

/**
 * One gift to show: who sent it, the gift image URL, how many and the gift name.
 */
public class GiftMessage {
    public String sender;
    public String giftImg;
    public int count;
    public String giftName;

    /**
     * The fields are public and read only when the row is built, so changes made after show() may
     * not appear.
     */
    public GiftMessage(String sender, String giftImg, int count, String giftName) {
        this.sender = sender;
        this.giftImg = giftImg;
        this.count = count;
        this.giftName = giftName;
    }
}
