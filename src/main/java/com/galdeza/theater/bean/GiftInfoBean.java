/*
 * Maps the gift list reply: a text resultCode and a params object holding the list. Each gift
 * carries an id, a name, an image URL, an integer price and an isChoose flag.
 */
package com.galdeza.theater.bean;

import java.io.Serializable;
import java.util.ArrayList;

public class GiftInfoBean implements Serializable {
    public String resultCode;
    public Params params;

    public static class Params implements Serializable {
        public ArrayList<DataList> list;
    }

    public static class DataList implements Serializable {
        public String id;
        public String giftName;
        public String giftImg;
        /** Price in cents, 0 = free. */
        public int giveCurrencyValue;
        public boolean isChoose;
    }
}
