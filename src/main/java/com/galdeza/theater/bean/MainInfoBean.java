package com.galdeza.theater.bean;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Home tab list; here code is an int, unlike the string codes elsewhere.
 */
public class MainInfoBean implements Serializable {
    public int code;
    public ArrayList<Item> data;

    public static class Item implements Serializable {
        /** Absolute URL of a home list tab. */
        public String api;
    }
}
