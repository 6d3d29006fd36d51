/*
 * Maps the gift ranking reply, a code and a list of entries. VideoRightFragment shows each amount
 * divided by 100.
 */
package com.galdeza.theater.bean;

import java.io.Serializable;
import java.util.ArrayList;

public class BangdanBean implements Serializable {
    public String code;
    public ArrayList<List> data;

    public static class List implements Serializable {
        public String imgUrl;
        public String userName;
        /** Cents as text. */
        public String amount;
    }
}
